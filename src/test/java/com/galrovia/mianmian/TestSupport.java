package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.session.Session;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import server.StubServer;

import java.util.ArrayList;
import java.util.List;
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

	/**
	 * The phone's address book as MianUtil reads it: the contacts provider's phone rows
	 * (Phone.CONTENT_URI) and the SIM's (content://icc/adn), each answering display_name (Phone.DISPLAY_NAME)
	 * and data1 (Phone.NUMBER). Registered in place of the device's providers for the running test.
	 */
	public static PhoneBook phoneBook() {
		PhoneBook book = new PhoneBook();
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, book);
		ShadowContentResolver.registerProviderInternal("icc", book);
		return book;
	}

	public static final class PhoneBook extends ContentProvider {
		private final List<String[]> mPhone = new ArrayList<String[]>();
		private final List<String[]> mSim = new ArrayList<String[]>();

		public PhoneBook add(String name, String number) {
			mPhone.add(new String[] { name, number });
			return this;
		}

		public PhoneBook addSim(String name, String number) {
			mSim.add(new String[] { name, number });
			return this;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			boolean sim = "icc".equals(uri.getAuthority());
			if (!sim && !uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
				return null;
			}
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] row : sim ? mSim : mPhone) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = Phone.DISPLAY_NAME.equals(projection[i]) ? row[0]
							: Phone.NUMBER.equals(projection[i]) ? row[1] : null;
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The names of the friends a list shows, in order (none while the list is hidden). */
	public static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		if (list.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof FriendBean) {
					names.add(((FriendBean) item).getName());
				}
			}
		}
		return names;
	}

	/** Taps the list row of the friend with this name. */
	public static void tapRow(ListView list, String name) {
		int position = list.getHeaderViewsCount() + names(list).indexOf(name);
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger touching the view at height y (its own coordinates). */
	public static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger pulling a list down from its top (XListView's pull to refresh). */
	public static void pullDown(View list) {
		for (int y = 10; y <= 410; y += 50) {
			touch(list, y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, y);
		}
		touch(list, MotionEvent.ACTION_UP, 410);
	}
}
