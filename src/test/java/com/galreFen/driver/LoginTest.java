/*
 * Exercises the login jobs end to end on the Robolectric phone. Each test types credentials or
 * taps the real screens, pumps the main looper through Phone's runUntil and waitFor, then checks
 * both the screen and the tables the inherited server object records: sessions, users, mail and
 * vehicle sessions. Dialogs are reached through waitForAlert or ShadowDialog, and their buttons
 * are clicked directly. Several tests change server state between steps, such as the application
 * version handling or stopping the server, to steer the next round trip, so the steps within a
 * test must keep their order.
 */
package com.galreFen.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** Jobs: launch, login, terms, version check, vehicle choice, map file, password recovery. */
public class LoginTest extends AppTest {

	/**
	 * True when any recorded session belongs to the given uda and has status ENABLED. getString
	 * throws JSONException if a session lacks either key, so callers that poll inside a lambda
	 * catch it.
	 */
	private boolean sessionOpen(String uda) throws Exception {
		for (JSONObject s : server.sessions.values())
			if (s.getString("uda").equals(uda) && s.getString("status").equals("ENABLED"))
				return true;
		// With no sessions at all, for example before any login, the driver counts as logged off.
		return false;
	}

	@Test
	public void launchOpensLoginOnFreshInstallAndHomeWhenServiceRestoresLogin() throws Exception {
		// Picking list entry 1 leads straight to Home, while entry 0 in the shift test leads to
		// ShiftStartActivity instead.
		loginAndPick("ana@taxi.example", "ana123", 1);
		// phone.screen() is the failure message, so a failed wait prints the top screen's class
		// and visible texts.
		assertNotNull(phone.screen(), phone.waitFor(HomeActivity.class, 15000));
		// The password is stored neither with the typed login nor with the saved driver.
		assertFalse(phone.app.getSharedPreferences("GALREFEN_DRIVER", Context.MODE_PRIVATE).contains("password"));
		// The whole saved driver JSON is searched as a string, so the password may not appear
		// under any key.
		assertFalse(phone.app.getSharedPreferences("GALREFEN_DRIVER_STATE", Context.MODE_PRIVATE).getString("currentUserJsonString", "").contains("ana123"));
		// The phone restarts the app: a new service restores the saved login, and the launcher routes to Home.
		phone.service.onDestroy();
		for (int i = 0; i < phone.activities.size(); i++)
			phone.activities.get(i).pause().stop().destroy();
		phone.activities.clear();
		// A new service has to be built explicitly: launch() only starts one when the field is
		// null, and here it still holds the destroyed service.
		phone.startService();
		phone.launch();
		assertNotNull(phone.screen(), phone.waitFor(HomeActivity.class, 15000));
	}

	@Test
	public void loginWithVehicleThatKeepsDailyReportOpensShiftStart() throws Exception {
		loginAndPick("ana@taxi.example", "ana123", 0);
		ShiftStartActivity shift = phone.waitFor(ShiftStartActivity.class, 15000);
		assertNotNull(phone.screen(), shift);
		// Entry 0 opens a vehicle session for vehicle "71". The first vehicle session is read, so
		// this test expects only one.
		assertEquals("71", server.vehicleSessions.values().iterator().next().getString("vehicle"));
		// The latitude from launch's moveTo(Phone.LAT, ...) reaches ShiftStartActivity as the
		// "lat" extra, within 1e-6.
		assertEquals(Phone.LAT, shift.getIntent().getDoubleExtra("lat", 0), 1e-6);
	}

	@Test
	public void versionCheckForcedUpdateRefusedLogsOffAndOptionalUpdateRefusedContinues() throws Exception {
		// The version and handle are set before typing, so the version check made during this
		// login already sees FORCE.
		server.application.put("version", "9.0").put("handle", "FORCE");
		typeLogin("ana@taxi.example", "ana123");
		// The negative button refuses the mandatory update.
		waitForAlert(str(R.string.msg_update_app_mandatory), 15000).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// This polls until uda 1001 has no enabled session. A JSONException counts as not done
		// yet, so polling goes on instead of failing.
		phone.runUntil(() -> { try { return !sessionOpen("1001"); } catch (Exception e) { return false; } }, 10000);
		assertFalse(sessionOpen("1001"));
		assertTrue(phone.onTop(SplashLoginActivity.class));

		// The version stays at "9.0" but the handle becomes WARNING. Login is pressed again with
		// the credentials still in the fields, and refusing the optional prompt lets the login go
		// on to the vehicle choice.
		server.application.put("handle", "WARNING");
		phone.top().findViewById(R.id.button_Login).performClick();
		waitForAlert(str(R.string.msg_update_app_optional), 15000).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForAlert(str(R.string.msg_select_vehicle), 10000);
	}

