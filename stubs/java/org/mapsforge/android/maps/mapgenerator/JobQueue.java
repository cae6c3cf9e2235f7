// Stand-in for the mapsforge 0.3.x map renderer (not served by any registry): draws no tiles,
// keeps what the app sets and reads back.
package org.mapsforge.android.maps.mapgenerator;

/** No tiles are rendered, so the queue is always empty. */
public class JobQueue {
	public boolean isEmpty() {
		return true;
	}
}
