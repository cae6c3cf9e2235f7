// Stand-in for the mapsforge 0.3.x map renderer (not served by any registry): draws no tiles,
// keeps what the app sets and reads back.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;

import org.mapsforge.core.model.BoundingBox;

public interface Overlay {
	void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas);
}
