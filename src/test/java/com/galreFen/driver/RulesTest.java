package com.galreFen.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galreFen.driver.entity.user.User;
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
		MapUtils.routeServerUrl = "http://127.0.0.1:9";
		GeoInfo route = MapUtils.getGlobalRoute(38.72, -9.14, 38.71, -9.13);
		assertEquals("N/A", route.distance);
		assertTrue(route.getGeoPointList().isEmpty());
	}

	@Test
	public void savedDriverIsRestoredWithTheCredentialsAndBrokenStateKeepsTheDefaults() {
		User driver = new User();
		driver.setUda("1001");
		driver.setInternalId(501);
		driver.setUserSessionToken("t-1");
		driver.setUsername("ana@taxi.example");
		driver.setPassword("ana123");
		User restored = new User(driver.toJson().toString());
		assertEquals("1001", restored.getUda());
		assertEquals(501, restored.getInternalId());
		assertEquals("t-1", restored.getUserSessionToken());
		assertEquals("ana123", restored.getPassword());

		User partial = new User("{\"token\":\"t-2\",\"uda\":\"1002\"}");
		assertEquals("1002", partial.getUda());
		assertEquals(-1, partial.getInternalId());
		assertEquals("", new User("not json").getUda());
	}
}
