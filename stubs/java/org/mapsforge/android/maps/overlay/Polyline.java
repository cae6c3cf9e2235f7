// Stand-in for the mapsforge 0.3.x map renderer (not served by any registry): draws no tiles,
// keeps what the app sets and reads back.
package org.mapsforge.android.maps.overlay;

import android.graphics.Paint;

public class Polyline implements OverlayItem {
	private final PolygonalChain polygonalChain;
	private final Paint paintStroke;

	public Polyline(PolygonalChain polygonalChain, Paint paintStroke) {
		this.polygonalChain = polygonalChain;
		this.paintStroke = paintStroke;
	}
}
