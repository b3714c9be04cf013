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
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.galrovia.mianmian.base.BaseListAdapter;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.session.Session;

import org.robolectric.Robolectric;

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

	/** Taps a list row the way a finger does: the row on screen, its position and id. */
	public static void clickRow(ListView list, int dataIndex) {
		shadowOf(Looper.getMainLooper()).idle();
		int position = dataIndex + list.getHeaderViewsCount();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + dataIndex + " is not on screen", row);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	/** The names of the friends a list of friends holds, in its order. */
	public static List<String> friendNames(ListView list) {
		List<String> names = new ArrayList<String>();
		for (Object friend : ((BaseListAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter())
				.getData()) {
			names.add(((FriendBean) friend).getName());
		}
		return names;
	}

	/** The phone's address book as the contacts provider serves it, name and number by turns. */
	public static void phoneBook(String... nameThenNumber) {
		PhoneBook.sEntries = nameThenNumber;
		Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
	}

	public static class PhoneBook extends ContentProvider {
		static String[] sEntries = new String[0];

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 0; i + 1 < sEntries.length; i += 2) {
				Object[] row = new Object[projection.length];
				for (int c = 0; c < projection.length; c++) {
					row[c] = Phone.NUMBER.equals(projection[c]) ? sEntries[i + 1]
							: Phone.DISPLAY_NAME.equals(projection[c]) ? sEntries[i] : null;
				}
				cursor.addRow(row);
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
}
