package com.galreFen.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galreFen.driver.util.MapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The phone the app runs on, played by Robolectric: it creates the real CommService and hands its
 * binder to bindService, feeds a position to the location providers, starts the launcher activity,
 * and starts each activity the app asks for, running the main looper while the app's threads work.
 * The launcher and the tests share this wiring.
 */
public class Phone {

	/** Lisbon, where the stand-in's drivers work. */
	public static final double LAT = 38.7223, LON = -9.1393;

	public final Application app = RuntimeEnvironment.getApplication();
	public CommService service;
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private final java.util.Map<ActivityController<? extends Activity>, Object[]> resultTo = new java.util.HashMap<>();
	/** Set when the app quits with System.exit: the phone ends the app there, not the test's JVM. */
	public volatile boolean exited;

	/** Points the app's server settings at the stand-in listening on this machine. */
	public Phone(String standInHost, int standInHttpPort) {
		app.getSharedPreferences("GALREFEN_DRIVER_STATE", Context.MODE_PRIVATE).edit()
				.putString("currentApiServerUrl", "http://" + standInHost + ":" + standInHttpPort).commit();
		MapUtils.routeServerUrl = "http://" + standInHost + ":" + standInHttpPort;
		if (Boolean.getBoolean("app.log"))
			ShadowLog.stream = System.out;
		// checkPermission is left empty so that installing this manager blocks nothing; only exits
		// are caught.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// An exit is refused only when a class of this package, other than Phone and its
				// inner classes, is on the stack. Exits from the test runner go through.
				for (StackTraceElement e : new Throwable().getStackTrace())
					if (e.getClassName().startsWith(Phone.class.getPackage().getName() + ".")
							&& !e.getClassName().startsWith(Phone.class.getName())) {
						exited = true;
						throw new SecurityException("the app quit");
					}
			}
		});
	}

	/** Creates the service, as Android does on the first startService or bindService. */
	public CommService startService() {
		// Replaces any earlier service, and later bindService calls receive the new binder.
		service = Robolectric.buildService(CommService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommService.class),
				service.onBind(null));
		// As on Android, unbinding does not report a lost connection.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		return service;
	}

	private long fixTime = System.currentTimeMillis();

	/** Gives the GPS a fix at the given place, a minute after the last one; both providers are on. */
	public void moveTo(double lat, double lon) {
		moveTo(lat, lon, 0);
	}

	/** The same, for a fix taken the given time before it reaches the phone. */
	public void moveTo(double lat, double lon, long ageMs) {
		// Each fix is 61 s after the last, so it is always more than a minute newer. Two moves put
		// fixes 122 s apart.
		fixTime += 61000;
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Only GPS gets a fix; the network provider is enabled but reports nothing.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(provider, true);
			Location location = new Location(provider);
			location.setLatitude(lat);
			location.setLongitude(lon);
			location.setAccuracy(10);
			location.setTime(fixTime - ageMs);
			// Elapsed time comes from the same clock and ignores ageMs. A step of 61000 ms becomes
			// 61,000,000,000 ns.
			location.setElapsedRealtimeNanos(fixTime * 1000000L);
			shadowOf(lm).simulateLocation(location);
		}
	}

	/** Starts the app from the launcher, as the home screen does. */
	public Activity launch() {
		if (service == null)
			startService();
		moveTo(LAT, LON);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(launcher);
		return top();
	}

	@SuppressWarnings("unchecked")
	public void start(Intent intent) {
		try {
			// Only explicit intents are handled; getComponent must not be null.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// An intent that asks for a running activity to come to the front reaches that one.
			if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0)
				for (ActivityController<? extends Activity> c : activities)
					if (c.get().getClass() == cls && !c.get().isFinishing() && !c.get().isDestroyed()) {
						// Moving the controller to the end of the list makes it top() again.
						activities.remove(c);
						activities.add(c.newIntent(intent));
						return;
					}
			// The activity on top that started this one for a result gets it back when it finishes.
			Activity parent = top();
			// Peeking leaves the record in place when this intent was started without asking for a
			// result.
			ShadowActivity.IntentForResult r = parent == null ? null : shadowOf(parent).peekNextStartedActivityForResult();
			if (r != null && r.intent.filterEquals(intent))
				shadowOf(parent).getNextStartedActivityForResult();
			ActivityController<? extends Activity> child = Robolectric.buildActivity(cls, intent).setup();
			activities.add(child);
			if (r != null && r.intent.filterEquals(intent))
				resultTo.put(child, new Object[] { parent, r.requestCode });
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper, and starts the activities the app asks for, until done or the time runs out. */
	public boolean runUntil(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Idling first lets posted work run before finished children and new starts are
			// handled.
			shadowOf(Looper.getMainLooper()).idle();
			// The loop iterates over a copy because entries are removed inside it.
			for (ActivityController<? extends Activity> c : new ArrayList<>(resultTo.keySet()))
				if (c.get().isFinishing()) {
					Object[] to = resultTo.remove(c);
					shadowOf((Activity) to[0]).callOnActivityResult((Integer) to[1], shadowOf(c.get()).getResultCode(),
							shadowOf(c.get()).getResultIntent());
				}
			Intent next = shadowOf(app).getNextStartedActivity();
			// Intents for other packages, such as system screens, are dropped.
			if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				start(next);
				// Skips the sleep, so a chain of screens starts without delay.
				continue;
			}
			if (done.getAsBoolean())
				return true;
			// Returns false on timeout, so the caller has to check the result or the state itself.
			if (System.currentTimeMillis() > end)
				return false;
			try {
				// Between passes the app's background threads get 20 ms to make progress.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public void run(long ms) {
		runUntil(() -> false, ms);
	}

	/** The activity on top: the last one started that has not finished. */
	public Activity top() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity a = activities.get(i).get();
			if (!a.isFinishing() && !a.isDestroyed())
				return a;
		}
		return null;
	}

	public boolean onTop(Class<? extends Activity> cls) {
		return top() != null && top().getClass() == cls;
	}

	/** Waits for the given screen to come up. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T waitFor(Class<T> cls, long timeoutMs) {
		runUntil(() -> onTop(cls), timeoutMs);
		// Returns null if the screen never came up; callers pass screen() as the failure message.
		return onTop(cls) ? (T) top() : null;
	}

	public Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The texts a screen shows, in layout order. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// A hidden view adds no text, and neither do its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}

	public String screen() {
		Activity a = top();
		return a == null ? "(no screen)" : a.getClass().getSimpleName() + "\n" + texts(a.getWindow().getDecorView());
	}
}
