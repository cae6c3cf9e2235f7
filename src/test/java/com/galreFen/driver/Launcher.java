package com.galreFen.driver;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Launches the app as Android would, on Robolectric's phone, against the stand-in dispatch server
 * at http://127.0.0.1:${standin.port} (8090 unless set), and prints the screen it reaches.
 * Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() {
		Phone phone = new Phone("127.0.0.1", Integer.getInteger("standin.port", 8090));
		phone.launch();
		// Either screen counts as reached: a fresh install stops at login, and a restored login
		// goes on to Home. The wait is capped at 10 s.
		phone.runUntil(() -> phone.onTop(SplashLoginActivity.class) || phone.onTop(HomeActivity.class), 10000);
		System.out.println("Screen reached: " + phone.screen());
		assertNotNull(phone.top());
	}
}
