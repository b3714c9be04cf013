/*
 * Checks the three message reminder switches. The test logs in, creates a friend's IM client
 * through TestSupport, and walks Home → settings → reminder settings. There one click on each of
 * the first three rows flips the switches. receive() has the friend send a text into conversation
 * c1 and waits until RongYunController counts that many messages, so the counters are read after
 * the app has handled the arrival. Sounds are counted through ShadowMediaPlayer's create listener,
 * and vibration and notifications through the system service shadows. With the switches flipped,
 * neither a foreground nor a background arrival gives any reminder; flipping them back gives a
 * notification, a vibration and a sound.
 */
package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.widget.ListView;

import com.galrovia.mianmian.activity.ActivityHome;
import com.galrovia.mianmian.activity.ActivitySetting;
import com.galrovia.mianmian.activity.ActivitySettingMsgRemind;
import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.util.rongyun.RongYunController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import io.rong.imlib.RongIMClient;
import io.rong.message.TextMessage;

/** The three reminder switches decide what an arriving message does (RongYunController). */
@RunWith(RobolectricTestRunner.class)
public class MsgRemindTest {
	private UserBean mMe;
	/**
	 * The friend's own RongIMClient, which sends the messages.
	 */
	private RongIMClient mFriend;
	/**
	 * Number of texts sent so far. It keeps every text distinct and is the total that receive()
	 * waits for.
	 */
	private int mSent;
	/**
	 * Incremented once for each MediaPlayer the app creates; any creation counts as a sound.
	 */
	private final int[] mSounds = new int[1];

	/** The friend's client sends a text; waits until the app has taken it in. */
	private void receive() {
		mSent++;
		TextMessage text = TextMessage.obtain("在吗" + mSent);
		// The extra names conversation c1, which is what receive() then polls, and marks the
		// message as not anonymous.
		text.setExtra("{\"conversation_id\":\"c1\",\"is_anonymous\":false,\"mianmianTelephone\":\"13900000001\"}");
		mFriend.sendMessage(RongIMClient.ConversationType.PRIVATE, mMe.getUser_id(), text, null);
		// On the third call, for example, this waits until c1's total_count reaches 3.
		TestSupport.idleUntil(() -> {
			ConversationBean c = RongYunController.getInstance().getConversationManager().getConversation("c1");
			return c != null && c.getTotal_count() == mSent;
		});
	}

	private int notifications() {
		return shadowOf((NotificationManager) MianApp.getApp().getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	private long vibrated() {
		return shadowOf((Vibrator) MianApp.getApp().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	@Test
	public void arrivingMessageObeysTheSwitches() {
		mMe = TestSupport.login("13800000001");
		mFriend = TestSupport.imUser("13900000001").client;
		// The listener is set before any message arrives, so every player created later is
		// counted.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mSounds[0]++);

		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		home.findViewById(R.id.but_title_bar_right_avatar).performClick();
		home.findViewById(R.id.txt_activity_msg_contact_list_setting).performClick();
		ActivitySetting setting = TestSupport.follow(home, ActivitySetting.class);
		TestSupport.clickRow((ListView) setting.findViewById(R.id.listview_view_contact_list), 0);
		ActivitySettingMsgRemind remind = TestSupport.follow(setting, ActivitySettingMsgRemind.class);
		ListView switches = remind.findViewById(R.id.listview_view_contact_list);
		// One click per row flips each of the three switches.
		for (int i = 0; i < 3; i++) {
			TestSupport.clickRow(switches, i);
		}

		TestSupport.foreground(true);
		receive();
		// Joining both values into one string makes a failure show the sound count and the
		// vibration together.
		assertEquals("no sound, no vibration", "0 0", mSounds[0] + " " + vibrated());
		TestSupport.foreground(false);
		receive();
		// The background arrival is the case where a notification could be posted, so this checks
		// that none was.
		assertEquals("no notification either", "0 0 0", notifications() + " " + mSounds[0] + " " + vibrated());

		// A second click on each row flips the switches back.
		for (int i = 0; i < 3; i++) {
			TestSupport.clickRow(switches, i);
		}
		receive();
		assertEquals(1, notifications());
		// The vibrator shadow reports the length of the vibration, which is 100 ms here.
		assertEquals(100, vibrated());
		assertTrue(mSounds[0] > 0);
	}
}
