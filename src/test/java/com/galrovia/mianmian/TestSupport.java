package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.session.Session;

import org.robolectric.Robolectric;

import server.StubServer;

import java.util.concurrent.Callable;

/** Runs the main looper until background work (AsyncTask, the stand-ins' sockets) has come back. */
public final class TestSupport {

	private TestSupport() {
	}

	public static void idleUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("condition not met in time");
	}

	/** Starts the server stand-in if needed, registers the phone there and logs it in as the app does. */
	public static UserBean login(String phone) {
		StubServer server = StubServer.get() != null ? StubServer.get() : StubServer.start();
		server.createUser(phone, "123456", "0");
		UserBean user = MianApp.getApi().login(phone, "123456");
		Session.login(user);
		shadowOf(Looper.getMainLooper()).idle();
		return user;
	}

	/** Waits for the activity to start another screen, asserts which, and builds that screen. */
	public static <T extends Activity> T follow(final Activity from, Class<T> expected) {
		final Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertNotNull(next[0].getComponent());
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(expected, next[0]).setup().get();
	}
}
