/*
 * Checks the fallback that MapUtils returns when a route cannot be fetched.
 */
package com.galreFen.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galreFen.driver.util.GeoInfo;
import com.galreFen.driver.util.MapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Error paths the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void routeThatCannotBeFetchedHasNoDistanceAndNoPoints() {
		// Routes go to a local port expected to fail, giving the route "N/A" and no points.
		MapUtils.routeServerUrl = "http://127.0.0.1:9";
		GeoInfo route = MapUtils.getGlobalRoute(38.72, -9.14, 38.71, -9.13);
		assertEquals("N/A", route.distance);
		assertTrue(route.getGeoPointList().isEmpty());
	}
}
