package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovia.mianmian.activity.ActivityAbout;
import com.galrovia.mianmian.activity.ActivityBlacklist;
import com.galrovia.mianmian.activity.ActivityChangePassword;
import com.galrovia.mianmian.activity.ActivityFeedback;
import com.galrovia.mianmian.activity.ActivityHideFriends;
import com.galrovia.mianmian.activity.ActivityHome;
import com.galrovia.mianmian.activity.ActivitySetting;
import com.galrovia.mianmian.activity.ActivitySettingMsgRemind;
import com.galrovia.mianmian.config.Setting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/** The app's singletons (its database) outlive a test: each test is another user. */
	private static int sRun;
	/**
	 * The settings screen built in setUp; open taps its rows.
	 */
	private ActivitySetting mSetting;

	@Before
	public void setUp() {
		sRun++;
		TestSupport.login("1380000000" + sRun);
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		// Taps the avatar and then the setting entry, as a user does; follow waits for the screen
		// that starts and builds it.
		home.findViewById(R.id.but_title_bar_right_avatar).performClick();
		home.findViewById(R.id.txt_activity_msg_contact_list_setting).performClick();
		mSetting = TestSupport.follow(home, ActivitySetting.class);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search for a shown TextView with exactly this text; any other non-group view
	 * yields false.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView) {
			return view.isShown() && text.equals(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Every screen here lists its rows under the same list id.
	 */
	private static ListView rows(android.app.Activity a) {
		return a.findViewById(R.id.listview_view_contact_list);
	}

	/** Taps the row and returns the screen it asked for. */
	private Intent open(int row) {
		TestSupport.clickRow(rows(mSetting), row);
		// Each call takes the recorded intent, so it returns the screen started by this tap, or
		// null if none started.
		return shadowOf(mSetting).getNextStartedActivity();
	}

	@Test
	public void settingsListsItsRowsAndOpensEachScreen() {
		ListView list = rows(mSetting);
		int[] names = { R.string.msg_remind_setting, R.string.password_setting, R.string.blacklist_management,
				R.string.hide_friends_management, R.string.about_mianmian, R.string.feedback, R.string.check_update };
		// The wrapped adapter counts only the rows themselves, without header or footer views.
		assertEquals(names.length, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			// Child index i plus the header count, read from the top of the list as laid out.
			TextView name = list.getChildAt(i + list.getHeaderViewsCount()).findViewById(R.id.txt_item_setting_name);
			assertEquals(mSetting.getString(names[i]), name.getText().toString());
		}
		// Rows 0 to 5 each open one screen; the last named row, check_update, is not tapped here.
		Class<?>[] screens = { ActivitySettingMsgRemind.class, ActivityChangePassword.class, ActivityBlacklist.class,
				ActivityHideFriends.class, ActivityAbout.class, ActivityFeedback.class };
		for (int i = 0; i < screens.length; i++) {
			assertEquals(screens[i].getName(), open(i).getComponent().getClassName());
		}
	}

	@Test
	public void remindSwitchesAreStoredForTheUser() {
		ActivitySettingMsgRemind remind = Robolectric.buildActivity(ActivitySettingMsgRemind.class, open(0)).setup().get();
		ListView list = rows(remind);
		// A fresh user starts with push, vibration and sound all on.
		assertTrue(Setting.isNewMsgPushEnabled() && Setting.isVibrateEnabled() && Setting.isSoundEnabled());
		// A tap on each of the three rows switches that setting off.
		for (int i = 0; i < 3; i++) {
			TestSupport.clickRow(list, i);
		}
		assertFalse(Setting.isNewMsgPushEnabled() || Setting.isVibrateEnabled() || Setting.isSoundEnabled());
		// Row 1 is vibration, so this tap turns only vibration back on.
		TestSupport.clickRow(list, 1);
		assertTrue(Setting.isVibrateEnabled());
		// A new screen shows what is stored.
		ActivitySettingMsgRemind again = Robolectric.buildActivity(ActivitySettingMsgRemind.class, open(0)).setup().get();
		ListView listAgain = rows(again);
		String shown = "";
		// One character per row, "1" when its arrow is selected; "010" means only vibration is on.
		for (int i = 0; i < 3; i++) {
			shown += listAgain.getChildAt(i + listAgain.getHeaderViewsCount()).findViewById(R.id.img_item_setting_arrow)
					.isSelected() ? "1" : "0";
		}
		assertEquals("010", shown);

		// Another user keeps the defaults.
		TestSupport.login("1390000000" + sRun);
		assertTrue(Setting.isNewMsgPushEnabled() && Setting.isSoundEnabled());
	}

	@Test
	public void aboutShowsItsText() {
		// Row 4 opens the about screen.
		ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, open(4)).setup().get();
		assertEquals(about.getString(R.string.about_mianmian), text(about, R.id.txt_title_bar_title));
		for (int text : new int[] { R.string.about_mianmian_content_1, R.string.about_mianmian_content_2,
				R.string.about_mianmian_content_3, R.string.about_mianmian_content_4 }) {
			// Searches the whole window, so each text only has to be shown somewhere on it.
			assertTrue(shows(about.getWindow().getDecorView(), about.getString(text)));
		}
	}

	@Test
	public void feedbackIsSentThenTheScreenCloses() {
		ActivityFeedback feedback = Robolectric.buildActivity(ActivityFeedback.class, open(5)).setup().get();
		assertEquals(feedback.getString(R.string.feedback), text(feedback, R.id.txt_title_bar_title));
		assertEquals(feedback.getString(R.string.feedback_hint), text(feedback, R.id.txt_activity_profile_item_edit_hint));
		// The counter starts at the full limit of 500.
		assertEquals("500", text(feedback, R.id.txt_activity_profile_item_edit_limit_count));

		// Sending with nothing typed shows the no_input toast and keeps the screen open.
		feedback.findViewById(R.id.txt_title_bar_right).performClick();
		assertEquals(feedback.getString(R.string.no_input), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());

		((EditText) feedback.findViewById(R.id.edit_activity_profile_item_edit)).setText("希望能发语音");
		feedback.findViewById(R.id.txt_title_bar_right).performClick();
		TestSupport.idleUntil(feedback::isFinishing);
		assertEquals("反馈成功，谢谢你的意见", ShadowToast.getTextOfLatestToast());
	}
}
