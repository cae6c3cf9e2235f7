/*
 * Implements the map interface on a mapsforge MapView. startMap opens a fixed map file from
 * external storage, applies cache and render settings, and stores the view in the mapView field;
 * setZoomLevel, setCenter and clearMarkers act on that field, so they depend on startMap having
 * run. drawMarker and drawRoute append overlays to the view passed in. clearMarkers and
 * resetMapView remove every overlay. zoomToPoints picks the deepest zoom at which two locations
 * fit on screen and then centers on their great-circle midpoint.
 */
package com.galreFen.driver.map.Mforge031;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Environment;

import com.galreFen.driver.map.Map;
import com.galreFen.driver.util.Constants;
import com.galreFen.driver.util.GeoInfo;
import com.galreFen.driver.util.Tlog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.mapgenerator.TileCache;
import org.mapsforge.android.maps.overlay.ListOverlay;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.android.maps.overlay.PolygonalChain;
import org.mapsforge.android.maps.overlay.Polyline;
import org.mapsforge.core.model.GeoPoint;
import org.mapsforge.map.reader.header.FileOpenResult;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class MapLib implements Map {

	public static final String TAG="MapLib";
	public static final int FILE_SYSTEM_CACHE_SIZE_MAX=500;
	public static final int FILE_SYSTEM_CACHE_SIZE_DEFAULT=250;
	public static final int MOVE_SPEED_MAX=40;
	public static final int MOVE_SPEED_DEFAULT=30;
	public LocationOverlay mapCurrentLocationOverlay = null;
	public MapView mapView = null;
	
	/**
	 * The file tile cache is kept across sessions and sized with the maximum constant, while move
	 * speed uses the default constant.
	 */
	private void updateMViewSettings(MapView mView){
		TileCache tileCache = mView.getFileSystemTileCache();
		tileCache.setPersistent(true);
		tileCache.setCapacity(FILE_SYSTEM_CACHE_SIZE_MAX);
		mView.getMapMover().setMoveSpeedFactor(MOVE_SPEED_DEFAULT);
		mView.setDrawingCacheEnabled(true);
		mView.getFpsCounter().setFpsCounter(false);
	}
	
	@Override
	public void zoomToPoints(MapView mv,Location startLocPoint,Location endLocPoint){

		 GeoPoint startPoint = locationToGeoPoint( startLocPoint);
    	 GeoPoint endPoint = locationToGeoPoint( endLocPoint);
    	 
         Tlog.w(TAG, "zoomToPoints 1 called! with values: "+startPoint.latitude +" "+startPoint.longitude+" "+endPoint.latitude +" "+endPoint.longitude);

    	 // Bounds start at the opposite extremes, so the first min or max call takes the point's
    	 // own value.
    	 int minLat = Integer.MAX_VALUE;        
    	 int maxLat = Integer.MIN_VALUE;
    	 int minLon = Integer.MAX_VALUE;
    	 int maxLon = Integer.MIN_VALUE;

    	 // Coordinates become integer microdegrees (38.7223 gives 38722300) and are divided by 1E6
    	 // again when passed to zoomAndPan.
    	 minLat = Math.min(doubleToIntCoordinate(startPoint.latitude), minLat);
    	 maxLat = Math.max(doubleToIntCoordinate(startPoint.latitude), maxLat);
    	 minLon = Math.min(doubleToIntCoordinate(startPoint.longitude), minLon);
    	 maxLon = Math.max(doubleToIntCoordinate(startPoint.longitude), maxLon);
    	 
    	 minLat = Math.min(doubleToIntCoordinate(endPoint.latitude), minLat);
    	 maxLat = Math.max(doubleToIntCoordinate(endPoint.latitude), maxLat);
    	 minLon = Math.min(doubleToIntCoordinate(endPoint.longitude), minLon);
    	 maxLon = Math.max(doubleToIntCoordinate(endPoint.longitude), maxLon);

    	 // If the view has no size yet, zoomAndPan returns false and changes nothing, but its
    	 // result is ignored here and the center is still set.
    	 zoomAndPan(mv,minLat / 1E6 ,maxLat / 1E6, minLon / 1E6, maxLon / 1E6);
    	 
    	 GeoPoint center = midPoint(startPoint.latitude,startPoint.longitude,endPoint.latitude,endPoint.longitude);
		 mv.getMapViewPosition().setCenter(center); 
	}
	
	
	/**
	 * Tries zoom levels from 1 upward, projecting the southwest and northeast corners at each
	 * level, and stops at the first level where the box is wider or taller in pixels than the
	 * view. The last level that fit is applied, or 0 if even level 1 is too large. Only the zoom
	 * is set here, not the center.
	 */
	public static boolean zoomAndPan(MapView mv,double minLat,double maxLat,double minLng,double maxLng) { 
        int width = mv.getWidth(); 
        int height = mv.getHeight();

        if (width <= 0 || height <= 0) return false;

        GeoPoint pointSouthWest = new GeoPoint(minLat,minLng); 
        GeoPoint pointNorthEast = new GeoPoint(maxLat,maxLng);

        Projection projection = mv.getProjection();

        Point pointSW = new Point(0,0); 
        Point pointNE = new Point(0,0); 

        byte tmpZoomLevel;
        byte zoomLevel = 0;

        byte maxLvl = mv.getMapZoomControls().getZoomLevelMax();
        while (zoomLevel < maxLvl) {
            tmpZoomLevel = (byte) (zoomLevel + 1);
      
            projection.toPoint(pointSouthWest, pointSW, tmpZoomLevel);
            projection.toPoint(pointNorthEast, pointNE, tmpZoomLevel);
            
            // Pixel y grows southward, so the southwest y is the larger value.
            if (pointNE.x - pointSW.x > width || pointSW.y - pointNE.y > height) {
                break;
            }
            
            zoomLevel = tmpZoomLevel;
            
        } 
          
        mv.getMapViewPosition().setZoomLevel(zoomLevel);
        return true; 
    } 

	
	@Override
	public boolean startMap(MapView mview , Location currentLocation, boolean animate){
		try {
			mapView = mview;
			// Always the same file name at the root of external storage.
			FileOpenResult openResult = mapView.setMapFile(new File(Environment.getExternalStorageDirectory(),"galrefen_pt.map"));
			if (openResult.isSuccess()){
				updateMViewSettings(mapView);
				Tlog.w(TAG,"MAP FILE OPEN = "+openResult.isSuccess());
			}else{
				// the map file could not be opened: delete it
				try {
					File mapFile = new File(Environment.getExternalStorageDirectory().getPath(), "galrefen_pt.map");
					if (mapFile.exists()) {
						mapFile.delete();
					}
				} catch (Exception e) {
				}
				// Because the file was deleted, a later isMapFileValid call for this name reports
				// false until the file is replaced.
				return false;
			}
		} catch (Exception e) {
			Tlog.e(TAG,"ERROR initializing map ", e);
			return false;
		}

		// Failures in these display settings are ignored, and the map still counts as started.
		try {
			mapView.setRenderTheme(InternalRenderTheme.OSMARENDER);
			mapView.setTextScale(1.7f);
			mapView.setClickable(true);
			mapView.setBuiltInZoomControls(true);
			mapView.getMapViewPosition().setZoomLevel(Constants.DEFAULT_ZOOM_LEVEL);
		} catch (Exception e) {
		}	
		
		try {
			Tlog.e(TAG,"currentLocation ="+(currentLocation==null ? "NULLE!" : "OK"));
			Tlog.e(TAG,"mapView ="+(mapView==null ? "NULLE!" : "OK"));
			// Centering happens only when animate is true. A null currentLocation then makes
			// locationToGeoPoint throw, and startMap returns false.
			if (animate){
			mapView.getMapViewPosition().setCenter(locationToGeoPoint(currentLocation));
			}
			return true;
		} catch (Exception e){
				Tlog.e(TAG,"ERROR initializing map 2 ", e);
				return false;
		}
		
	}

	/**
	 * Recenters the view, restores the default zoom and removes all overlays, including routes and
	 * markers.
	 */
	public void resetMapView(MapView mapView, Location mapCenterLoc) {
		mapView.getMapViewPosition().setCenter(locationToGeoPoint(mapCenterLoc));
		mapView.getMapViewPosition().setZoomLevel(Constants.DEFAULT_ZOOM_LEVEL);
		mapView.getOverlays().clear();
		mapView.invalidate();		
	}

	@Override
	public void drawMarker(MapView mapView, Location markerLocation, int iconResource){
		// Each call appends a new overlay, so earlier markers remain until the overlays are
		// cleared. The field keeps only the latest one.
		mapCurrentLocationOverlay = new LocationOverlay(mapView);	
		try {
			mapCurrentLocationOverlay.setLocationAndIconToDraw(locationToGeoPoint(markerLocation),
					markerLocation.getAccuracy(),
					markerLocation.getBearing(), iconResource, true);
			List<Overlay> overlayList = mapView.getOverlays();
			overlayList.add(mapCurrentLocationOverlay);
			mapView.redraw();
		} catch (Exception e) {
			Tlog.e(TAG, "Error drawing location", e);
		}
	}
	
    /**
     * Great-circle midpoint of two points in degrees. For example, (0,0) and (0,90): dLon is 90°,
     * Bx=0 and By=1, so lat3=atan2(0,√2)=0 and lon3=atan2(1,1)=45°, giving (0,45).
     */
    public static GeoPoint midPoint(double lat1,double lon1,double lat2,double lon2){    
		  
    	double dLon = Math.toRadians(lon2 - lon1);
		 
    	//convert to radians
    	double lat1a = Math.toRadians(lat1);
    	double lat2a = Math.toRadians(lat2);
    	double lon1a = Math.toRadians(lon1);

    	double Bx = Math.cos(lat2a) * Math.cos(dLon);
    	double By = Math.cos(lat2a) * Math.sin(dLon);
    	double lat3 = Math.atan2(Math.sin(lat1a) + Math.sin(lat2a), Math.sqrt((Math.cos(lat1a) + Bx) * (Math.cos(lat1a) + Bx) + By * By));
    	double lon3 = lon1a + Math.atan2(By, Math.cos(lat1a) + Bx);

    	return new GeoPoint(Math.toDegrees(lat3),Math.toDegrees(lon3));
	}
	
	/**
	 * Scales to microdegrees and truncates toward zero, so 1.0000005 becomes 1000000.
	 */
	public static final int doubleToIntCoordinate(double coordinate) {
		return Double.valueOf(coordinate * 1E6).intValue();
	}
	
	public static final GeoPoint locationToGeoPoint(Location location){
		GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
		return geoPoint;
	}
	
	@Override
	public boolean isMapFileValid(String name){
		boolean result=false;
		try {
			result=new File(Environment.getExternalStorageDirectory(), name).exists();
		} catch (Exception e) {
		}
		return result;
	}
	
	@Override
	public boolean drawRoute(MapView mapView, GeoInfo routePoints){
		boolean result=false;
		try {
			ListOverlay listOverlay = new ListOverlay(); 
			List<OverlayItem>   overlayItems = listOverlay.getOverlayItems();
			List<GeoPoint> pontos = routePoints.getGeoPointList();
	        for (int i = 0; i < pontos.size(); i++) {
	            if (i > 0) {
	                overlayItems.add(createPolyline(pontos.get(i - 1), pontos.get(i)));
	            }
	        }
	        mapView.getOverlays().add(listOverlay);
			mapView.redraw();
			result=true;
		} catch (Exception e) {
			Tlog.e(TAG, e.getMessage());
			result=false;
		}
        return result;
	}
	
	private static Polyline createPolyline(GeoPoint pointA, GeoPoint pointB) {
        List<GeoPoint> geoPoints = Arrays.asList(pointA, pointB);
        PolygonalChain polygonalChain = new PolygonalChain(geoPoints);
        Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintStroke.setStyle(Paint.Style.FILL_AND_STROKE);
        paintStroke.setColor(Color.BLUE);
        paintStroke.setAlpha(255);
        paintStroke.setStrokeWidth(5);
        // Dashes of 25 px separated by gaps of 15 px, starting at phase 0.
        paintStroke.setPathEffect(new DashPathEffect(new float[]{25, 15}, 0));
        
        return new Polyline(polygonalChain, paintStroke);
    }
	
	@Override
	public void setZoomLevel(byte zoomLevel){
		try {
			mapView.getMapViewPosition().setZoomLevel(zoomLevel);
		} catch (Exception e) {
		}
	}

	/**
	 * Unlike setZoomLevel, this has no catch, so it throws if startMap has not set mapView.
	 */
	@Override
	public void setCenter(Location centerLoc) {
		mapView.getMapViewPosition().setCenter(locationToGeoPoint(centerLoc));
	}

	@Override
	public void clearMarkers() {
		mapView.getOverlays().clear();
	}
	
}
