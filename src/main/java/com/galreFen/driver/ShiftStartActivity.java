/*
 * Collects four shift-start figures from the driver and sends them to CommService over a
 * Messenger, then opens HomeActivity when the service answers with success. onCreate reads the
 * launch extras, then starts and binds the service. Once connected it sends code 2 with its reply
 * messenger, sends code 335 once, and sends codes 2400 and 2600. IncomingHandler fills the form
 * from reply 2700, shows driver details from 2500, and acts on the outcome in 2100. Every outgoing
 * message goes through sendMessageToLocalService, which drops it unless isBound is true and
 * serviceMessenger is set.
 */
package com.galreFen.driver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.galreFen.driver.util.Constants;
import com.galreFen.driver.util.Tlog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ShiftStartActivity extends LocationMapAbstractActivity {

	public static String TAG = "SplashLoginScreen";

	/**
	 * True only after bindService has succeeded and until doUnbindService runs; it prevents
	 * binding twice and unbinding while unbound.
	 */
	private boolean isBound = false;
	/**
	 * Limits code 335 to the first connection, even when onResume rebinds later.
	 */
	private boolean isFirstConnection = true;
	private Location location = null;
	/**
	 * Set in onServiceConnected and cleared on disconnect; while it is null, messages are silently
	 * skipped.
	 */
	private Messenger serviceMessenger = null;
	/**
	 * Passed as replyTo on every outgoing message, so the service's replies reach IncomingHandler
	 * on the main thread.
	 */
	private Messenger messenger = new Messenger(new IncomingHandler());

	private Button btnStart = null;
	private Button btnBack = null;

	/**
	 * Taken from the launch intent and forwarded unchanged to HomeActivity.
	 */
	private double splashLoginLat = 0;
	private double splashLoginLon = 0;
	private boolean startedBySplash = true;

	private EditText txtServiceCount = null;
	private EditText txtFractions = null;
	private EditText txtKm = null;
	private EditText txtSupplements = null;

	/**
	 * Cleaned copies of the inputs, written by validateAndProcessform and read by
	 * sendShiftStartToServer, so validation must run right before each send.
	 */
	protected String strServiceCount = "";
	protected String strFractions = "";
	protected String strKm = "";
	protected String strSupplements = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Without extras getExtras() returns null; the NullPointerException is swallowed, so lat
		// and lon stay 0 and startedBySplash stays true instead of taking the getDouble defaults.
		try {
			splashLoginLat = getIntent().getExtras().getDouble("lat", Constants.LISBON_DEFAULT_CENTER_LAT);
			splashLoginLon = getIntent().getExtras().getDouble("lon", Constants.LISBON_DEFAULT_CENTER_LON);
			startedBySplash = getIntent().getExtras().getBoolean("startedBySplash", true);
		} catch (Exception e) {
		}

		// If the layout cannot be inflated, the activity closes before it starts or binds the
		// service.
		try {
			setContentView(R.layout.shift_start);
		} catch (Exception e) {
			finish();
			return;
		}

		// Starting the service as well as binding it keeps it running after this activity unbinds
		// in onPause.
		startService(new Intent(this, CommService.class));
		if (!isBound) {
			// bindService returns false on failure, which leaves isBound false so onResume tries
			// again.
			isBound = bindService(new Intent(this, CommService.class), connection, Context.BIND_AUTO_CREATE);
		}
		initUI();
	}

	private void initUI() {

		btnStart = (Button) findViewById(R.id.btnStart);
		btnBack = (Button) findViewById(R.id.btnBack);

		// Input fields

		txtServiceCount = (EditText) findViewById(R.id.txtServiceCount);
		txtFractions = (EditText) findViewById(R.id.txtFractions);
		txtKm = (EditText) findViewById(R.id.txtKm);
		txtSupplements = (EditText) findViewById(R.id.txtSupplements);

		// Start shift button
		btnStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends only when all required fields are filled, using the strings this same
				// validation call just cleaned.
				if (validateAndProcessform()) {
					sendShiftStartToServer();
				}
			}
		});
		// Back button
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Packs the cleaned strings under fixed keys and sends code 2000; IncomingHandler treats reply
	 * 2100 as the outcome.
	 */
	private void sendShiftStartToServer() {

		Bundle bundle = new Bundle();
		bundle.putString("serviceCount", strServiceCount);
		bundle.putString("fractions", strFractions);
		bundle.putString("km", strKm);
		bundle.putString("supplements", strSupplements);

		sendMessageToLocalService(2000, bundle);
	}

	/**
	 * Unbinds before finishing, so the service connection is released when this screen is replaced
	 * by HomeActivity.
	 */
	private void goToHomeActivity() {
		Intent nextScreen = new Intent(this, HomeActivity.class);
		nextScreen.putExtra("lat", splashLoginLat);
		nextScreen.putExtra("lon", splashLoginLon);
		nextScreen.putExtra("startedBySplash", startedBySplash);
		doUnbindService();
		finish();
		startActivity(nextScreen);
	}

	/**
	 * Each field is read, stripped of euro signs and then of all whitespace, so "12 €" becomes
	 * "12". The first three fields are all checked, and each empty one gets an error, so every
	 * missing field is marked at once. Supplements may be left empty. If an exception occurs, the
	 * result reflects only the checks completed before it.
	 */
	public boolean validateAndProcessform() {
		boolean validForm = true;
		try {

			strServiceCount = txtServiceCount.getText().toString();
			if (strServiceCount.indexOf("€") >= 0) {
				strServiceCount = strServiceCount.replace("€", "");
			}
			strServiceCount = strServiceCount.replaceAll("\\s+", "");
			if (strServiceCount.length() == 0) {
				validForm = false;
				this.txtServiceCount.setError(getString(R.string.shift_required_field));
			}

			strFractions = txtFractions.getText().toString();
			if (strFractions.indexOf("€") >= 0) {
				strFractions = strFractions.replace("€", "");
			}
			strFractions = strFractions.replaceAll("\\s+", "");
			if (strFractions.length() == 0) {
				validForm = false;
				this.txtFractions.setError(getString(R.string.shift_required_field));
			}

			strKm = txtKm.getText().toString();
			if (strKm.indexOf("€") >= 0) {
				strKm = strKm.replace("€", "");
			}
			strKm = strKm.replaceAll("\\s+", "");
			if (strKm.length() == 0) {
				validForm = false;
				this.txtKm.setError(getString(R.string.shift_required_field));
			}

			strSupplements = txtSupplements.getText().toString();
			if (strSupplements.indexOf("€") >= 0) {
				strSupplements = strSupplements.replace("€", "");
			}
			strSupplements = strSupplements.replaceAll("\\s+", "");

		} catch (Exception exp) {
		}

		return validForm;
	}

	@Override
	public void onDestroy() {
		// Both messages must go out before doUnbindService, because sending is a no-op once
		// isBound is false.
		sendMessageToLocalService(325, null);
		sendStopToService();
		Tlog.i(TAG, "onDestroy!!!!");
		doUnbindService();
		super.onDestroy();
	}

	private void sendStopToService() {
		sendMessageToLocalService(4, null);
	}

	private void populateLasInfo(String fractions, String supps, String km, String servicesCount) {
		txtFractions.setText(fractions);
		txtSupplements.setText(supps);
		txtKm.setText(km);
		txtServiceCount.setText(servicesCount);
	}

	/**
	 * Shows the name and plate, plus the current date as dd-MM-yyyy and the time built from the HH
	 * and mm patterns; 09:07 becomes "09h07m". An exception, such as a missing view, leaves the
	 * labels not yet set unchanged.
	 */
	private void showNameLicense(String name, String plate) {
		try {
			TextView txtName = (TextView) findViewById(R.id.lblDriverName);
			TextView txtPlate = (TextView) findViewById(R.id.lblVehicleLicense);

			TextView txtDate = (TextView) findViewById(R.id.lblDate);
			TextView txtTime = (TextView) findViewById(R.id.lblTime);

			txtName.setText(name);
			txtPlate.setText(plate);

			String date = "";
			String time = "";

			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat serverFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
			date = serverFormat.format(calendar.getTime());

			serverFormat = new SimpleDateFormat("HH", Locale.getDefault());
			time = time + serverFormat.format(calendar.getTime());
			serverFormat = new SimpleDateFormat("mm", Locale.getDefault());
			time = time + "h" + serverFormat.format(calendar.getTime()) + "m";

			txtDate.setText(date);
			txtTime.setText(time);

		} catch (Exception e) {
		}
	}

	// ================ BEGIN IPC with LocalService
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Tlog.d(TAG, "CommServiceConnected");
			serviceMessenger = new Messenger(service);
			sendMessageToLocalService(2, null);
			if (isFirstConnection) {
				sendMessageToLocalService(335, null);
				isFirstConnection = false;
			}
			sendMessageToLocalService(2400, null);
			sendMessageToLocalService(2600, null);

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Tlog.d(TAG, "onServiceDisconnected");
			// isBound stays true here, so later messages are dropped until the service connects
			// again.
			serviceMessenger = null;

		}
	};

	/**
	 * Safe to call repeatedly: it unbinds only while bound, ignores exceptions from unbindService
	 * and clears the flag in all cases.
	 */
	private void doUnbindService() {
		if (isBound) {
			try {
				unbindService(connection);
			} catch (Exception e) {
			}
			isBound = false;
		}
	}

	@Override
	public void onResume() {
		Tlog.d(TAG, "onResume");
		// Rebinds after onPause released the connection; the connection callback then repeats its
		// registration and requests.
		if (!isBound) {
			isBound = bindService(new Intent(this, CommService.class), connection, Context.BIND_AUTO_CREATE);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		Tlog.d(TAG, "onPause");
		// Sent before unbinding, because any later send would be dropped.
		sendMessageToLocalService(325, null);
		doUnbindService();
		super.onPause();
	}

	// ================ END IPC with LocalService

	@Override
	public void onStart() {
		super.onStart();
		// Send screen view to google analytics
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Send screen view to google analytics
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		sendStopToService();
		doUnbindService();
		finish();
	}

	/**
	 * Runs on the main thread's looper and dispatches on msg.what; codes not listed go to
	 * Handler's default handling.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2700:
				String fractions = msg.getData().getString("fractions");
				String supps = msg.getData().getString("supplements");
				String km = msg.getData().getString("km");
				String servicesCount = msg.getData().getString("servicesCount");
				populateLasInfo(fractions, supps, km, servicesCount);
				break;
			case 2500:
				String name = msg.getData().getString("driverName");
				String plate = msg.getData().getString("licensePlate");
				showNameLicense(name, plate);
				break;
			case 2100:
				// getBoolean returns false when the key is missing, so a reply without "result"
				// shows the error toast.
				boolean value = msg.getData().getBoolean("result");
				if (value) {
					goToHomeActivity();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Does nothing when not bound or not yet connected, and swallows RemoteException, so callers
	 * get no sign that a send failed.
	 */
	private void sendMessageToLocalService(int what, Bundle setData) {
		if (!isBound || serviceMessenger == null) {
			return;
		}
		try {
			Message msg = Message.obtain(null, what);
			msg.replyTo = messenger;
			if (setData != null) {
				msg.setData(setData);
			}
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
		}
	}

}
