// Stand-in for the mapsforge 0.3.x map renderer (not served by any registry): draws no tiles,
// keeps what the app sets and reads back.
package org.mapsforge.android.maps;

public class MapZoomControls {
	static final byte ZOOM_LEVEL_MAX = 22;

	public byte getZoomLevelMax() {
		return ZOOM_LEVEL_MAX;
	}
}
