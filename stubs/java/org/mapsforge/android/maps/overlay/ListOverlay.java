// Stand-in for the mapsforge 0.3.x map renderer (not served by any registry): draws no tiles,
// keeps what the app sets and reads back.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mapsforge.core.model.BoundingBox;

public class ListOverlay implements Overlay {
	private final List<OverlayItem> overlayItems = Collections.synchronizedList(new ArrayList<OverlayItem>());

	public List<OverlayItem> getOverlayItems() {
		return overlayItems;
	}

	/**
	 * Draws nothing; mapsforge draws the items.
	 */
	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas) {
	}
}
