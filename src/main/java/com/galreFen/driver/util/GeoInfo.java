package com.galreFen.driver.util;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.GeoPoint;

/**
 * A route as MapUtils.getGlobalRoute decodes it: its distance and time texts and its points. The
 * point list starts empty, so a route that failed to parse has no points rather than none at all.
 */
public class GeoInfo {
	public String distance;
	public String time;
	/**
	 * getGeoPointList hands out this same list, so points a caller adds are part of the route.
	 */
	public List<GeoPoint> geoPointList = new ArrayList<GeoPoint>();

	public List<GeoPoint> getGeoPointList() {
		return geoPointList;
	}
}
