/*
 * Exercises shift start, shift end, quitting and session expiry on the Robolectric phone. Each
 * test logs in through the inherited helpers, fills the shift forms or uses the menu, and pumps
 * the looper with Phone. It then checks the fields shown and what the server's daily-report,
 * session and vehicle-session tables hold. The end-of-shift and quit tests finish by checking that
 * the app exited or its service stopped itself.
 */
package com.galreFen.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ViewFlipper;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs: shift start, shift end with the daily report, quitting, session expiry. */
public class ShiftTest extends AppTest {

	/**
	 * True if any session is ENABLED, whatever its driver. optString yields "" for a missing
	 * status, so this never throws.
	 */
	private boolean sessionOpen() {
		for (JSONObject s : server.sessions.values())
			if (s.optString("status").equals("ENABLED"))
				return true;
		return false;
	}

	/**
	 * Logs in, picks list entry 0, and waits for the shift-start screen, failing with the screen's
	 * texts if it does not appear.
	 */
	private ShiftStartActivity shiftStart() throws Exception {
		loginAndPick("ana@taxi.example", "ana123", 0);
		ShiftStartActivity shift = phone.waitFor(ShiftStartActivity.class, 15000);
		assertNotNull(phone.screen(), shift);
		return shift;
	}

	private void set(android.app.Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	@Test
	public void shiftStartShowsDriverAndLastCountersRequiresFieldsAndOpensHome() throws Exception {
		// The earlier report for vehicle "71" seeds the form: km_end 80210 fills txtKm and
		// n_services_end 12 fills txtServiceCount.
		server.dailyReports.add(new JSONObject().put("id", "9").put("vehicle_id", "71").put("uda", "1001").put("start", 1L).put("end", 2L)
				.put("n_services_end", "12").put("fraction_end", "340").put("supl_end", "15.5").put("km_end", "80210"));
		ShiftStartActivity shift = shiftStart();
		// The driver name and counters arrive after the screen opens, so the test waits until both
		// fields are non-empty.
		phone.runUntil(() -> text(shift, R.id.txtKm).length() > 0 && text(shift, R.id.lblDriverName).length() > 0, 10000);
		assertEquals("Ana Silva", text(shift, R.id.lblDriverName));
		assertEquals("AA-12-BB", text(shift, R.id.lblVehicleLicense));
		assertTrue(text(shift, R.id.lblDate).matches("\\d\\d-\\d\\d-\\d{4}"));
		assertEquals("80210", text(shift, R.id.txtKm));
		assertEquals("12", text(shift, R.id.txtServiceCount));

		set(shift, R.id.txtKm, "");
		shift.findViewById(R.id.btnStart).performClick();
		assertEquals(str(R.string.shift_required_field), ((EditText) shift.findViewById(R.id.txtKm)).getError().toString());
		assertNull(((EditText) shift.findViewById(R.id.txtFractions)).getError());
		assertEquals(1, server.dailyReports.size());

		set(shift, R.id.txtKm, "80300");
		shift.findViewById(R.id.btnStart).performClick();
		assertNotNull(phone.screen(), phone.waitFor(HomeActivity.class, 15000));
		// The new report is the second entry, holding the typed km_init 80300.
		JSONObject report = server.dailyReports.get(1);
		assertEquals("80300", report.getString("km_init"));
		assertEquals("71", report.getString("vehicle_id"));
	}

	@Test
	public void shiftEndSavesTheReportLogsOffStopsTheServiceAndQuits() throws Exception {
		ShiftStartActivity shift = shiftStart();
		// No earlier report exists here, so all three required fields are filled by hand.
		for (int id : new int[] { R.id.txtServiceCount, R.id.txtFractions, R.id.txtKm })
			set(shift, id, "1");
		shift.findViewById(R.id.btnStart).performClick();
		HomeActivity home = phone.waitFor(HomeActivity.class, 15000);
		assertNotNull(phone.screen(), home);
		phone.run(1000);

		menu(home, R.string.optionmenu_item_turn_off);
		ShiftEndActivity end = phone.waitFor(ShiftEndActivity.class, 15000);
		assertNotNull(phone.screen(), end);
		phone.run(500);
		assertEquals("0", text(end, R.id.txtGalrefen));
		ViewFlipper pages = end.findViewById(R.id.vwFlipper);

		end.findViewById(R.id.btnEnd).performClick();
		// An empty km field keeps the flipper on page 0.
		assertEquals(str(R.string.shift_required_field), ((EditText) end.findViewById(R.id.txtKm)).getError().toString());
		assertEquals(0, pages.getDisplayedChild());
		set(end, R.id.txtServiceCount, "9");
		set(end, R.id.txtFractions, "120");
		set(end, R.id.txtKm, "210");
		set(end, R.id.txtGas, "30");
		end.findViewById(R.id.btnEnd).performClick();
		// Valid counters move the flipper to the notes page, page 1.
		assertEquals(1, pages.getDisplayedChild());

		// A refused save shows its message and keeps the driver on the notes page.
		JSONObject report = server.dailyReports.remove(0);
		set(end, R.id.txtShiftNotes, "Pneu furado");
		end.findViewById(R.id.btnEndNotes).performClick();
		waitForAlert(str(R.string.msg_error_unable_to_save_info), 15000);
		assertEquals(1, pages.getDisplayedChild());

		server.dailyReports.add(report);
		end.findViewById(R.id.btnEndNotes).performClick();
		// exited is set when the app calls System.exit. The security manager turns that call into
		// an exception, so the test JVM keeps running.
		phone.runUntil(() -> phone.exited, 20000);
		assertTrue(phone.exited);
		assertEquals("210", report.getString("km_end"));
		assertEquals("Pneu furado", report.getString("notes"));
		assertTrue(!sessionOpen());
		assertTrue(shadowOf(phone.service).isStoppedBySelf());
	}

	@Test
	public void backAndConfirmWithoutDailyReportGoesOffServiceLogsOffAndStopsTheService() throws Exception {
		HomeActivity home = loginToHome();
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForAlert(str(R.string.msg_confirm_exit_app), 5000).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		phone.runUntil(() -> !sessionOpen(), 15000);
		assertTrue(!sessionOpen());
		assertEquals("OFFSERVICE", server.vehicleSessions.values().iterator().next().getString("status"));
		assertTrue(shadowOf(phone.service).isStoppedBySelf());
	}

	@Test
	public void goingOnDutyAfterTheLoginExpiredReturnsToLogin() throws Exception {
		HomeActivity home = loginToHome();
		// The driver is suspended first, so tapping the status later is an attempt to go back on
		// duty.
		menu(home, R.string.optionmenu_item_suspend);
		phone.run(1000);
		// lastLogin is moved 47 hours into the past, old enough for the app to treat the login as
		// expired.
		phone.app.getSharedPreferences("GALREFEN_DRIVER", Context.MODE_PRIVATE).edit()
				.putLong("lastLogin", System.currentTimeMillis() - 47L * 3600 * 1000).commit();
		home.findViewById(R.id.textView_taxi_status).performClick();
		waitForAlert(str(R.string.msg_error_session_expired), 5000).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(phone.screen(), phone.waitFor(SplashLoginActivity.class, 10000));
	}

	@Test
	public void serverReportingTheSessionGoneReturnsToLogin() throws Exception {
		HomeActivity home = loginToHome();
		for (JSONObject session : server.sessions.values())
			session.put("status", "DISABLED");
		// Each move of more than 500 m makes the service ping the server, which no longer knows the session.
		for (int i = 1; i <= 14 && !alertText().contains(str(R.string.msg_error_session_expired)); i++) {
			phone.moveTo(Phone.LAT + 0.006 * i, Phone.LON);
			phone.run(400);
		}
		waitForAlert(str(R.string.msg_error_session_expired), 5000).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(phone.screen(), phone.waitFor(SplashLoginActivity.class, 10000));
	}
}
