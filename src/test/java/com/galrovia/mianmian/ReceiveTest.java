/*
 * Each test logs in a fresh user, connects a second IM user through TestSupport.imUser and has
 * that user send private text messages whose extra names its phone and a conversation id. The test
 * then runs the main looper through TestSupport.idleUntil until the app's reaction appears: a chat
 * row, the home badge, a notification, or the conversation's stored content. setUp switches the
 * app's top task to this app's and captures every MediaPlayer shadow, so sounds can be checked.
 * The last test pauses AsyncTask work so the database writes of two conversation changes run
 * together afterwards.
 */
package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovia.mianmian.activity.ActivityChatFromConversationList;
import com.galrovia.mianmian.activity.ActivityChatFromFriendList;
import com.galrovia.mianmian.activity.ActivityHome;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.database.ConversationDBHelper;
import com.galrovia.mianmian.util.rongyun.RongYunController;
import com.galrovia.mianmian.view.conversation.ConversationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import io.rong.imlib.RongIMClient;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

/** Messages from another user: live in the open chat, in the list with sound and vibration, or as a notification. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

	/**
	 * Incremented by each setUp, so each test gets its own phones and conversation id; on the
	 * third run they are 13800005003, 13800006003 and c3.
	 */
	private static int sRun;

	private String mMeId;
	private String mTaPhone;
	private String mTaId;
	/**
	 * The other user's connected client; taSends sends through it.
	 */
	private RongIMClient mTa;
	private String mConversationId;
	private ConversationManager mManager;
	/**
	 * One shadow per MediaPlayer the app creates during this test, added by the listener set in
	 * setUp.
	 */
	private final List<ShadowMediaPlayer> mSounds = new ArrayList<>();

	@Before
	public void setUp() {
		sRun++;
		// Login must come first: imUser waits for the logged-in app to broadcast that its
		// conversation list is loaded before it connects the other user.
		mMeId = TestSupport.login("1380000500" + sRun).getUser_id();
		mTaPhone = "1380000600" + sRun;
		TestSupport.ImUser ta = TestSupport.imUser(mTaPhone);
		mTaId = ta.id;
		mTa = ta.client;
		mManager = RongYunController.getInstance().getConversationManager();
		mConversationId = "c" + sRun;
		TestSupport.foreground(true);
		// Every media source reports a 300 ms duration with no preparation delay, so a sound the
		// app starts can be played at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mSounds.add(shadow));
	}

	private void taSends(String text) {
		taSends(mConversationId, text);
	}

	/**
	 * Sends from the other user to the logged-in user, with the same extra JSON a named chat
	 * writes; there is no send callback.
	 */
	private void taSends(String conversationId, String text) {
		TextMessage message = TextMessage.obtain(text);
		message.setExtra(TestSupport.extra(mTaPhone, conversationId));
		mTa.sendMessage(RongIMClient.ConversationType.PRIVATE, mMeId, message, null);
	}

	/**
	 * Number of message rows: the adapter's count without the list's header and footer views.
	 */
	private static int messageCount(Activity chat) {
		ListView list = chat.findViewById(R.id.listview_view_contact_list);
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private boolean vibrating() {
		return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	@Test
	public void messageShowsLiveInTheOpenChat() {
		FriendBean ta = new FriendBean();
		ta.setName("小王");
		ta.setUserId(mTaId);
		ta.setPhoneNumber(mTaPhone);
		// Opens the chat as the friend list does, neither anonymous nor as an acquaintance.
		ActivityChatFromFriendList chat = TestSupport.openChat(ta, false, false);
		taSends("在吗");
		TestSupport.idleUntil(() -> messageCount(chat) == 1);
		ListView list = chat.findViewById(R.id.listview_view_contact_list);
		// Position getHeaderViewsCount() is the first message row.
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("在吗", ((TextView) row.findViewById(R.id.txt_item_chat_content)).getText().toString());
	}

	@Test
	public void inTheForegroundTheListAndBadgeUpdateWithSoundAndVibration() {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		TextView badge = home.findViewById(R.id.txt_activity_msg_contact_list_msg_new_count);
		taSends("在吗");
		// The badge must both read "1" and be visible.
		TestSupport.idleUntil(() -> "1".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
		assertEquals(1, mManager.getConversation(mConversationId).getUnread_cont());
		// Exactly one player was created, for the refresh sound, and it is playing.
		assertEquals(1, mSounds.size());
		assertEquals(R.raw.refresh, mSounds.get(0).getSourceResId());
		assertTrue(mSounds.get(0).isReallyPlaying());
		assertTrue(vibrating());
	}

	@Test
	public void inTheBackgroundANotificationOpensTheConversation() {
		Robolectric.buildActivity(ActivityHome.class).setup().get();
		// The home screen exists, but the app's task is no longer on top, so the message must
		// become a notification.
		TestSupport.foreground(false);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		taSends("在吗");
		TestSupport.idleUntil(() -> shadowOf(notifications).size() == 1);
		assertEquals(1, mManager.getConversation(mConversationId).getUnread_cont());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(mTaPhone, notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("在吗", notification.extras.getString(Notification.EXTRA_TEXT));

		// The notification's pending intent records its intent; building the chat activity from it
		// stands in for the tap.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ActivityChatFromConversationList.class.getName(), tap.getComponent().getClassName());
		TestSupport.foreground(true);
		ActivityChatFromConversationList chat = Robolectric.buildActivity(ActivityChatFromConversationList.class, tap)
				.setup().get();
		TestSupport.idleUntil(() -> messageCount(chat) == 1);
		assertEquals(mTaPhone, ((TextView) chat.findViewById(R.id.txt_title_bar_title)).getText().toString());
		// Opening the conversation also removes its notification.
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void twoConversationsChangedInQuickSuccessionAreBothSaved() {
		// A second conversation from the same sender, for example c4b next to c4.
		String otherId = mConversationId + "b";
		taSends("在吗");
		taSends(otherId, "你好");
		// The second conversation must be known to the manager before the writes are paused.
		TestSupport.idleUntil(() -> mManager.getConversation(otherId) != null);
		// the background writes wait until both conversations have changed
		PausedExecutorService writes = new PausedExecutorService();
		// While this executor is paused, AsyncTask work only queues, so both in-memory updates
		// happen before any write runs.
		ShadowPausedAsyncTask.overrideExecutor(writes);
		taSends("还在吗");
		taSends(otherId, "还好吗");
		TestSupport.idleUntil(() -> "还好吗".equals(mManager.getConversation(otherId).getLast_content()));
		// Restores the default executor, so work started from here on is no longer held.
		ShadowPausedAsyncTask.overrideExecutor(null);
		writes.runAll();
		// Read back from the database: each conversation must keep its own latest text.
		assertEquals("还在吗", ConversationDBHelper.getInstance().getConversationById(mConversationId).getLast_content());
		assertEquals("还好吗", ConversationDBHelper.getInstance().getConversationById(otherId).getLast_content());
	}
}