	@Test
	public void termsDeniedStayOnLoginAndAcceptedAreRecordedAndLoginGoesOn() throws Exception {
		typeLogin("rui@taxi.example", "rui123");
		// This waits for a dialog that holds the terms WebView. getLatestDialog is null-checked
		// first because no dialog may have been shown yet.
		phone.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.webViewTermsCond) != null, 15000);
		Dialog terms = ShadowDialog.getLatestDialog();
		assertEquals("file:///android_res/raw/terms_and_cond.html",
				shadowOf((WebView) terms.findViewById(R.id.webViewTermsCond)).getLastLoadedUrl());
		// The pending login reply is kept in the screen's saved state, parcelled as when the process is killed.
		Bundle saved = new Bundle();
		for (ActivityController<?> c : phone.activities)
			if (c.get() == phone.top())
				c.saveInstanceState(saved);
		// The bundle goes through a real Parcel and is read back with the app's class loader, so
		// the LoginResponse Parcelable can be recreated as after a process death.
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(saved);
		// Rewinding to position 0 makes readBundle start from the first written byte; otherwise it
		// would read from the end.
		parcel.setDataPosition(0);
		SplashLoginActivity.LoginResponse kept = parcel.readBundle(SplashLoginActivity.class.getClassLoader()).getParcelable("loginResponse");
		// The kept reply still carries the user of this login, uda "1002".
		assertEquals("1002", kept.userUda);
		terms.findViewById(R.id.buttonDenyTerms).performClick();
		phone.run(500);
		assertFalse(terms.isShowing());
		assertTrue(phone.onTop(SplashLoginActivity.class));

		// The terms are denied, so a second login shows them again.
		phone.top().findViewById(R.id.button_Login).performClick();
		// The wait must skip the denied dialog, because getLatestDialog keeps returning it until a
		// new dialog appears.
		phone.runUntil(() -> ShadowDialog.getLatestDialog() != terms && ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.buttonAcceptTerms) != null, 15000);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonAcceptTerms).performClick();
		waitForAlert(str(R.string.msg_select_vehicle), 10000);
		// Acceptance reaches the server asynchronously, so the test polls tcvalid first.
		// optBoolean gives false while the key is absent.
		phone.runUntil(() -> server.users.get("1002").optBoolean("tcvalid"), 5000);
		assertTrue(server.users.get("1002").optBoolean("tcvalid"));
	}

	@Test
	public void failedLoginsShowTheirMessages() throws Exception {
		typeLogin("ana@taxi.example", "wrong");
		AlertDialog bad = waitForAlert(str(R.string.msg_error_login_bad_user_pass), 15000);
		assertEquals(str(R.string.msg_error_login_bad_user_pass), shadowOf(bad).getMessage().toString());
		// The alert is closed before the next attempt.
		bad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		EditText user = phone.top().findViewById(R.id.editTextUser);
		user.setText("nobody@taxi.example");
		phone.top().findViewById(R.id.button_Login).performClick();
		// An unknown address gets the same message as a wrong password.
		bad = waitForAlert(str(R.string.msg_error_login_bad_user_pass), 15000);
		assertEquals(str(R.string.msg_error_login_bad_user_pass), shadowOf(bad).getMessage().toString());
		bad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// A driver with no vehicle is told so, and logged off.
		user.setText("sem.carro@taxi.example");
		((EditText) phone.top().findViewById(R.id.editTextPassword)).setText("sem123");
		phone.top().findViewById(R.id.button_Login).performClick();
		// Dismissing the no-vehicle message must log the driver off, so the session of uda 1003 is
		// polled until it is closed.
		waitForAlert(str(R.string.msg_no_taxi_available_to_drive), 15000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.runUntil(() -> { try { return !sessionOpen("1003"); } catch (Exception e) { return false; } }, 10000);
		assertFalse(sessionOpen("1003"));

		// With no network the try-again dialog shows.
		ConnectivityManager cm = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network the ConnectivityManager reports no connection. This step
		// comes last, so the server cases above still run with a network.
		shadowOf(cm).setActiveNetworkInfo(null);
		phone.top().findViewById(R.id.button_Login).performClick();
		AlertDialog noNet = waitForAlert(str(R.string.msg_error_no_internet_connection), 10000);
		// The positive button of the no-network dialog is labelled as a retry.
		assertEquals(str(R.string.msg_try_again), noNet.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void cancellingTheVehicleChoiceLogsOff() throws Exception {
		// The map file is placed first, unlike in the map-download test, so the flow stops at the
		// vehicle choice.
		installMap();
		typeLogin("ana@taxi.example", "ana123");
		AlertDialog vehicles = waitForAlert(str(R.string.msg_select_vehicle), 15000);
		// A session is already open when the vehicle list shows, so cancelling it must close that
		// session.
		assertTrue(sessionOpen("1001"));
		// cancel() dismisses the dialog without any button, as a back press would.
		vehicles.cancel();
		phone.runUntil(() -> { try { return !sessionOpen("1001"); } catch (Exception e) { return false; } }, 10000);
		assertFalse(sessionOpen("1001"));
	}

	@Test
	public void loginWhileASessionIsOpenClosesItAndLogsInAgain() throws Exception {
		// A session for the same driver is opened directly through the server before typing. Its
		// token is kept so that exact session can be looked up afterwards.
		JSONObject first = server.handle("m/users/auth/", new JSONObject("{\"query\":{\"email\":\"ana@taxi.example\",\"password\":\"ana123\"}}"));
		String oldToken = first.getJSONObject("message").getString("token");
		typeLogin("ana@taxi.example", "ana123");
		waitForAlert(str(R.string.msg_select_vehicle), 20000);
		// The old session must be DISABLED. sessionOpen stays true only because the new login
		// opened another session.
		assertEquals("DISABLED", server.sessions.get(oldToken).getString("status"));
		assertTrue(sessionOpen("1001"));
	}

	@Test
	public void missingMapIsDownloadedAndStoredAsVersion101() throws Exception {
		typeLogin("ana@taxi.example", "ana123");
		AlertDialog vehicles = waitForAlert(str(R.string.msg_select_vehicle), 15000);
		// List entry 1 is chosen with no map installed, which makes the app enqueue a download.
		vehicles.getListView().performItemClick(null, 1, 1);
		DownloadManager dm = (DownloadManager) phone.app.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager sdm = shadowOf(dm);
		phone.runUntil(() -> sdm.getRequestCount() > 0, 15000);
		// Exactly one request is allowed, so a repeated enqueue fails the test.
		assertEquals(1, sdm.getRequestCount());
		// The host's part: the download lands and the system reports it.
		DownloadManager.Request request = sdm.getRequest(0);
		// A one-byte file is written at the request's destination before the completion is
		// reported.
		try (FileOutputStream out = new FileOutputStream(new File(shadowOf(request).getDestination().getPath()))) {
			out.write(new byte[] { 1 });
		}
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The completion broadcast is what lets the app go on to Home.
		phone.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		assertNotNull(phone.screen(), phone.waitFor(HomeActivity.class, 15000));
		// The default 0 makes the check fail if no map version was stored.
		assertEquals(101, phone.app.getSharedPreferences("GALREFEN_DRIVER", Context.MODE_PRIVATE).getInt("mapVersion", 0));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "galrefen_pt.map").exists());
	}

	@Test
	public void passwordRecoveryMailsKnownAddressAndReportsUnknownAddressAndServerError() throws Exception {
		// No login is typed here, so the app is launched explicitly to reach the login screen.
		phone.launch();
		phone.waitFor(SplashLoginActivity.class, 10000).findViewById(R.id.btnRecoverPassword).performClick();
		PasswordRecovery recovery = phone.waitFor(PasswordRecovery.class, 5000);
		assertNotNull(phone.screen(), recovery);
		EditText email = recovery.findViewById(R.id.editTextEmailRecoverPassword);

		email.setText("ana@taxi.example");
		recovery.findViewById(R.id.btnPasswordRecover).performClick();
		waitForAlert(str(R.string.msg_reset_password_sucess), 15000);
		// The first mail recorded by the server must go to the known address.
		assertEquals("ana@taxi.example", server.mail.get(0).getString("to"));
		// Forgets the dialogs shown so far, so the later checks see only dialogs from the next
		// requests.
		ShadowDialog.reset();

		email.setText("nobody@taxi.example");
		recovery.findViewById(R.id.btnPasswordRecover).performClick();
		waitForAlert(str(R.string.msg_error_email_not_found), 15000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(300);

		// A second request soon after is refused with the server's message, and the wait closes with it.
		email.setText("ana@taxi.example");
		recovery.findViewById(R.id.btnPasswordRecover).performClick();
		// The refusal shows the server's own text, matched on its leading words.
		waitForAlert("Já foi pedida", 15000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(300);
		// Every dialog shown so far is checked, so a ProgressDialog left open from the refused
		// request fails here.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog && d.isShowing());

		// The field still holds the known address, so only the stopped server changes the outcome.
		server.stop();
		recovery.findViewById(R.id.btnPasswordRecover).performClick();
		waitForAlert(str(R.string.msg_error_unknown_server_error), 15000);
	}
}
