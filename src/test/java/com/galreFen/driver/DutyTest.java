/*
 * Runs the on-duty jobs end to end against the test dispatch server. Each test logs in through
 * loginToHome, then works the home screen by clicks and menu picks and moves the phone's location.
 * It then checks two things: what the server recorded (vehicle status, position, password) and
 * what the screens show. Waits use phone.runUntil followed by an assert, so a timeout fails with
 * the screen dump as its message instead of hanging.
 */
package com.galreFen.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.galreFen.driver.map.Mforge031.LocationOverlay;

import java.lang.reflect.Field;

import org.junit.Test;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.Overlay;

/** Jobs: on duty, parked, location, map, network indicator, profile, change password, about. */
public class DutyTest extends AppTest {

	/**
	 * Polls the first vehicle session for up to 10 s, then asserts, so a status that never arrives
	 * reports the current screen.
	 */
	private void waitStatus(String status) {
		phone.runUntil(() -> vehicleStatus().equals(status), 10000);
		assertEquals(phone.screen(), status, vehicleStatus());
	}

	/** The icon of the taxi marker: the first marker drawn on the map. */
	static int taxiIcon(HomeActivity home) throws Exception {
		MapView map = home.findViewById(R.id.home_map);
		for (Overlay o : map.getOverlays())
			if (o instanceof LocationOverlay) {
				// Reads the overlay's iconResource field by reflection; setAccessible lets it be
				// read whatever its declared access.
				Field f = LocationOverlay.class.getDeclaredField("iconResource");
				f.setAccessible(true);
				return f.getInt(o);
			}
		// Returns 0 when no LocationOverlay is on the map, so icon assertions fail instead of
		// throwing.
		return 0;
	}

	@Test
	public void suspendDutyParkedAndMovingAreSentAndShownAsConfirmed() throws Exception {
		HomeActivity home = loginToHome();
		waitStatus("FREE_MOVING");
		menu(home, R.string.optionmenu_item_suspend);
		waitStatus("OFFSERVICE");
		// The server confirms the status before the label changes, so the screen gets half a
		// second to show it.
		phone.run(500);
		assertEquals(str(R.string.textview_taxi_out_of_service), text(home, R.id.textView_taxi_status));

		home.findViewById(R.id.textView_taxi_status).performClick();
		waitStatus("FREE_MOVING");
		home.findViewById(R.id.textview_taxi_parking_status).performClick();
		waitStatus("FREE_PARKED");
		phone.run(500);
		// Dumps the screen to test output so a failure in the parked-to-moving step below can be
		// diagnosed.
		System.out.println(phone.screen());
		// Moving more than 1500 m while parked ends the parked state.
		phone.moveTo(Phone.LAT + 0.02, Phone.LON);
		waitStatus("FREE_MOVING");

		// A Home screen tapped before its service connection arrives queues the state, which then goes
		// out from the status the service gives. Were the queue never to drain, the main thread would
		// spin: the watchdog then empties it, so that the test fails and ends.
		org.robolectric.android.controller.ActivityController<HomeActivity> early = org.robolectric.Robolectric
				.buildActivity(HomeActivity.class).create().start().postCreate(null).resume();
		// Registering the controller lets the shared teardown destroy this second Home screen too.
		phone.activities.add(early);
		early.get().findViewById(R.id.textview_taxi_parking_status).performClick();
		// The queue is read with get(null), so it is a static field shared by every HomeActivity
		// instance.
		Field queue = HomeActivity.class.getDeclaredField("commServiceMessageQueue");
		queue.setAccessible(true);
		// The tap happened before any service connection, so it must have been queued rather than
		// sent.
		assertFalse(((java.util.List<?>) queue.get(null)).isEmpty());
		// A one-element array lets the watchdog lambda report that it fired.
		boolean[] spun = { false };
		Thread watchdog = new Thread(() -> {
			try {
				// Real wall-clock time, independent of the looper being run below; 20 s is far
				// beyond what the drain needs.
				Thread.sleep(20000);
				spun[0] = true;
				((java.util.List<?>) queue.get(null)).clear();
			} catch (InterruptedException | IllegalAccessException e) {
			}
		});
		watchdog.start();
		// The queued state is expected to go out once this screen becomes visible and receives the
		// service's status.
		early.visible();
		phone.run(3000);
		// Stops the watchdog before it can clear the queue, because the drain has already
		// finished.
		watchdog.interrupt();
		assertFalse(spun[0]);
		// After the queued state is sent, the server must still show the taxi as free and moving.
		assertEquals("FREE_MOVING", vehicleStatus());
	}

