package com.galreFen.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.DispatchStandIn;

/**
 * Base of the job tests: the stand-in dispatch server on this machine, and the app on Robolectric's
 * phone pointed at it, wired as the launcher wires it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected DispatchStandIn server;
	protected String host;
	protected Phone phone;

	@Before
	public void startServerAndPhone() throws Exception {
		// Each test's stand-in has an address of its own in the loopback range, so that threads
		// an earlier test's app left running cannot reach it.
		int n = Integer.getInteger("standin.next", 2);
		// The system property outlives the test, so the count carries on across tests in one JVM.
		System.setProperty("standin.next", String.valueOf(n + 1));
		host = "127.0.0." + n;
		server = DispatchStandIn.fromDataFile();
		// Port 0 lets the system pick the HTTP port, but the socket port is fixed, which is why
		// each test needs an address of its own.
		server.start(java.net.InetAddress.getByName(host), 0, DispatchStandIn.SOCKET_PORT);
		// The phone is built after start, since only then is the HTTP port known.
		phone = new Phone(host, server.httpPort());
	}

	@After
	public void stopAll() throws InterruptedException {
		// The phone closes the app: its screens, then its service.
		for (org.robolectric.android.controller.ActivityController<?> c : phone.activities)
			try {
				// A RuntimeException from one screen is ignored so that the rest still close.
				if (!c.get().isDestroyed())
					c.pause().stop().destroy();
			} catch (RuntimeException e) {
			}
		// The service is null when the test never started one.
		if (phone.service != null)
			phone.service.onDestroy();
		server.stop();
		// The app's AsyncTasks run one at a time for the whole process: let the ones this test
		// left behind end, so that the next test's tasks do not queue behind them.
		java.util.concurrent.CountDownLatch idle = new java.util.concurrent.CountDownLatch(1);
		// This task queues behind every task already on the serial executor, so the countdown
		// means they have all run.
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(idle::countDown);
		// After 60 s the teardown goes on anyway; the await's result is not checked.
		idle.await(60, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** The map file a previous run downloaded, at its current version. */
	protected void installMap() throws IOException {
		// Only the file's name and the saved mapVersion are set up here; the three bytes are not a
		// map.
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "galrefen_pt.map"))) {
			out.write(new byte[] { 1, 2, 3 });
		}
		// commit, not apply, so the version is written before the launch reads it.
		phone.app.getSharedPreferences("GALREFEN_DRIVER", Context.MODE_PRIVATE).edit().putInt("mapVersion", 101).commit();
	}

	/** Launches the app and types the e-mail and password on the login screen. */
	protected SplashLoginActivity typeLogin(String email, String password) {
		phone.launch();
		SplashLoginActivity splash = phone.waitFor(SplashLoginActivity.class, 10000);
		// The screen dump is the failure message, so a failed wait shows what the phone displayed.
		assertNotNull(phone.screen(), splash);
		((EditText) splash.findViewById(R.id.editTextUser)).setText(email);
		((EditText) splash.findViewById(R.id.editTextPassword)).setText(password);
		splash.findViewById(R.id.button_Login).performClick();
		return splash;
	}

	/** The list dialog that shows when the condition holds, or null. */
	protected AlertDialog waitForDialog(java.util.function.Predicate<AlertDialog> cond, long ms) {
		// The condition is tested against any showing AlertDialog, so it must accept dialogs of
		// other kinds without throwing.
		phone.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& cond.test((AlertDialog) ShadowDialog.getLatestDialog()), ms);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Tested again after the wait, since runUntil also returns when time runs out; the caller
		// asserts on the null.
		return d != null && d.isShowing() && cond.test(d) ? d : null;
	}

	/** Logs in with a vehicle that keeps no daily report and waits for the home screen. */
	protected HomeActivity loginToHome() throws IOException {
		// Position 1 is the second row of the vehicle list.
		loginAndPick("ana@taxi.example", "ana123", 1);
		HomeActivity home = phone.waitFor(HomeActivity.class, 15000);
		assertNotNull(phone.screen(), home);
		// The home screen settles: it learns the service's state and sends its own.
		phone.run(3000);
		return home;
	}

	/** Picks an entry of the menu on the level-5 button, as the driver does. */
	protected void menu(HomeActivity home, int title) {
		// Only the button's id and the entry's title are set, so the handler has to work from
		// those two.
		home.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.button_level5).setTitle(str(title)));
	}

	protected String text(android.app.Activity a, int id) {
		return text(a.findViewById(id));
	}

	protected String text(android.view.View v) {
		return ((android.widget.TextView) v).getText().toString();
	}

	/** Title and message of the alert dialog on top, or "" when none shows. */
	protected String alertText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d == null || !d.isShowing())
			return "";
		// A null title or message appears as "null" in the joined text.
		return shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
	}

	/** Waits for an alert whose title or message holds the given text. */
	protected AlertDialog waitForAlert(String text, long ms) {
		phone.runUntil(() -> alertText().contains(text), ms);
		// Checked again after waiting, since runUntil also returns on timeout.
		assertTrue(phone.screen() + "\nalert: " + alertText(), alertText().contains(text));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String str(int id) {
		return phone.app.getString(id);
	}

	/** Logs in, picks the vehicle at the given place in the list, and waits for the next screen. */
	protected void loginAndPick(String email, String password, int vehicle) throws IOException {
		installMap();
		typeLogin(email, password);
		// The vehicle list is the first alert with a non-empty list.
		AlertDialog vehicles = waitForDialog(d -> d.getListView() != null && d.getListView().getCount() > 0, 15000);
		assertNotNull(phone.screen(), vehicles);
		// performItemClick is true only when a listener handled the click.
		assertTrue(vehicles.getListView().performItemClick(null, vehicle, vehicle));
	}

	/**
	 * The pickup is sent as string coordinates.
	 */
	static final double PICKUP_LAT = 38.7100, PICKUP_LON = -9.1370;

	protected HomeActivity home;
	/**
	 * Each propose moves lat further north, so every call is a fresh move past the ping distance.
	 */
	protected double lat = Phone.LAT;

	/** A passenger asks for this driver; a move of more than 500 m makes the driver's service ping and get it. */
	protected String propose() throws Exception {
		// The request goes to the server directly, as a passenger's app would send it.
		JSONObject reply = server.handle("services/request/", new JSONObject().put("fields", new JSONObject()
				.put("uda", "2001").put("targetuda", "1001").put("status", "WAITING")
				.put("originaddressname", "Rua Augusta").put("originaddressnumber", "10").put("originaddresscity", "Lisboa")
				.put("originlat", String.valueOf(PICKUP_LAT)).put("originlon", String.valueOf(PICKUP_LON)).put("originobs", "Porta verde")
				.put("destinationaddressname", "Avenida da Liberdade").put("destinationaddressnumber", "200")
				.put("destinationaddresscity", "Lisboa").put("destinationlat", "38.7200").put("destinationlon", "-9.1450")));
		String id = reply.getJSONObject("message").getString("id");
		// 0.006° of latitude is about 667 m (1° ≈ 111.2 km), past the 500 m that makes the service
		// ping.
		lat += 0.006;
		phone.moveTo(lat, Phone.LON);
		return id;
	}

	protected boolean offerShown() {
		// Child 2 of the right panel is the offer.
		return ((ViewFlipper) home.findViewById(R.id.viewFlipperRightPanel)).getDisplayedChild() == 2;
	}

	protected String offer() throws Exception {
		home = loginToHome();
		String id = propose();
		phone.runUntil(this::offerShown, 10000);
		assertTrue(phone.screen(), offerShown());
		return id;
	}

	protected String accept() throws Exception {
		String id = offer();
		home.findViewById(R.id.buttonAcceptService).performClick();
		// optString reads a missing status as "" instead of throwing while waiting.
		phone.runUntil(() -> "ACCEPTED".equals(server.serviceRequests.get(id).optString("status")) && !offerShown(), 15000);
		assertEquals("ACCEPTED", server.serviceRequests.get(id).getString("status"));
		return id;
	}

	protected String vehicleStatus() {
		// Only the first session is read; these tests log in one driver.
		return server.vehicleSessions.values().iterator().next().optString("status");
	}

	/** What the driver's app sent to the passenger, oldest first. */
	protected java.util.List<String> paxNotices() throws Exception {
		java.util.List<String> notices = new java.util.ArrayList<>();
		// The passenger's queue is keyed by its uda, "2001".
		for (JSONObject m : server.queue("2001"))
			notices.add(m.getJSONObject("info").getJSONObject("detail").getString("data"));
		return notices;
	}

	/** Accepts an offer, checks the passenger in, and taps the status to end the trip: the fare screen opens. */
	protected EndTripActivity endTrip() throws Exception {
		accept();
		phone.runUntil(() -> vehicleStatus().equals("BUSY_ONCALL"), 10000);
		phone.run(2500);
		home.findViewById(R.id.button_level4).performClick();
		phone.runUntil(() -> vehicleStatus().equals("BUSY_ONTRIP"), 10000);
		phone.run(2500);
		home.findViewById(R.id.textView_taxi_status).performClick();
		EndTripActivity fare = phone.waitFor(EndTripActivity.class, 10000);
		assertNotNull(phone.screen(), fare);
		return fare;
	}
}
