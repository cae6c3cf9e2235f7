// Stand-in for the mapsforge 0.3.x map renderer (not served by any registry): draws no tiles,
// keeps what the app sets and reads back.
package org.mapsforge.core.model;

public class BoundingBox {
	public final double minLatitude, minLongitude, maxLatitude, maxLongitude;

	public BoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
		this.minLatitude = minLatitude;
		this.minLongitude = minLongitude;
		this.maxLatitude = maxLatitude;
		this.maxLongitude = maxLongitude;
	}
}