	@Test
	public void locationFixesReachTheScreenAndMovingPingsTheServer() throws Exception {
		HomeActivity home = loginToHome();
		// 0.0027 degrees of latitude is about 300 m, below the distance that makes a free taxi
		// ping.
		phone.moveTo(Phone.LAT + 0.0027, Phone.LON); // 300 m: no ping while free
		phone.runUntil(() -> home.currentLocation.getLatitude() > Phone.LAT + 0.002, 5000);
		assertEquals(Phone.LAT + 0.0027, home.currentLocation.getLatitude(), 1e-6);
		// A fix taken an hour before it, as accurate, does not replace it.
		phone.moveTo(Phone.LAT + 0.05, Phone.LON, 3600000);
		phone.run(1000);
		assertEquals(Phone.LAT + 0.0027, home.currentLocation.getLatitude(), 1e-6);
		// The server still holds the position from before both moves, so neither the 300 m fix nor
		// the stale one sent a ping.
		assertTrue(server.vehicleSessions.values().iterator().next().getDouble("lat") < Phone.LAT + 0.002);
		phone.moveTo(Phone.LAT + 0.0081, Phone.LON); // 900 m from the last ping
		// The ping carries the taxi's position, the new fix or the one before it.
		phone.runUntil(() -> server.vehicleSessions.values().iterator().next().optDouble("lat") > Phone.LAT + 0.002, 5000);
		// 0.0081 degrees is about 900 m, so this move triggers a ping carrying a position north of
		// the 300 m mark.
		assertTrue(server.vehicleSessions.values().iterator().next().getDouble("lat") > Phone.LAT + 0.002);
	}

	@Test
	public void mapShowsAndHidesCentresOnTheTaxiAndItsMarkerFollowsTheState() throws Exception {
		HomeActivity home = loginToHome();
		MapView map = home.findViewById(R.id.home_map);
		// The map starts hidden and appears only after the show button is pressed.
		assertEquals(View.INVISIBLE, map.getVisibility());
		home.findViewById(R.id.mapShowButton).performClick();
		phone.runUntil(() -> map.getVisibility() == View.VISIBLE, 10000);
		assertEquals(View.VISIBLE, map.getVisibility());
		// The map must load the file that installMap wrote.
		assertEquals("galrefen_pt.map", map.getMapFile().getName());

		phone.moveTo(Phone.LAT + 0.001, Phone.LON + 0.001);
		phone.run(500);
		// Pressing home centres the map on the latest fix (0.001 degrees north) at zoom 18.
		home.findViewById(R.id.map_button_home).performClick();
		phone.run(500);
		assertEquals(Phone.LAT + 0.001, map.getMapViewPosition().getCenter().latitude, 1e-6);
		assertEquals(18, map.getMapViewPosition().getZoomLevel());
		// The marker colour follows the taxi's state: green for free and moving, blue once parked,
		// white once suspended.
		assertEquals(R.drawable.ic_taxi_green, taxiIcon(home));

		home.findViewById(R.id.textview_taxi_parking_status).performClick();
		phone.run(500);
		assertEquals(R.drawable.ic_taxi_blue, taxiIcon(home));
		menu(home, R.string.optionmenu_item_suspend);
		phone.run(500);
		assertEquals(R.drawable.ic_taxi_white, taxiIcon(home));

		menu(home, R.string.optionmenu_item_hide_map);
		// Hiding is checked at once, with no looper run, so the menu pick must hide the map
		// synchronously.
		assertEquals(View.INVISIBLE, map.getVisibility());
	}

	@Test
	public void noNetworkIconShowsAfterItsDelayWhenPingsFailAndHidesWhenTheySucceed() throws Exception {
		HomeActivity home = loginToHome();
		View icon = home.findViewById(R.id.ImageButtonNoNetwork);
		int port = server.httpPort();
		// Stopping the server makes every request fail; 0.01 degrees (about 1.1 km) is enough of a
		// move to send a ping that fails.
		server.stop();
		phone.moveTo(Phone.LAT + 0.01, Phone.LON);
		phone.run(1500);
		// 1.5 s after the failure the icon is still hidden, because the indicator waits out a
		// delay first.
		assertEquals(View.INVISIBLE, icon.getVisibility());
		// Advances the main looper's clock 11 s so the delayed show runs.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
		assertEquals(View.VISIBLE, icon.getVisibility());

		// The server restarts on the same HTTP port and host, so the address the app already holds
		// works again.
		server.start(java.net.InetAddress.getByName(host), port, standin.DispatchStandIn.SOCKET_PORT);
		phone.run(4000); // the service reconnects its socket
		// A second move of about 1.1 km sends a ping that now succeeds, and that hides the icon.
		phone.moveTo(Phone.LAT + 0.02, Phone.LON);
		phone.runUntil(() -> icon.getVisibility() == View.INVISIBLE, 10000);
		assertEquals(View.INVISIBLE, icon.getVisibility());
	}

