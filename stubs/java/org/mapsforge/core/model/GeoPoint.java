// Stand-in for the mapsforge 0.3.x map renderer (not served by any registry): draws no tiles,
// keeps what the app sets and reads back.
package org.mapsforge.core.model;

public class GeoPoint {
	public final double latitude;
	public final double longitude;

	public GeoPoint(double latitude, double longitude) {
		if (latitude < -85.05112877980659 || latitude > 85.05112877980659 || longitude < -180 || longitude > 180) {
			throw new IllegalArgumentException("invalid coordinates: " + latitude + ", " + longitude);
		}
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "latitude=" + latitude + ", longitude=" + longitude;
	}
}
