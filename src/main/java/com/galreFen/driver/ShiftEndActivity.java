/*
 * Collects a driver's end-of-shift figures on a two-page flipper form, sends them to CommService
 * over a bound Messenger, and quits the app once the service confirms. Page one takes counts and
 * amounts, strips euro signs and whitespace, and requires three of the fields; page two takes
 * free-text notes. Both notes-page buttons start a worker thread that checks the network and sends
 * message 2200 with a Bundle of the stored strings. The service replies through IncomingHandler:
 * 2300 reports whether the save worked and leads to status messages 35 and 225, 2500 fills the
 * header labels, and 5 quits. The activity binds in onCreate and onResume and unbinds in onPause
 * and onDestroy, and any message sent while unbound is silently dropped.
 */
package com.galreFen.driver;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.galreFen.driver.util.Constants;
import com.galreFen.driver.util.NetAccess;
import com.galreFen.driver.util.SoundManager;
import com.galreFen.driver.util.Tlog;
import com.galreFen.driver.util.UIutils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ShiftEndActivity extends LocationMapAbstractActivity {
	public static String TAG = "ShiftEndActivity";

	/**
	 * True from a successful bindService until doUnbindService. It stops a second bind and gates
	 * every outgoing message.
	 */
	private boolean isBound = false;
	/**
	 * Message 335 goes out only on the first connection of this activity instance, not on the
	 * rebinds that follow each onResume.
	 */
	private boolean isFirstConnection = true;
	private Messenger serviceMessenger = null;
	/**
	 * Passed as replyTo on every outgoing message, so service replies run in IncomingHandler on
	 * the thread that built this activity.
	 */
	private Messenger messenger = new Messenger(new IncomingHandler());

	private Button btnEnd = null;
	private Button btnBack = null;
	private Button btnEndNotes = null;
	private Button btnBackNotes = null;
	
	private Thread broadcastingThread = null;
	private SendBroadcastRunnable broadcastingRunnable = null;

	private ProgressDialog tempWaitDialog = null;

	private ViewFlipper vwFlipper = null;
	private EditText txtServiceCount = null;
	private EditText txtFraction = null;
	private EditText txtKm = null;
	private EditText txtSupplements = null;
	private EditText txtGas = null;
	private EditText txtOtherExpenses = null;
	private EditText txtGalrefen = null;
	private EditText txtOtherCredits = null;
	private EditText txtShiftNotes = null;

	/**
	 * Cleaned copies of the form, read later by sendShiftEnd's worker thread. They start empty, so
	 * any field not yet processed is sent as "".
	 */
	private String strServiceCount = "";
	private String strFraction = "";
	private String strKm = "";
	private String strSupplements = "";
	private String strGas = "";
	private String strOtherExpenses = "";
	private String strGalrefen = "";
	private String strOtherCredits = "";
	private String strShiftNotes = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// DO NOT TURN OFF
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Without extras, getExtras() returns null and the exception is caught. strGalrefen
		// then stays "" and the field starts empty.
		try {
			strGalrefen = getIntent().getExtras().getString(
					"galrefenCredits");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		setContentView(R.layout.shift_end);
		// Starting the service before binding keeps it alive after onPause unbinds.
		startService(new Intent(ShiftEndActivity.this, CommService.class));
		if (!isBound) {
			isBound = bindService(new Intent(ShiftEndActivity.this, CommService.class),
					connection, Context.BIND_AUTO_CREATE);
		}
		initUI();
	}

	private void initUI() {
		btnEnd = (Button) findViewById(R.id.btnEnd);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnEndNotes = (Button) findViewById(R.id.btnEndNotes);
		btnBackNotes = (Button) findViewById(R.id.btnBackNotes);

		txtFraction = (EditText) findViewById(R.id.txtFractions);
		txtServiceCount = (EditText) findViewById(R.id.txtServiceCount);
		txtKm = (EditText) findViewById(R.id.txtKm);
		txtSupplements = (EditText) findViewById(R.id.txtSupplements);
		txtGas = (EditText) findViewById(R.id.txtGas);
		txtOtherExpenses = (EditText) findViewById(R.id.txtOtherExpenses);
		txtGalrefen = (EditText) findViewById(R.id.txtGalrefen);
		txtOtherCredits = (EditText) findViewById(R.id.txtOtherCredits);

		txtShiftNotes = (EditText) findViewById(R.id.txtShiftNotes);
		vwFlipper = (ViewFlipper) findViewById(R.id.vwFlipper);

		// Moves to the notes page only when all three required fields are filled; otherwise the
		// errors set during validation stay visible on page one.
		btnEnd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validateAndProcessForm(false)) {
					vwFlipper.setOutAnimation(ShiftEndActivity.this,
							R.anim.out_to_left);
					vwFlipper.setInAnimation(ShiftEndActivity.this,
							R.anim.in_from_right);
					vwFlipper.showNext();
				}

			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnEndNotes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The 30 is in seconds; showTempDialog turns it into a 30000 ms auto-dismiss.
				showTempDialog(
						getString(R.string.msg_processing_etc), 30);
				// With true, this call only copies the notes text and always returns true, so the
				// send runs whatever the notes contain.
				validateAndProcessForm(true);
				sendShiftEnd();
			}
		});
		btnBackNotes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                showTempDialog(
						getString(R.string.msg_processing_etc), 30);
				// Sends without reading the notes field, so strShiftNotes keeps whatever it held
				// before (initially "").
				sendShiftEnd();

			}
		});
		// Prefills the credits field from the launching intent's extra, or leaves it empty.
		txtGalrefen.setText(strGalrefen);
	}

	// thread to send message...
	public void sendShiftEnd() {
		// The network check runs off the UI thread. Its retry listener calls sendShiftEnd again on
		// a new thread, and the other two listeners also close the wait dialog. When the check
		// returns false, nothing is sent from here.
		Thread goThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean netOn = NetAccess.checkNetworkConnection(
						ShiftEndActivity.this,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								UIutils.closeDialog(dialog);
								sendShiftEnd();
							}
						}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								UIutils.closeDialog(tempWaitDialog);
								UIutils.closeDialog(dialog);
							}
						}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								UIutils.closeDialog(tempWaitDialog);
								UIutils.closeDialog(dialog);
							}
						});

				if (netOn) {
					Bundle bu = new Bundle();
					bu.putString("serviceCount", strServiceCount);
					bu.putString("fractions", strFraction);
					bu.putString("km", strKm);
					bu.putString("supplements", strSupplements);
					bu.putString("gas", strGas);
					bu.putString("otherExpenses", strOtherExpenses);
					bu.putString("galrefen", strGalrefen);
					bu.putString("otherCredits", strOtherCredits);
					bu.putString("shiftNotes", strShiftNotes);
					// Message 2200 carries the whole shift report; the service answers with 2300.
					sendMessageToLocalService(2200, bu);
				}

			}
		});
		goThread.start();
	}

	/**
	 * Reads each page-one field and cleans it. For example, " 1 234 €" becomes "1234". Every
	 * required field is checked, so each empty one gets its own error instead of stopping at the
	 * first. Optional fields may end up as "".
	 */
	protected boolean validateAndProcessForm(boolean thisIsNotesForm) {
		boolean isFormValid = true;
		if (!thisIsNotesForm) {

			strServiceCount = txtServiceCount.getText().toString();
			if (strServiceCount.indexOf("\u20ac") >= 0)
				strServiceCount = strServiceCount.replace("\u20ac", "");
			// Removes all whitespace, including spaces between digits, not just the leading and
			// trailing ones.
			strServiceCount = strServiceCount.replaceAll("\\s+", "");
			if (0 == strServiceCount.length()) {
				isFormValid = false;
				txtServiceCount
						.setError(getString(R.string.shift_required_field));
			}

			strFraction = txtFraction.getText().toString();
			if (strFraction.indexOf("\u20ac") >= 0)
				strFraction = strFraction.replace("\u20ac", "");
			strFraction = strFraction.replaceAll("\\s+", "");
			if (0 == strFraction.length()) {
				isFormValid = false;
				txtFraction
						.setError(getString(R.string.shift_required_field));
			}

			strKm = txtKm.getText().toString();
			if (strKm.indexOf("\u20ac") >= 0)
				strKm = strKm.replace("\u20ac", "");
			strKm = strKm.replaceAll("\\s+", "");
			if (0 == strKm.length()) {
				isFormValid = false;
				txtKm.setError(getString(R.string.shift_required_field));
			}

			// The optional fields are cleaned the same way but are never flagged when empty.
			strSupplements = txtSupplements.getText().toString();
			strSupplements = strSupplements.replace("\u20ac", "");
			strSupplements = strSupplements.replaceAll("\\s+", "");

			strGas = txtGas.getText().toString();
			strGas = strGas.replace("\u20ac", "");
			strGas = strGas.replaceAll("\\s+", "");

			strOtherExpenses = txtOtherExpenses.getText().toString();
			strOtherExpenses = strOtherExpenses.replace("\u20ac", "");
			strOtherExpenses = strOtherExpenses.replaceAll("\\s+", "");

			strGalrefen = txtGalrefen.getText().toString();
			strGalrefen = strGalrefen.replace("\u20ac", "");
			strGalrefen = strGalrefen.replaceAll("\\s+", "");

			strOtherCredits = txtOtherCredits.getText().toString();
			strOtherCredits = strOtherCredits.replace("\u20ac", "");
			strOtherCredits = strOtherCredits.replaceAll("\\s+", "");

		} else {
			strShiftNotes = txtShiftNotes.getText().toString();
		}
		return isFormValid;
	}

	/**
	 * Called with 10, which showTempDialog reads as seconds. It sends message 35 with both status
	 * flags false, then 225. The service's 226 reply then triggers message 4.
	 */
	private void doQuittingProcess(int msWaitBeforeQuitting) {

        SoundManager.playSound(ShiftEndActivity.this,
                Constants.SOUND_OUT_OF_SERV, false, false,
                false);

		showTempDialog(getString(R.string.msg_please_wait),
				msWaitBeforeQuitting);
		Bundle bundle = new Bundle();
		bundle.putBoolean("onWorkStatus", false);
		bundle.putBoolean("onServiceStatus", false);
		sendMessageToLocalService(35, bundle);   
		sendMessageToLocalService(225, null);
	}

	private void waitAndQuitApp(final int ms) {
		new Thread(new Runnable() {
			public void run() {
				Tlog.e(TAG, "sleep start before quitting");
				try {
					Thread.sleep(ms);
				} catch (InterruptedException e) {
				}
				Tlog.e(TAG, "sleep ended!,quitting!");
				quitApp();

			}
		}).start();
	}

	/**
	 * Closes any earlier wait dialog first, so at most one dialog from this method is tracked in
	 * tempWaitDialog. show() is guarded because it can throw when the window is no longer valid.
	 */
	private void showTempDialog(String message, int timeOutSecs) {
		UIutils.closeDialog(tempWaitDialog);
		tempWaitDialog = new ProgressDialog(this);
		tempWaitDialog.setMessage(message);
		tempWaitDialog.setCancelable(false);
		tempWaitDialog.setCanceledOnTouchOutside(false);
		try {
			tempWaitDialog.show();

		} catch (Exception ex) {
		}
		// killDialog takes milliseconds, hence the ×1000.
		UIutils.killDialog(tempWaitDialog, timeOutSecs * 1000);
	}

	/**
	 * Unbinds, finishes every activity in this task, then ends the process. Exceptions are
	 * swallowed, so a failure part way through is silent.
	 */
	private void quitApp() {
		try {
			doUnbindService();
			ActivityCompat.finishAffinity(ShiftEndActivity.this);
			finish();
			System.exit(0);
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception ex) {
		}
	}

	@Override
	public void onDestroy() {
		// Must come before doUnbindService, because sendMessageToLocalService needs isBound. It
		// also reaches the service only if no earlier onPause has already unbound.
		sendStopToService();
		Tlog.i(TAG, "onDestroy!!!!");
		doUnbindService();
		super.onDestroy();
	}

	private void sendStopToService() {
		sendMessageToLocalService(4, null);
		

	}

	/**
	 * Fills the driver and plate labels on both flipper pages, and stamps the current local date
	 * as dd-MM-yyyy and the time as, for example, 14:05 becoming "14h05m". A lookup or formatting
	 * exception leaves the labels partly filled without any error.
	 */
	private void showNameLicense(String driverName, String ticket) {
		try {
			TextView lblDriverName = (TextView) findViewById(R.id.lblDriverName);
			TextView lblVehicleLicense = (TextView) findViewById(R.id.lblVehicleLicense);
			TextView lblDate = (TextView) findViewById(R.id.lblDateShiftEnd);
			TextView lblTime = (TextView) findViewById(R.id.lblTimeShiftEnd);

			TextView lblDriverNameNotes = (TextView) findViewById(R.id.lblDriverNameNotes);
			TextView lblVehicleLicenseNotes = (TextView) findViewById(R.id.lblVehicleLicenseNotes);

			lblDriverName.setText(driverName);
			lblDriverNameNotes.setText(driverName);

			lblVehicleLicense.setText(ticket);
			lblVehicleLicenseNotes.setText(ticket);

			String Date;
			String Time = "";

			Calendar c = Calendar.getInstance();
			SimpleDateFormat serverFormat = new SimpleDateFormat("dd-MM-yyyy",
					Locale.getDefault());
			Date = serverFormat.format(c.getTime());
			SimpleDateFormat serverFormat1 = new SimpleDateFormat("HH",
					Locale.getDefault());
			Time = Time + serverFormat1.format(c.getTime());
			SimpleDateFormat serverFormat2 = new SimpleDateFormat("mm",
					Locale.getDefault());
			Time = Time + "h" + serverFormat2.format(c.getTime()) + "m";

			lblDate.setText(Date);
			lblTime.setText(Time);

		}

		catch (Exception ex) {

		}
	}

	/**
	 * Safe to call repeatedly. isBound is cleared even if unbindService throws, so later sends
	 * stop either way.
	 */
	private void doUnbindService() {
		if (isBound) {

			try {
				unbindService(connection);
			} catch (Exception e) {
			}
			;
			isBound = false;

		}

	}

	@Override
	public void onResume() {
		Tlog.d(TAG, "onResume");
		// Rebinds after onPause. The reconnection callback then sends 2 and 2400 again.
		if (!isBound) {
			isBound = bindService(new Intent(ShiftEndActivity.this, CommService.class),
					connection, Context.BIND_AUTO_CREATE);
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		Tlog.d(TAG, "onPause");
		// Sent while still bound; after the unbind below it would be dropped.
		sendMessageToLocalService(325, null);
		doUnbindService();
		super.onPause();
	}

	/**
	 * Each connection sends 2, then 335 on the first connection only, then 2400. All three need
	 * serviceMessenger to be set first, which happens on the line below.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		/** Called when connection is achieved */
		public void onServiceConnected(ComponentName className, IBinder service) {
			Tlog.d(TAG, "CommServiceConnected");
			serviceMessenger = new Messenger(service);

			sendMessageToLocalService(2, null);

			if (isFirstConnection) {

				sendMessageToLocalService(
						335, null);
				isFirstConnection = false;
			}

			sendMessageToLocalService(
					2400, null);
		}

		/** Called when connection is lost */
		public void onServiceDisconnected(ComponentName className) {
			Tlog.d(TAG, "onServiceDisconnected");
			serviceMessenger = null;
		}
	};

	/**
	 * Sends one broadcast with the action "ShiftEndEndBroadcastFilter". The loop body runs at most
	 * once because it clears running itself, then posts work to the UI thread that terminates and
	 * joins through the outer fields.
	 */
	public class SendBroadcastRunnable implements Runnable {
	    private volatile boolean running = true;
		Context context;
		
		public SendBroadcastRunnable(Context c) {
			context = c;
		}
		public void terminate() { 
		    running = false; 
		}	
	    public void run()
	    		{
	    	
	    		while (running) {
	    			Intent i = new Intent(
							"ShiftEndEndBroadcastFilter");
					context.sendBroadcast(i);
					running=false;
					runOnUiThread(new Runnable() {
	        			@Override
	        			public void run()
	        			{
	        				try {
		        			broadcastingRunnable.terminate();
							broadcastingThread.join();
	        			}
	        			catch (Exception ex){
	        			    Tlog.e(TAG, "ERROR ON onActivityResult dddAAA01)", ex);
	        			}
	        			}
	    			});
	    			
	    		}
	    		
	    		}

		}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are paired with onStart and onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * On the first page, back leaves the screen and tells the service to stop. On the notes page,
	 * it returns to the first page with the slide animations reversed.
	 */
	public void onBackPressed() {
		if (vwFlipper.getDisplayedChild() == 0) {
			super.onBackPressed();
			sendStopToService();
			doUnbindService();
			finish();
		} else {
			vwFlipper.setOutAnimation(this, R.anim.out_to_right);
			vwFlipper.setInAnimation(this, R.anim.in_from_left);
			vwFlipper.showPrevious();
		}
	}

	/**
	 * Does nothing unless bound and connected. A RemoteException is swallowed, so callers never
	 * learn whether a message was delivered.
	 */
	private void sendMessageToLocalService(final int msgId, Bundle params) {
		if (isBound) {
			if (serviceMessenger != null) {
				try {
					Message message = Message.obtain(null, msgId);
					message.replyTo = messenger;
					if (params != null)
						message.setData(params);
					serviceMessenger.send(message);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * Dispatches service replies by message code; unknown codes fall through to Handler's default
	 * handling.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message messageIn) {

			switch (messageIn.what) {
			
			case 5:
				quitApp();
				break;

			case 2500: {
				Bundle bundle = messageIn.getData();
				// Fills the header labels from the service's driver name and license plate.
				showNameLicense(bundle.getString("driverName"),
						bundle.getString("licensePlate"));    
			}
				break;
				
			case 2300: {
				
				// On failure, the wait dialog is closed and a warning is shown, so the user stays
				// on the notes page and can press send again.
				boolean result = messageIn.getData().getBoolean("result");
				if (result) {
					// reportar que esta termiando
					doQuittingProcess(10);
				} else {
					UIutils.closeDialog(tempWaitDialog);
					UIutils.showSimpleOkDialog(
							ShiftEndActivity.this,
							getString(R.string.msg_warning),
							getString(R.string.msg_error_unable_to_save_info),
							getString(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
				}
			}
				break;

			case 226: {
				// reportar que esta terminado!!!
				sendMessageToLocalService(4, null);
			}
				break;
			default:
				super.handleMessage(messageIn);
			}

		}
	}

}