	@Test
	public void profileShowsTheDriverAndSendsTheNetworkLocationChoice() throws Exception {
		HomeActivity home = loginToHome();
		menu(home, R.string.optionmenu_item_profile);
		UserProfileActivity profile = phone.waitFor(UserProfileActivity.class, 10000);
		assertNotNull(phone.screen(), profile);
		// The name, e-mail, uda and plate shown come from the server's data for this driver, and
		// the version comes from the app.
		assertEquals("Ana Silva", text(profile, R.id.textViewName));
		assertEquals("ana@taxi.example", text(profile, R.id.textViewEmail));
		assertEquals("-1001", text(profile, R.id.textViewUda));
		assertEquals("cc-34-dd", text(profile, R.id.textViewMatricula));
		assertEquals("1.3.3", text(profile, R.id.textViewAppVer));
		phone.run(500);
		((android.widget.CheckBox) profile.findViewById(R.id.checkBoxEnableNetProvider)).setChecked(true);
		phone.run(500);
		// Checking the box must store the choice under "isNetLProvEn" in the state preferences.
		assertTrue(phone.app.getSharedPreferences("GALREFEN_DRIVER_STATE", 0).getBoolean("isNetLProvEn", false));
	}

	@Test
	public void changePasswordRefusesMismatchAndShortOnesThenChangesIt() throws Exception {
		HomeActivity home = loginToHome();
		menu(home, R.string.optionmenu_item_profile);
		UserProfileActivity profile = phone.waitFor(UserProfileActivity.class, 10000);
		phone.run(500);
		// Each row holds the new password, its confirmation and the alert text expected: mismatch,
		// too short, then success.
		String[][] tries = { { "abcdef", "abcdeg", str(R.string.msg_pass_no_match) }, { "abc", "abc", str(R.string.msg_pass_too_small) },
				{ "nova123", "nova123", str(R.string.msg_pass_change_success_warning) } };
		for (String[] t : tries) {
			profile.findViewById(R.id.buttonChangePass).performClick();
			// The change-password dialog is taken as the latest dialog, so it must open
			// synchronously on the click.
			android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			((android.widget.EditText) dialog.findViewById(R.id.editNewPass)).setText(t[0]);
			((android.widget.EditText) dialog.findViewById(R.id.editConfirmNewPass)).setText(t[1]);
			dialog.findViewById(R.id.buttonOK).performClick();
			// Accepting each alert clears it so the next round's waitForAlert does not match a
			// stale one.
			waitForAlert(t[2], 10000).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
			// A refused password leaves the dialog up; it is closed so the next round opens a new
			// one.
			if (dialog.isShowing())
				dialog.dismiss();
		}
		// Only the third row reaches the server, so the stored password is the last one tried.
		assertEquals("nova123", server.users.get("1001").getString("password"));
	}

	@Test
	public void aboutBoxOpensAndCloses() throws Exception {
		HomeActivity home = loginToHome();
		menu(home, R.string.optionmenu_item_about);
		phone.run(500);
		// The About box is found by its fragment tag, which the home screen must use when it shows
		// it.
		android.app.DialogFragment about = (android.app.DialogFragment) home.getFragmentManager().findFragmentByTag("mdfContextmenuAbout");
		assertNotNull(about);
		// The label is reached through the window's decor view, because the fragment's dialog
		// holds the inflated layout as its view.
		assertEquals(str(R.string.mdf_contextmenu_about_text), text(about.getDialog().getWindow().getDecorView().getRootView().findViewById(R.id.mdfContextmenuAboutLblText)));
		about.getDialog().findViewById(R.id.mdfContextmenuAboutBtnOk).performClick();
		phone.run(500);
		// After OK, the fragment either has dropped its dialog or the dialog is no longer showing.
		assertTrue(about.getDialog() == null || !about.getDialog().isShowing());
	}
}
