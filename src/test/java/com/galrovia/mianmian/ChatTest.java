/*
 * Covers a chat with a registered contact under Robolectric. The other side is a second IM client
 * that sends messages into the chat and records what the chat sends. setUp gives each test fresh
 * phone numbers, and most tests enter through openChatAfterTaWrote, which waits for the other
 * side's greeting to be shown. The cases are a text sent from a profile; a face from the panel; a
 * camera picture sent and a received one opened full size; gallery documents that have no file and
 * must not be sent; and a held voice clip sent, a second one cancelled over the overlay, and a
 * received clip played. The helpers count message rows, bring the newest row on screen, synthesize
 * touches and read the recorder's output path by reflection. DocumentProvider answers document
 * queries with a name but no file path.
 */
package com.galrovia.mianmian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovia.mianmian.activity.ActivityChatFromConversationList;
import com.galrovia.mianmian.activity.ActivityChatFromFriendList;
import com.galrovia.mianmian.activity.ActivityShowImage;
import com.galrovia.mianmian.activity.ActivityUserInfoTa;
import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.database.ConversationDBHelper;
import com.galrovia.mianmian.util.RecorderUtil;
import com.galrovia.mianmian.util.rongyun.RongYunController;
import com.galrovia.mianmian.view.conversation.ConversationManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import io.rong.imlib.RongIMClient;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A chat with a contact: text, faces, pictures and voice, sent and shown. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Per-test run counter. Each run appends it to the phone numbers and the conversation id so
	 * that runs do not collide.
	 */
	private static int sRun;

	private String mMePhone;
	private String mMeId;
	private String mTaPhone;
	private String mTaId;
	private RongIMClient mTa;
	private List<RongIMClient.Message> mTaReceived;
	private ConversationManager mManager;

	@Before
	public void setUp() {
		sRun++;
		// For example, run 1 uses 13800003001 for this side, 13800004001 for the other and
		// conversation c1.
		mMePhone = "1380000300" + sRun;
		mMeId = TestSupport.login(mMePhone).getUser_id();
		mTaPhone = "1380000400" + sRun;
		TestSupport.ImUser ta = TestSupport.imUser(mTaPhone);
		mTaId = ta.id;
		mTa = ta.client;
		mTaReceived = ta.received;
		// The conversation manager is the app's shared one, reached through the IM controller.
		mManager = RongYunController.getInstance().getConversationManager();
		TestSupport.foreground(true);
	}

	@Test
	public void textToAContactIsStoredShownListedAndReceived() throws Exception {
		FriendBean ta = new FriendBean();
		ta.setName("小王");
		ta.setUserId(mTaId);
		ta.setPhoneNumber(mTaPhone);
		Bundle bundle = new Bundle();
		bundle.putParcelable("friend_bean", ta);
		// Opens the profile directly, with the friend in a "bundle" extra under friend_bean.
		ActivityUserInfoTa profile = Robolectric.buildActivity(ActivityUserInfoTa.class,
				new Intent().putExtra("bundle", bundle)).setup().get();
		// The profile's bottom-right button starts the chat.
		profile.findViewById(R.id.but_acitivty_user_info_bottom_right).performClick();
		ActivityChatFromFriendList chat = TestSupport.follow(profile, ActivityChatFromFriendList.class);
		assertEquals("小王", title(chat));

		((EditText) chat.findViewById(R.id.edit_activity_chat_content)).setText("你好");
		chat.findViewById(R.id.txt_activity_chat_send).performClick();
		TestSupport.idleUntil(() -> mTaReceived.size() == 1);
		TextMessage received = (TextMessage) mTaReceived.get(0).getContent();
		assertEquals("你好", received.getContent());
		// The text's extra is JSON carrying is_anonymous 0, the sender's phone and the
		// conversation id the app created. That id is then used to look the conversation up.
		JSONObject extra = new JSONObject(received.getExtra());
		assertEquals(0, extra.getInt("is_anonymous"));
		assertEquals(mMePhone, extra.getString("mianmianTelephone"));
		String conversationId = extra.getString("conversation_id");

		TestSupport.idleUntil(() -> mManager.getConversation(conversationId) != null);
		View row = lastRow(chat);
		assertEquals("你好", ((TextView) row.findViewById(R.id.txt_item_chat_content)).getText().toString());
		// The sending progress bar is gone once the send completes.
		assertEquals(View.GONE, row.findViewById(R.id.progressbar_item_chat_sending).getVisibility());
		// The conversation is stored under the friend's name, keeps the last text and appears in
		// the current list.
		ConversationBean stored = ConversationDBHelper.getInstance().getConversationById(conversationId);
		assertEquals("小王", stored.getConversation_title());
		assertEquals("你好", mManager.getConversation(conversationId).getLast_content());
		assertTrue(mManager.getCurrentConversationList().contains(mManager.getConversation(conversationId)));
	}

	/** In a chat with more rows than the screen holds, the list scrolls to the face and it animates. */
	@Test
	public void faceFromThePanelIsSentAndShownAnimated() throws Exception {
		ActivityChatFromConversationList chat = openChatAfterTaWrote();
		// Twelve more texts make 13 rows, so the face is sent into a list that must scroll.
		for (int i = 0; i < 12; i++) {
			TextMessage text = TextMessage.obtain("第" + i + "条");
			text.setExtra(TestSupport.extra(mTaPhone, "c" + sRun));
			mTa.sendMessage(RongIMClient.ConversationType.PRIVATE, mMeId, text, null);
		}
		TestSupport.idleUntil(() -> messageCount(chat) == 13);
		chat.findViewById(R.id.but_activity_chat_face).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.container_activity_chat_face).getVisibility());
		ViewPager pager = chat.findViewById(R.id.pager_activity_chat_face);
		// The face panel has 4 pages, and the first holds 8 faces.
		assertEquals(4, pager.getAdapter().getCount());
		// Idling lets the pager lay out its first page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		GridLayout firstPage = (GridLayout) pager.getChildAt(0);
		assertEquals(8, firstPage.getChildCount());
		// The face at index 3 of the first page is sent with the body [表情] and
		// section0_emotion3.gif as the extra's text.
		firstPage.getChildAt(3).performClick();

		TestSupport.idleUntil(() -> mTaReceived.size() == 1);
		TextMessage received = (TextMessage) mTaReceived.get(0).getContent();
		assertEquals("[表情]", received.getContent());
		assertEquals("section0_emotion3.gif", new JSONObject(received.getExtra()).getString("text"));

		// Gives the list time to scroll to the new row and start its animation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		ImageView face = lastRow(chat).findViewById(R.id.img_item_chat_content_face);
		assertEquals(View.VISIBLE, face.getVisibility());
		AnimationDrawable animation = (AnimationDrawable) face.getDrawable();
		assertEquals(2, animation.getNumberOfFrames());
		assertTrue(animation.isRunning());
	}

	@Test
	public void cameraPictureIsSentAndAReceivedOneOpensFullSize() throws Exception {
		ActivityChatFromConversationList chat = openChatAfterTaWrote();
		chat.findViewById(R.id.but_activity_chat_more).performClick();
		chat.findViewById(R.id.but_activity_chat_picture_camera).performClick();
		// The camera intent names an output URI. The test writes the photo bytes there itself and
		// returns RESULT_OK with no data, so the chat must read the picture from the path it
		// chose.
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] photo = "照片".getBytes("UTF-8");
		Files.write(new File(output.getPath()).toPath(), photo);
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

		TestSupport.idleUntil(() -> mTaReceived.size() == 1);
		ImageMessage sent = (ImageMessage) mTaReceived.get(0).getContent();
		// The sent message's remote URI must serve exactly the bytes that were written.
		try (InputStream in = new URL(sent.getRemoteUri().toString()).openStream()) {
			assertArrayEquals(photo, in.readAllBytes());
		}
		assertEquals(View.VISIBLE, lastRow(chat).findViewById(R.id.img_item_chat_content).getVisibility());

		File picture = File.createTempFile("picture", ".jpg");
		Files.write(picture.toPath(), photo);
		// The other side sends a file URI as both the local and the remote address, making three
		// rows: greeting, sent photo, received photo.
		ImageMessage image = ImageMessage.obtain(Uri.fromFile(picture), Uri.fromFile(picture));
		image.setExtra(TestSupport.extra(mTaPhone, "c" + sRun));
		mTa.sendMessage(RongIMClient.ConversationType.PRIVATE, mMeId, image, null);
		TestSupport.idleUntil(() -> messageCount(chat) == 3);
		lastRow(chat).findViewById(R.id.img_item_chat_content).performClick();
		ActivityShowImage big = TestSupport.follow(chat, ActivityShowImage.class);
		// The full-size viewer gets the remote URI as image_url, and a tap on the photo closes it.
		assertEquals(image.getRemoteUri().toString(), big.getIntent().getStringExtra("image_url"));
		big.findViewById(R.id.photoview_activity_show_image).performClick();
		assertTrue(big.isFinishing());
	}

	/**
	 * A document picker's pictures: one its provider names without a file path, one it no longer
	 * has (no cursor at all). The chat says each failed and sends nothing.
	 */
	@Test
	public void galleryPictureWithoutAFileIsNotSent() throws Exception {
		// Registers DocumentProvider under the media documents authority, so that the picked URIs
		// are answered by it.
		Robolectric.setupContentProvider(DocumentProvider.class, "com.android.providers.media.documents");
		ActivityChatFromConversationList chat = openChatAfterTaWrote();
		chat.findViewById(R.id.but_activity_chat_more).performClick();
		// The gone id makes the provider return no cursor; the other id returns a cursor with a
		// name but no path.
		for (String id : new String[] { "gone", "image%3A1" }) {
			// The picture panel is still open on each round, so a failed pick leaves it in place.
			assertEquals(View.VISIBLE, chat.findViewById(R.id.container_activity_chat_picture).getVisibility());
			chat.findViewById(R.id.but_activity_chat_picture_local).performClick();
			Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
			// The toast is cleared on each round, so each round's failure is checked on its own
			// toast.
			ShadowToast.reset();
			shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent()
					.setData(Uri.parse("content://com.android.providers.media.documents/document/" + id)));
			assertEquals(chat.getString(R.string.image_msg_send_failed), ShadowToast.getTextOfLatestToast());
		}
		// Half a second later, only the greeting is listed and nothing has been received.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, messageCount(chat));
		assertTrue(mTaReceived.isEmpty());
	}

	@Test
	public void heldVoiceIsSentReleasingOverTheOverlayCancelsAndAClipPlays() throws Exception {
		ActivityChatFromConversationList chat = openChatAfterTaWrote();
		chat.findViewById(R.id.but_activity_chat_audio).performClick();
		View talk = chat.findViewById(R.id.txt_activity_chat_audio);
		View overlay = chat.findViewById(R.id.container_activity_chat_audio);
		assertEquals(View.VISIBLE, talk.getVisibility());

		// Pressing the talk button shows the overlay.
		touch(talk, MotionEvent.ACTION_DOWN, 0, 0);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// Robolectric's recorder writes nothing: the clip's bytes are handed in; RecorderUtil times
		// the clip by the wall clock
		Files.write(new File(recorderOutput()).toPath(), new byte[] { 1, 2, 3 });
		// More than a second passes between press and release, so the clip lasts at least 1
		// second.
		Thread.sleep(1100);
		touch(talk, MotionEvent.ACTION_UP, 0, 0);
		TestSupport.idleUntil(() -> mTaReceived.size() == 1);
		VoiceMessage voice = (VoiceMessage) mTaReceived.get(0).getContent();
		assertTrue(voice.getDuration() >= 1);
		assertEquals(View.GONE, overlay.getVisibility());
		// The length label is the duration followed by two apostrophes. A 1-second clip reads 1''.
		assertEquals(voice.getDuration() + "''", ((TextView) lastRow(chat).findViewById(R.id.txt_item_chat_audio_length)).getText().toString());

		touch(talk, MotionEvent.ACTION_DOWN, 0, 0);
		// Idling lets the overlay lay out before its on-screen rectangle is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Rect rect = new Rect();
		overlay.getGlobalVisibleRect(rect);
		// Moving onto the overlay's centre switches the button to the release-to-cancel text, and
		// releasing there hides the overlay without a second send.
		touch(talk, MotionEvent.ACTION_MOVE, rect.centerX(), rect.centerY());
		assertEquals(chat.getString(R.string.chat_audio_release_cancel), ((TextView) talk).getText().toString());
		touch(talk, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY());
		assertEquals(View.GONE, overlay.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, mTaReceived.size());
		int count = messageCount(chat);

		// The other side sends back a 2-second clip that reuses the sent clip's URI.
		VoiceMessage clip = VoiceMessage.obtain(voice.getUri(), 2);
		clip.setExtra(TestSupport.extra(mTaPhone, "c" + sRun));
		mTa.sendMessage(RongIMClient.ConversationType.PRIVATE, mMeId, clip, null);
		TestSupport.idleUntil(() -> messageCount(chat) == count + 1);
		// Registers a 2000 ms clip for that URI so the shadow media player can play it. The create
		// listener collects every player that is made.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), voice.getUri()),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		View row = lastRow(chat);
		// An unplayed received clip shows the new indicator. Tapping the clip hides the indicator
		// and starts exactly one player.
		assertEquals(View.VISIBLE, row.findViewById(R.id.img_item_chat_audio_new_indicator).getVisibility());
		row.findViewById(R.id.container_item_chat_audio).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.GONE, lastRow(chat).findViewById(R.id.img_item_chat_audio_new_indicator).getVisibility());
		assertEquals(1, players.size());
		assertTrue(players.get(0).isReallyPlaying());

		// Played stays played when the chat is opened again.
		chat.finish();
		ActivityChatFromConversationList again = TestSupport.openChat(mManager.getConversation("c" + sRun));
		TestSupport.idleUntil(() -> messageCount(again) == count + 1);
		assertEquals(View.GONE, lastRow(again).findViewById(R.id.img_item_chat_audio_new_indicator).getVisibility());
	}

	/** The other side wrote first; the chat opens on that conversation as the conversation list does. */
	private ActivityChatFromConversationList openChatAfterTaWrote() {
		// The greeting and any later test messages share the conversation id c plus the run
		// number, so they all land in one conversation.
		String conversationId = "c" + sRun;
		TextMessage text = TextMessage.obtain("在吗");
		text.setExtra(TestSupport.extra(mTaPhone, conversationId));
		mTa.sendMessage(RongIMClient.ConversationType.PRIVATE, mMeId, text, null);
		TestSupport.idleUntil(() -> mManager.getConversation(conversationId) != null);
		ActivityChatFromConversationList chat = TestSupport.openChat(mManager.getConversation(conversationId));
		TestSupport.idleUntil(() -> messageCount(chat) == 1);
		// the first page is in: faces start animating a moment later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return chat;
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.txt_title_bar_title)).getText().toString();
	}

	/**
	 * Message rows are the adapter count minus the header and footer views.
	 */
	private static int messageCount(Activity chat) {
		ListView list = chat.findViewById(R.id.listview_view_contact_list);
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The row of the newest message, as laid out on screen. */
	private static View lastRow(Activity chat) {
		ListView list = chat.findViewById(R.id.listview_view_contact_list);
		int position = list.getAdapter().getCount() - list.getFooterViewsCount() - 1;
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void touch(View view, int action, int x, int y) {
		// Down time and event time are both 0. The event is recycled once it has been dispatched.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Reads RecorderUtil's private mRecorder by reflection, because the test must write the clip
	 * bytes to the path the recorder was given.
	 */
	private static String recorderOutput() throws Exception {
		Field field = RecorderUtil.class.getDeclaredField("mRecorder");
		field.setAccessible(true);
		return shadowOf((MediaRecorder) field.get(RecorderUtil.getInstance())).getOutputPath();
	}

	/** Answers with the picture's name only, as document providers do; null for one it lost. */
	public static class DocumentProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The gone document yields no cursor at all.
			if (uri.getLastPathSegment().equals("gone")) {
				return null;
			}
			// The cursor has only the display-name column, so no file path can be read from it.
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { "picture.jpg" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes to the provider change nothing: insert returns null, and delete and update
			// return 0.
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
