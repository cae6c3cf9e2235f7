package com.galreFen.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Jobs: launch, login, terms, version check, vehicle choice, map file, password recovery. */
public class LoginTest extends AppTest {

	@Test
	public void loginWithVehicleThatKeepsDailyReportOpensShiftStart() throws Exception {
		loginAndPick("ana@taxi.example", "ana123", 0);
		assertNotNull(phone.screen(), phone.waitFor(ShiftStartActivity.class, 15000));
		assertEquals("71", server.vehicleSessions.values().iterator().next().getString("vehicle"));
	}
}
