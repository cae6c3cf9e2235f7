/*
 * Implements the Map interface for a Mapsforge MapView with fixed results: isMapFileValid and
 * startMap return false, drawRoute returns true, and the zoom, centering, marker and clearing
 * calls have empty bodies, so no map state is kept.
 */
package com.galreFen.driver.map.Mforge040_rescue;

import android.location.Location;

import com.galreFen.driver.map.Map;
import com.galreFen.driver.util.GeoInfo;

import org.mapsforge.android.maps.MapView;

/**
 * Mapsforge implementation of map view.
 */
public class MapLib implements Map {

	@Override
	public boolean isMapFileValid(String mapPath) {
		return false;
	}

	@Override
	public boolean startMap(MapView view, Location lastKnownLocation,
			boolean zoomTo) {
		return false;
	}

	@Override
	public void setZoomLevel(byte newZoomLevel) {
	}

	@Override
	public void zoomToPoints(MapView mv, Location centerLoc, Location ploc) {

	}

	@Override
	public void setCenter(Location deviceLocation) {

	}

	@Override
	public void drawMarker(MapView view, Location pickupLocation,
			int layerIndexToDrawTo) {
	}

	@Override
	public boolean drawRoute(MapView view, GeoInfo pickupRoute) {

		return true;
	}

	@Override
	public void clearMarkers() {
	}

}
