/*
 * Checks what happens when the same account connects again. setUp logs in a new user, opens Home
 * and a second activity, and then calls RongIMClient.connect with that user's token from
 * StubServer. This makes the app show a dialog with the kicked-offline hint. setUp waits for the
 * dialog, checks its text, and confirms that the second activity is finishing while Home stays
 * open. Each test then presses one button: ok leads to the login screen with the session cleared,
 * and cancel finishes Home without starting anything.
 */
package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.galrovia.mianmian.activity.ActivityAbout;
import com.galrovia.mianmian.activity.ActivityHome;
import com.galrovia.mianmian.activity.ActivityLogin;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.session.Session;

import io.rong.imlib.RongIMClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** The same account connecting elsewhere kicks the app offline: dialog 1036 on Home. */
@RunWith(RobolectricTestRunner.class)
public class KickedTest {

	// the test methods share the server stand-in and the app's singletons: new users each time
	private static int sRun;
	/**
	 * Stays open to host the dialog.
	 */
	private ActivityHome mHome;
	/**
	 * Any screen other than Home, used to show that the kick closes it.
	 */
	private ActivityAbout mOther;
	private Dialog mDialog;

	@Before
	public void setUp() {
		// Gives every test its own phone number, for example "13500000001" on the first run and
		// "13500000002" on the second.
		sRun++;
		UserBean me = TestSupport.login("1350000000" + sRun);
		mHome = Robolectric.buildActivity(ActivityHome.class).setup().get();
		mOther = Robolectric.buildActivity(ActivityAbout.class).setup().get();
		// Runs the two activities' start-up work before the second connect arrives.
		shadowOf(Looper.getMainLooper()).idle();

		// the same user logs in on another device
		RongIMClient.connect(StubServer.get().rongTokenOf(me.getUser_id()), new RongIMClient.ConnectCallback() {
			@Override
			public void onSuccess(String userId) {
			}

			@Override
			public void onError(ErrorCode errorCode) {
			}
		});
		// The latest dialog may be null or not yet shown while the connect is handled, so this
		// polls until one is showing.
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		mDialog = ShadowDialog.getLatestDialog();
		assertEquals(mHome.getString(R.string.kicked_offline_hint),
				((TextView) mDialog.findViewById(R.id.txt_view_dialog_root_content)).getText().toString());
		// The kick finishes other screens and keeps Home.
		assertTrue(mOther.isFinishing());
		assertFalse(mHome.isFinishing());
	}

	@Test
	public void reLoginOpensTheLoginScreen() {
		mDialog.findViewById(R.id.txt_view_dialog_root_ok).performClick();
		TestSupport.follow(mHome, ActivityLogin.class);
		assertTrue(mHome.isFinishing());
		// The ok path also logs the session out.
		assertFalse(Session.isLogined());
	}

	@Test
	public void exitClosesTheApp() {
		mDialog.findViewById(R.id.txt_view_dialog_root_cancel).performClick();
		TestSupport.idleUntil(() -> mHome.isFinishing());
		// A null next intent means cancel launched no screen, not even login.
		assertNull(shadowOf(mHome).getNextStartedActivity());
	}
}
