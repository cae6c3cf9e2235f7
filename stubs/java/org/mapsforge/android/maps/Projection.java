// Stand-in for the mapsforge 0.3.x map renderer (not served by any registry): draws no tiles,
// keeps what the app sets and reads back.
package org.mapsforge.android.maps;

import android.graphics.Point;

import org.mapsforge.core.model.GeoPoint;

public interface Projection {
	GeoPoint fromPixels(int x, int y);

	float metersToPixels(float meters, byte zoomLevel);

	Point toPixels(GeoPoint in, Point out);

	Point toPoint(GeoPoint in, Point out, byte zoomLevel);
}
