/*
 * Declares the map operations the app needs over a mapsforge MapView: starting the map, drawing
 * markers and routes, checking map files, and changing zoom, center and overlays.
 */
package com.galreFen.driver.map;

import android.location.Location;

import com.galreFen.driver.util.GeoInfo;

import org.mapsforge.android.maps.MapView;

public interface Map {
	public boolean startMap(MapView mview, Location currentLocation, boolean animate);
	public void drawMarker(MapView mapView, Location markerLocation, int iconResource);
	public boolean drawRoute(MapView mapView, GeoInfo routePoints);
	public boolean isMapFileValid(String fileName);
	public void setZoomLevel(byte zoom);
	public void setCenter(Location centerLoc);
	public void clearMarkers();
	public void zoomToPoints(MapView mv,Location startLocPoint,Location endLocPoint);
}
