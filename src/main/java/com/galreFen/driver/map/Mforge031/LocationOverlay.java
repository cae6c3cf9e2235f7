/*
 * Draws a single icon at a geographic point on a mapsforge map, optionally under a translucent
 * circle whose radius is the location accuracy in meters. setLocationAndIconToDraw must be called
 * before the view draws, because every draw pass projects currentLocation to pixels and decodes
 * iconResource again.
 */
package com.galreFen.driver.map.Mforge031;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.GeoPoint;

public class LocationOverlay implements Overlay {
	private GeoPoint currentLocation;
	private float accuracy = 0;
	private float bearing = 1111;
	private int iconResource = 0;
	private MapView mapView = null;
	private boolean drawPrecisionCircle=false;
	
	public LocationOverlay(MapView mapView) {
		this.mapView = mapView;
	}
	
	public void setLocationAndIconToDraw(GeoPoint location,float accuracy, float bearing, int iconResource, boolean drawPrecisionCircle) {
		this.currentLocation = location;
		this.accuracy=accuracy;
		this.bearing=bearing;
		this.iconResource = iconResource;
		this.drawPrecisionCircle = drawPrecisionCircle;
	}
		
	@Override 
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas) {
		Projection projection = mapView.getProjection();
		Point locationPoint = new Point();
		projection.toPixels(currentLocation, locationPoint);
				
		Bitmap locationIcon = BitmapFactory.decodeResource(mapView.getResources(), iconResource);
		
		Matrix mat = new Matrix();
		// Places the icon so its bottom center sits on the point. For example, a 40x60 icon at
		// pixel (100,200) is drawn from (80,140).
		mat.setTranslate(locationPoint.x - locationIcon.getWidth() / 2.0F, locationPoint.y - locationIcon.getHeight());
				
		if (drawPrecisionCircle){
			// Converts the accuracy from meters to pixels at the view's current zoom, so the
			// circle grows as the user zooms in.
			int radius = (int) projection.metersToPixels(accuracy, mapView.getMapViewPosition().getZoomLevel());
			Paint accuracyCircle = new Paint();
			accuracyCircle.setAntiAlias(true);
			accuracyCircle.setStrokeWidth(2);
			// The same circle is drawn twice: first as a 2 px outline with alpha 0x20, then as a
			// fill with the fainter alpha 0x08.
			accuracyCircle.setColor(0x204444cc); 
			accuracyCircle.setStyle(Paint.Style.STROKE);
			//draw outer:
			canvas.drawCircle(locationPoint.x, locationPoint.y, radius, accuracyCircle);
			accuracyCircle.setColor(0x084444cc); 
			accuracyCircle.setStyle(Paint.Style.FILL);
			//draw inner:
			canvas.drawCircle(locationPoint.x, locationPoint.y, radius, accuracyCircle);
		}
		// Drawn last so the icon sits on top of the circle.
		canvas.drawBitmap(locationIcon, mat, new Paint(Paint.ANTI_ALIAS_FLAG));
	}
}
