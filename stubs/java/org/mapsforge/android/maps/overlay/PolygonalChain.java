// Stand-in for the mapsforge 0.3.x map renderer (not served by any registry): draws no tiles,
// keeps what the app sets and reads back.
package org.mapsforge.android.maps.overlay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mapsforge.core.model.GeoPoint;

public class PolygonalChain {
	private final List<GeoPoint> geoPoints;

	public PolygonalChain(Collection<GeoPoint> geoPoints) {
		this.geoPoints = new ArrayList<GeoPoint>(geoPoints);
	}
}
