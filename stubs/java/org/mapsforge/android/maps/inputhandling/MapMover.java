// Stand-in for the mapsforge 0.3.x map renderer (not served by any registry): draws no tiles,
// keeps what the app sets and reads back.
package org.mapsforge.android.maps.inputhandling;

public class MapMover {
	private float moveSpeedFactor = 1;

	public void setMoveSpeedFactor(float moveSpeedFactor) {
		this.moveSpeedFactor = moveSpeedFactor;
	}
}
