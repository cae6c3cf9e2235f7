/*
 * Decides the first screen at launch. It starts and binds CommService, registers its reply
 * messenger with code 2 and asks for status with code 40. A reply with code 130 opens HomeActivity
 * or SplashLoginActivity depending on the isLoggedIn flag, after which this activity unbinds and
 * finishes. A launch with FLAG_ACTIVITY_BROUGHT_TO_FRONT finishes at once and leaves the task's
 * top activity showing.
 */
package com.galreFen.driver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.analytics.tracking.android.EasyTracker;
import com.galreFen.driver.util.Tlog;

/**
 * Our entry point.. Serves to redirect to SplashLoginActivity or HomeActivity, depending if we're logged-in or not!
 */
public class StartupActivity extends LocationMapAbstractActivity {

	public static String TAG = "StartupActivity";

	/**
	 * Set when bindService succeeds and cleared only by doUnbindService.
	 */
	boolean isBound = false;
	Messenger commServiceMessenger = null;
	/**
	 * Attached as replyTo so the service's replies reach IncomingHandler.
	 */
	final Messenger messenger = new Messenger(new IncomingHandler());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		if ((in.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			Tlog.d(TAG, "Will Show LAST VIEWED ACTIVITY INSTEAD OF THIS!");
			finish();
			return;
		} else {
			ComponentName cn = startService(new Intent(this, CommService.class));
			Tlog.d(TAG, "onCreate.CommService=" + cn);
			if (!isBound) {
				isBound = bindService(new Intent(this, CommService.class), commServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void processIncomingAppStatusFromService(Message msg) {
		// The class loader is set before any value is read, so the bundle unparcels with the app's
		// classes available.
		msg.getData().setClassLoader(CommService.class.getClassLoader());
		Intent nextScreen = null;
		// A missing key reads as false, which routes to the login screen.
		if (msg.getData().getBoolean("isLoggedIn")) {
			nextScreen = new Intent(this, HomeActivity.class);
		} else {
			// Not logged-in, so go to the splash login screen
			nextScreen = new Intent(this, SplashLoginActivity.class);
		}
		// The connection is released before finishing, since this activity does not come back
		// after it starts the next screen.
		doUnbindService();
		finish();
		startActivity(nextScreen);
	}

	// ================ BEGIN IPC with LocalService
	private ServiceConnection commServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Tlog.d(TAG, "onServiceConnected");
			commServiceMessenger = new Messenger(service);
			try { // Now identify ourselves, so service can return messages
				Message msg = Message.obtain(null, 2);
				msg.replyTo = messenger;
				commServiceMessenger.send(msg);
			} catch (RemoteException e) {
				// nothing to be done...
			}
			// Sent through the same messenger right after code 2, so the service receives
			// registration before the status request.
			askStatusToService();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Tlog.d(TAG, "onLocServiceDisconnected... Rebinding to service so it restarts/reconnects with us");
			commServiceMessenger = null;

			// A disconnect alone does not clear isBound, so this rebind runs only if
			// doUnbindService ran earlier.
			if (!isBound) {
				isBound = bindService(new Intent(StartupActivity.this, CommService.class), commServiceConnection,
						BIND_AUTO_CREATE);
			}
		}
	};

	private void askStatusToService() {
		sendMessageToLocalService(40, null);
	}

	/**
	 * Silently skips sending until bound and connected, and swallows RemoteException.
	 */
	private void sendMessageToLocalService(int what, Bundle setData) {
		if (!isBound || commServiceMessenger == null) {
			return;
		}
		try {
			Message msg = Message.obtain(null, what);
			msg.replyTo = messenger;
			if (setData != null) {
				msg.setData(setData);
			}
			commServiceMessenger.send(msg);
		} catch (RemoteException e) {
		}
	}

	/**
	 * Unbinds only while bound, ignores unbind errors and always clears the flag.
	 */
	private void doUnbindService() {
		if (isBound) {
			try {
				unbindService(commServiceConnection);
			} catch (Exception e) {
			}
			isBound = false;
		}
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

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Tlog.d(TAG, "IncomingHandler.handleMessage=" + msg.what);
			// Only code 130 is acted on; all other codes are logged and otherwise ignored.
			switch (msg.what) {
			case 130:
				processIncomingAppStatusFromService(msg);
				break;
			default:
			}
		}
	}
}
