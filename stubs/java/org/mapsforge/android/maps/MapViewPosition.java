// Stand-in for the mapsforge 0.3.x map renderer (not served by any registry): draws no tiles,
// keeps what the app sets and reads back.
package org.mapsforge.android.maps;

import org.mapsforge.core.model.GeoPoint;

public class MapViewPosition {
	private GeoPoint center = new GeoPoint(0, 0);
	private byte zoomLevel = 0;

	public synchronized GeoPoint getCenter() {
		return center;
	}

	public synchronized void setCenter(GeoPoint center) {
		this.center = center;
	}

	public synchronized byte getZoomLevel() {
		return zoomLevel;
	}

	public synchronized void setZoomLevel(byte zoomLevel) {
		this.zoomLevel = (byte) Math.max(0, Math.min(zoomLevel, MapZoomControls.ZOOM_LEVEL_MAX));
	}
}
