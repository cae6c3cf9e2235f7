// Stand-in for the mapsforge 0.3.x map renderer (not served by any registry): draws no tiles,
// keeps what the app sets and reads back.
package org.mapsforge.android.maps.overlay;

import org.mapsforge.android.maps.MapView;

public class OverlayController {
	private final MapView mapView;

	public OverlayController(MapView mapView) {
		this.mapView = mapView;
	}

	public void redrawOverlays() {
		mapView.postInvalidate();
	}
}
