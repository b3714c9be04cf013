/*
 * Drives the home screen under Robolectric through its two-page pager, its tab buttons, the avatar
 * menu and back handling. A user is logged in through TestSupport before each test. After every
 * step the helpers read back the pager index, which tab views are selected, the title text and the
 * header background colour. click() drains the main looper so posted work runs before the next
 * assert. The contacts page shows the import dialog whenever it is reached with no friends stored,
 * so the test declines that dialog after each switch to page 1.
 */
package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galrovia.mianmian.activity.ActivityAddFriend;
import com.galrovia.mianmian.activity.ActivityChooseAnonymousChat;
import com.galrovia.mianmian.activity.ActivityHome;
import com.galrovia.mianmian.activity.ActivitySetting;
import com.galrovia.mianmian.activity.ActivityUserInfoMy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Built fresh by setUp for each test; every helper reads views from it.
	 */
	private ActivityHome mHome;

	@Before
	public void setUp() {
		// Logs in first, so Home is created with the session user already set.
		TestSupport.login("13800000001");
		mHome = Robolectric.buildActivity(ActivityHome.class).setup().get();
	}

	@Test
	public void tabsSwipeMenuTitleButtonAndBack() {
		ViewPager pager = mHome.findViewById(R.id.pager_activity_msg_contact_list);
		// Page 0 is messages and page 1 is contacts, as the assertPage calls below expect.
		assertEquals(2, pager.getAdapter().getCount());
		assertPage(0, R.string.msg, R.color.title_color_msg);

		// A swipe to the contacts: the title colour blends on the way; with no friends stored,
		// dialog 1027 asks to import. Declined here.
		pager.beginFakeDrag();
		// A drag of half the width leaves the pager between pages, which is when the header colour
		// should be a mix of both page colours rather than either one.
		pager.fakeDragBy(-pager.getWidth() / 2f);
		int blended = titleColor();
		assertNotEquals(color(R.color.login_normal), blended);
		assertNotEquals(color(R.color.title_color_msg), blended);
		// This brings the drag to three quarters of the width before release. idle(100) lets the
		// settling scroll run so the pager lands on page 1.
		pager.fakeDragBy(-pager.getWidth() / 4f);
		pager.endFakeDrag();
		idle(100);
		assertPage(1, R.string.contact_list, R.color.login_normal);
		declineImport();

		// The tabs switch back and forth.
		click(R.id.but_activity_msg_contact_list_msg);
		assertPage(0, R.string.msg, R.color.title_color_msg);
		click(R.id.but_activity_msg_contact_list_contact);
		assertPage(1, R.string.contact_list, R.color.login_normal);
		declineImport();
		// Returns to the messages page so the menu checks start from page 0.
		click(R.id.but_activity_msg_contact_list_msg);

		// The avatar opens the menu; back closes it first and leaves Home open.
		click(R.id.but_title_bar_right_avatar);
		View menu = mHome.findViewById(R.id.container_activity_msg_contact_list_menu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// The 500 ms waits let the menu's timed work finish before back is pressed and before the
		// visibility is read.
		idle(500);
		mHome.onBackPressed();
		idle(500);
		assertEquals(View.GONE, menu.getVisibility());
		assertFalse(mHome.isFinishing());

		// Each item is reached by reopening the menu, because following an item leaves the menu
		// GONE, as the next assert checks.
		openMenuItem(R.id.txt_activity_msg_contact_list_chat_anonymous, ActivityChooseAnonymousChat.class);
		openMenuItem(R.id.txt_activity_msg_contact_list_my_profile, ActivityUserInfoMy.class);
		openMenuItem(R.id.txt_activity_msg_contact_list_setting, ActivitySetting.class);
		assertEquals(View.GONE, menu.getVisibility());

		click(R.id.but_title_bar_right);
		TestSupport.follow(mHome, ActivityAddFriend.class);

		// With nothing open, back sends the task to the background without finishing Home.
		mHome.onBackPressed();
		assertFalse(mHome.isFinishing());
	}

	/**
	 * Looks dialog 1027 up by id through the activity shadow. The call fails if the prompt is not
	 * showing, so each call also proves it appeared, and then that cancel hides it.
	 */
	private void declineImport() {
		Dialog ask = shadowOf(mHome).getDialogById(1027);
		assertTrue(ask.isShowing());
		ask.findViewById(R.id.txt_view_dialog_root_cancel).performClick();
		assertFalse(ask.isShowing());
	}

	/**
	 * Waits first so the menu closed by the previous item has settled, then reopens the avatar
	 * menu, taps the item and checks that the expected activity was started.
	 */
	private void openMenuItem(int item, Class<? extends Activity> expected) {
		idle(500);
		click(R.id.but_title_bar_right_avatar);
		click(item);
		TestSupport.follow(mHome, expected);
	}

	/**
	 * Only the active tab's image and text are selected. For example, index 1 expects msg image
	 * false, msg text false, contact image true and contact text true.
	 */
	private void assertPage(int index, int title, int colorRes) {
		ViewPager pager = mHome.findViewById(R.id.pager_activity_msg_contact_list);
		assertEquals(index, pager.getCurrentItem());
		assertEquals(index == 0, mHome.findViewById(R.id.img_activity_msg_contact_list_msg).isSelected());
		assertEquals(index == 0, mHome.findViewById(R.id.txt_activity_msg_contact_list_msg).isSelected());
		assertEquals(index == 1, mHome.findViewById(R.id.img_activity_msg_contact_list_contact).isSelected());
		assertEquals(index == 1, mHome.findViewById(R.id.txt_activity_msg_contact_list_contact).isSelected());
		assertEquals(mHome.getString(title), ((TextView) mHome.findViewById(R.id.txt_title_bar_title)).getText().toString());
		assertEquals(color(colorRes), titleColor());
	}

	/**
	 * The cast assumes the header background is a plain ColorDrawable; any other drawable throws
	 * ClassCastException.
	 */
	private int titleColor() {
		return ((ColorDrawable) mHome.findViewById(R.id.header).getBackground()).getColor();
	}

	private int color(int res) {
		return mHome.getResources().getColor(res);
	}

	/**
	 * performClick returns true only when a click listener handled the click, so an unwired button
	 * fails here.
	 */
	private void click(int id) {
		assertTrue(mHome.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Advances the paused main looper's clock by ms and runs every delayed task that falls due in
	 * that window.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
