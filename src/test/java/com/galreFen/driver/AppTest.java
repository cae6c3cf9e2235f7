package com.galreFen.driver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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
	protected Phone phone;

	@Before
	public void startServerAndPhone() throws Exception {
		server = DispatchStandIn.fromDataFile();
		server.start(0, DispatchStandIn.SOCKET_PORT);
		phone = new Phone(server.httpPort());
	}

	@After
	public void stopAll() {
		if (phone.service != null)
			phone.service.onDestroy();
		server.stop();
	}

	/** The map file a previous run downloaded, at its current version. */
	protected void installMap() throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "galrefen_pt.map"))) {
			out.write(new byte[] { 1, 2, 3 });
		}
		phone.app.getSharedPreferences("GALREFEN_DRIVER", Context.MODE_PRIVATE).edit().putInt("mapVersion", 101).commit();
	}

	/** Launches the app and types the e-mail and password on the login screen. */
	protected SplashLoginActivity typeLogin(String email, String password) {
		phone.launch();
		SplashLoginActivity splash = phone.waitFor(SplashLoginActivity.class, 10000);
		assertNotNull(phone.screen(), splash);
		((EditText) splash.findViewById(R.id.editTextUser)).setText(email);
		((EditText) splash.findViewById(R.id.editTextPassword)).setText(password);
		splash.findViewById(R.id.button_Login).performClick();
		return splash;
	}

	/** The list dialog that shows when the condition holds, or null. */
	protected AlertDialog waitForDialog(java.util.function.Predicate<AlertDialog> cond, long ms) {
		phone.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& cond.test((AlertDialog) ShadowDialog.getLatestDialog()), ms);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && cond.test(d) ? d : null;
	}

	/** Logs in with a vehicle that keeps no daily report and waits for the home screen. */
	protected HomeActivity loginToHome() throws IOException {
		loginAndPick("ana@taxi.example", "ana123", 1);
		HomeActivity home = phone.waitFor(HomeActivity.class, 15000);
		assertNotNull(phone.screen(), home);
		phone.run(1500);
		return home;
	}

	/** Picks an entry of the menu on the level-5 button, as the driver does. */
	protected void menu(HomeActivity home, int title) {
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
		return shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
	}

	/** Waits for an alert whose title or message holds the given text. */
	protected AlertDialog waitForAlert(String text, long ms) {
		phone.runUntil(() -> alertText().contains(text), ms);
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
		AlertDialog vehicles = waitForDialog(d -> d.getListView() != null && d.getListView().getCount() > 0, 15000);
		assertNotNull(phone.screen(), vehicles);
		assertTrue(vehicles.getListView().performItemClick(null, vehicle, vehicle));
	}
}
