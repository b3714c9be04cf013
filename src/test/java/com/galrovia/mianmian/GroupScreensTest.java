/*
 * Drives the group-chat screens under Robolectric against a stub server and a second IM user, Ta,
 * whose client creates discussions, sends texts and notices and records what it receives. Each
 * test logs me in with a fresh phone number and builds a group through group(), which pairs Ta's
 * discussion with a server group. It then opens a chat, info, link or list screen and acts on its
 * views. Results are checked three ways: the rows and labels shown, what Ta or another user
 * received, and what the server's API now reports. The helpers share mRongId and mGroupId, so
 * group() must run before conversation(), builtNotice(), taWrites() or any open helper.
 */
package com.galrovia.mianmian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovia.mianmian.activity.ActivityHome;
import com.galrovia.mianmian.activity.ActivityProfileItemEdit;
import com.galrovia.mianmian.activity.ActivityShowImage;
import com.galrovia.mianmian.activity.group.ActivityChatFromGroupComversation;
import com.galrovia.mianmian.activity.group.ActivityChatFromGroupList;
import com.galrovia.mianmian.activity.group.ActivityChooseAnonymousChatGroup;
import com.galrovia.mianmian.activity.group.ActivityGroupComplain;
import com.galrovia.mianmian.activity.group.ActivityGroupInfo;
import com.galrovia.mianmian.activity.group.ActivityGroupInfoTa;
import com.galrovia.mianmian.activity.group.ActivityGroupList;
import com.galrovia.mianmian.activity.group.ActivityJoinGroupFromH5;
import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.bean.GroupBean;
import com.galrovia.mianmian.database.GroupMessageDBHelper;
import com.galrovia.mianmian.util.rongyun.RongYunController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import io.rong.imlib.RongIMClient;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;

/** Group chats: the chat, the group's info page and what it does, joining by a link, a friend's groups. */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {

	/**
	 * Counts the tests run in this JVM. It is static, so each setUp gets a new suffix and every
	 * test uses distinct phone numbers; for example, the third run logs in as 13800070003.
	 */
	private static int sRun;

	/**
	 * My user id from the login in setUp, used as owner or member when building groups and checked
	 * against the server's records.
	 */
	private String mMeId;
	/**
	 * The other side of every test: an IM user with its own client, phone, id and a list of
	 * received messages that the assertions read from the end.
	 */
	private TestSupport.ImUser mTa;
	/**
	 * The server's id for the group made by the latest group() call; API checks, the notice body
	 * and the link all use it.
	 */
	private String mGroupId;
	/**
	 * The IM discussion id behind the group. It is the conversation id the chat screens, the
	 * conversation manager and GroupMessageDBHelper key on.
	 */
	private String mRongId;

	/**
	 * Runs before each test. sRun is bumped before formatting, so the first test uses suffix 0001.
	 * Then it logs me in, makes Ta and calls foreground(true).
	 */
	@Before
	public void setUp() {
		sRun++;
		// %04d pads the run count to four digits, so the number keeps eleven digits while sRun
		// stays below 10000.
		mMeId = TestSupport.login(String.format("1380007%04d", sRun)).getUser_id();
		// Ta's number differs from mine only in its 1380008 prefix, so the two never collide
		// within a run.
		mTa = TestSupport.imUser(String.format("1380008%04d", sRun));
		TestSupport.foreground(true);
	}

	/** A group as ActivityChooseAnonymousChatGroup builds it: Ta's discussion with the members, and the server's group. */
	private void group(String name, String ownerId, String... memberIds) {
		// A one-slot array is used because the anonymous callback can only capture effectively
		// final locals, yet it must hand the id back.
		final String[] discussion = new String[1];
		List<String> ids = new ArrayList<String>(Arrays.asList(memberIds));
		// The owner joins the discussion too, since memberIds leave it out. For example,
		// group(name, Ta, me) yields the list [me, Ta].
		ids.add(ownerId);
		mTa.client.createDiscussion(name, ids, new RongIMClient.CreateDiscussionCallback() {
			@Override
			public void onSuccess(String discussionId) {
				discussion[0] = discussionId;
			}

			@Override
			public void onError(ErrorCode errorCode) {
			}
		});
		// The discussion id arrives through the callback, so the test holds here until it is set
		// before anything reads mRongId.
		TestSupport.idleUntil(() -> discussion[0] != null);
		mRongId = discussion[0];
		// The server group receives the owner and the members separately. Its returned id is kept
		// for API checks, notices and links.
		mGroupId = StubServer.get().createGroup(ownerId, name, mRongId, memberIds);
	}

	/**
	 * Looks the group's discussion up in the app's conversation manager. builtNotice waits for
	 * this to become non-null before returning.
	 */
	private ConversationBean conversation() {
		return RongYunController.getInstance().getConversationManager().getConversation(mRongId);
	}

	/** The builder's notice (type 7) with the server's group, as Ta sends it; waits for the conversation it makes. */
	private void builtNotice(String ownerId) throws Exception {
		// The notice body carries state 1 and the group's fields. The name is fixed to 周末爬山 here,
		// whatever name group() was given, so the tests pass that same name to group().
		String built = new JSONObject().put("state", 1).put("group_id", mGroupId).put("group_name", "周末爬山")
				.put("group_owner_user_id", ownerId).put("group_rongyun_group_id", mRongId).toString();
		// Sent from Ta's client as a discussion notification of type 7, with Ta's id as the third
		// argument. The callback is null because nothing waits on the send itself.
		mTa.client.sendNotification(RongIMClient.ConversationType.DISCUSSION, mRongId,
				RongIMClient.DiscussionNotificationMessage.obtain(7, built, mTa.id), null);
		// After this wait conversation() returns a bean, so the bundle built in openConversation()
		// is not empty.
		TestSupport.idleUntil(() -> conversation() != null);
	}

	/** Ta's text to the group, carrying the server's message id. */
	private void taWrites(String text, String groupMsgId) throws Exception {
		// The extra carries Ta's display name 匿名1 and the given server message id. The chat shows
		// that name on Ta's rows, as the first test checks.
		TextMessage message = TextMessage.obtain(text);
		message.setExtra(new JSONObject().put("group_chat_name", "匿名1").put("group_msg_id", groupMsgId).toString());
		mTa.client.sendMessage(RongIMClient.ConversationType.DISCUSSION, mRongId, message, null);
	}

	/** Waits until the chat has loaded my role. */
	private static <T extends Activity> T withRole(T chat) {
		// The transform label reads 变身x1 once the role has loaded. Tests that later tap transform
		// or send rely on this wait having passed.
		TextView transform = chat.findViewById(R.id.txt_activity_chat_group_transform);
		TestSupport.idleUntil(() -> "变身x1".equals(transform.getText().toString()));
		return chat;
	}

	/** Opens the group's conversation as Home's row does (MianUtil.startActivityChatGroup(activity, ConversationBean)). */
	private ActivityController<ActivityChatFromGroupComversation> openConversation() {
		// The conversation bean goes inside a Bundle under the intent key bundle. setup() then
		// takes the screen through create to resume before the role wait.
		Bundle bundle = new Bundle();
		bundle.putParcelable("CONVERSATION_BEAN", conversation());
		ActivityController<ActivityChatFromGroupComversation> chat = Robolectric.buildActivity(
				ActivityChatFromGroupComversation.class,
				new Intent(MianApp.getApp(), ActivityChatFromGroupComversation.class).putExtra("bundle", bundle)).setup();
		withRole(chat.get());
		return chat;
	}

	/** Opens the group's chat as MianUtil.startActivityChatGroup(activity, GroupBean) does from the group list. */
	private ActivityChatFromGroupList openGroupChat(String name, String creatorId) {
		// Only the id, name, IM id and creator are set. The creator decides what the info page
		// offers; with me as creator it shows add and remove tiles.
		GroupBean group = new GroupBean();
		group.setGroup_id(mGroupId);
		group.setGroup_name(name);
		group.setGroup_rongyun_group_id(mRongId);
		group.setGroup_creator_id(creatorId);
		Bundle bundle = new Bundle();
		bundle.putParcelable("group_bean", group);
		return withRole(Robolectric.buildActivity(ActivityChatFromGroupList.class,
				new Intent(MianApp.getApp(), ActivityChatFromGroupList.class).putExtra("bundle", bundle)).setup().get());
	}

	/** The info page from the chat's title button, once the server's members are shown. */
	private ActivityGroupInfo openInfo(Activity chat, int members) {
		// The title bar's right button starts the info page, and follow() returns the activity
		// that chat started.
		chat.findViewById(R.id.but_title_bar_right).performClick();
		ActivityGroupInfo info = TestSupport.follow(chat, ActivityGroupInfo.class);
		// The label reads 群成员2人 for two members. Waiting on the expected count means the server's
		// member list has been shown.
		TestSupport.idleUntil(() -> ("群成员" + members + "人").equals(text(info, R.id.txt_activity_group_info_member_count)));
		return info;
	}

	/**
	 * Reads a view's current text. The cast throws if the id belongs to a view that is not a
	 * TextView.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Zero rows before the last, so this is the newest row above any footer.
	 */
	private static View lastRow(Activity chat) {
		return row(chat, 0);
	}

	/** The chat's row this many before the last. */
	private static View row(Activity chat, int beforeLast) {
		// Footers are skipped. With a count of 10, one footer and beforeLast 1, the position is 10
		// - 1 - 1 - 1 = 7.
		ListView list = chat.findViewById(R.id.listview_view_contact_list);
		// No convertView is passed, so each call inflates a fresh row that reflects the adapter's
		// data at that moment.
		return list.getAdapter().getView(list.getAdapter().getCount() - list.getFooterViewsCount() - 1 - beforeLast, null, list);
	}

	/** The row's text, null while the row is another kind (a header, before the messages are loaded). */
	private static String rowText(View row, int id) {
		// A row of another layout lacks the id. findViewById then returns null and so does this
		// method, which lets wait conditions keep waiting instead of throwing.
		TextView text = row.findViewById(id);
		return text == null ? null : text.getText().toString();
	}

	/** The member grid of the info page, four tiles a row. */
	private static ActivityGroupInfo.GroupMemberAdapter members(ActivityGroupInfo info) {
		// The list's adapter is a HeaderViewListAdapter, so the member adapter is unwrapped from
		// it before the cast.
		ListView list = info.findViewById(R.id.listview_activity_group_info);
		return (ActivityGroupInfo.GroupMemberAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** Taps a tile of the grid: a member, or the add or remove tile after them. */
	private static void tapTile(ActivityGroupInfo info, int index) {
		// Each list row holds four tiles. Index 6, for example, lands on row 6 / 4 = 1 and
		// container 6 % 4 = 2.
		ListView list = info.findViewById(R.id.listview_activity_group_info);
		// A fresh row is built for each tap, so the click runs whatever listener the adapter binds
		// at that moment.
		View row = members(info).getView(index / 4, null, list);
		int[] ids = { R.id.container_item_group_info_0, R.id.container_item_group_info_1, R.id.container_item_group_info_2,
				R.id.container_item_group_info_3 };
		row.findViewById(ids[index % 4]).performClick();
	}

	private RongIMClient.DiscussionNotificationMessage lastNotice(TestSupport.ImUser user) {
		// Takes the newest message the user received. An empty list throws here, and the cast
		// fails if that message is not a discussion notice.
		RongIMClient.MessageContent content = user.received.get(user.received.size() - 1).getContent();
		return (RongIMClient.DiscussionNotificationMessage) content;
	}

	@Test
	public void aGroupBuiltByAFriendIsListedAndItsChatSendsAndReceives() throws Exception {
		group("周末爬山", mTa.id, mMeId);
		// Home is opened before the notice, so its list must pick up the new conversation while it
		// is showing.
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		ListView list = home.findViewById(R.id.listview);
		builtNotice(mTa.id);
		int[] position = { -1 };
		// Scans every item on each check because the row's position is unknown and items of other
		// types are skipped. A later match overwrites an earlier one.
		TestSupport.idleUntil(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof ConversationBean && mRongId.equals(((ConversationBean) item).getConversation_id())) {
					position[0] = i;
				}
			}
			return position[0] > -1;
		});
		View row = list.getAdapter().getView(position[0], null, list);
		assertEquals("周末爬山", rowText(row, R.id.txt_item_msg_name));
		// performItemClick with the row's position and id runs Home's item listener as a tap
		// would.
		list.performItemClick(row, position[0], list.getAdapter().getItemId(position[0]));
		ActivityChatFromGroupComversation chat = withRole(TestSupport.follow(home, ActivityChatFromGroupComversation.class));
		assertEquals("周末爬山", text(chat, R.id.txt_title_bar_title));

		((EditText) chat.findViewById(R.id.edit_activity_chat_content)).setText("大家好");
		// Send takes the text from the edit field and posts it to the discussion Ta belongs to.
		chat.findViewById(R.id.txt_activity_chat_send).performClick();
		TestSupport.idleUntil(() -> mTa.texts().contains("大家好"));
		// After the wait, Ta's last received message is taken to be my send.
		RongIMClient.Message sent = mTa.received.get(mTa.received.size() - 1);
		assertEquals(RongIMClient.ConversationType.DISCUSSION, sent.getConversationType());
		assertEquals(mRongId, sent.getTargetId());
		JSONObject extra = new JSONObject(((TextMessage) sent.getContent()).getExtra());
		// My group name is 匿名2 while Ta's texts carry 匿名1, so the extra shows the sender's role
		// and the group's name.
		assertEquals("匿名2", extra.getString("group_chat_name"));
		assertEquals("周末爬山", extra.getString("group_name"));
		// The row's spinner goes GONE once the send settles. Only then are its text and name read.
		TestSupport.idleUntil(() -> lastRow(chat).findViewById(R.id.progressbar_item_chat_sending).getVisibility() == View.GONE);
		assertEquals("大家好", rowText(lastRow(chat), R.id.txt_item_chat_content));
		assertEquals("匿名2", rowText(lastRow(chat), R.id.txt_item_chat_name));

		taWrites("欢迎", "99");
		// Ta's text must arrive in the open chat as its newest row, under the name from the extra.
		TestSupport.idleUntil(() -> "欢迎".equals(rowText(lastRow(chat), R.id.txt_item_chat_content)));
		assertEquals("匿名1", rowText(lastRow(chat), R.id.txt_item_chat_name));
	}

	@Test
	public void aTextReceivedRightAfterTheJoinNoticeIsShownAfterIt() throws Exception {
		group("周末爬山", mTa.id, mMeId);
		builtNotice(mTa.id);
		// The notice row took the next free _id, the server's id of Ta's first text.
		taWrites("欢迎", GroupMessageDBHelper.getInstance().findMy("conversation_id=?", new String[] { mRongId }).get(0).getId());
		// Waiting on the conversation's last content means the text has arrived before the chat is
		// opened.
		TestSupport.idleUntil(() -> "欢迎".equals(conversation().getLast_content()));
		ActivityChatFromGroupComversation chat = openConversation().get();
		TestSupport.idleUntil(() -> "欢迎".equals(rowText(lastRow(chat), R.id.txt_item_chat_content)));
		// The row just before the text is the join hint 你已加入本群, which proves the notice is ordered
		// ahead of the text.
		assertEquals("你已加入本群", rowText(row(chat, 1), R.id.txt_view_header_anonymous_hint));
	}

	@Test
	public void mySentTextBecomesTheLastLineOfTheConversation() throws Exception {
		group("周末爬山", mTa.id, mMeId);
		builtNotice(mTa.id);
		ActivityController<ActivityChatFromGroupComversation> controller = openConversation();
		ActivityChatFromGroupComversation chat = controller.get();
		((EditText) chat.findViewById(R.id.edit_activity_chat_content)).setText("大家好");
		chat.findViewById(R.id.txt_activity_chat_send).performClick();
		// Waits for the sending spinner to hide before the chat is paused.
		TestSupport.idleUntil(() -> lastRow(chat).findViewById(R.id.progressbar_item_chat_sending).getVisibility() == View.GONE);
		// The conversation's last content is checked only after the chat is paused.
		controller.pause();
		assertEquals("大家好", conversation().getLast_content());
	}

	@Test
	public void aNoDisturbGroupShowsTextsWithoutVibrating() throws Exception {
		group("周末爬山", mTa.id, mMeId);
		ActivityChatFromGroupList chat = openGroupChat("周末爬山", mTa.id);
		// No-disturb is tapped on the info page before Ta writes. The chat behind it still
		// receives.
		openInfo(chat, 2).findViewById(R.id.txt_activity_group_info_no_disturb).performClick();
		taWrites("在吗", "99");
		TestSupport.idleUntil(() -> "在吗".equals(rowText(lastRow(chat), R.id.txt_item_chat_content)));
		// The shadow Vibrator reports the length of the last vibration requested, and 0 means
		// none.
		assertEquals(0, shadowOf((Vibrator) MianApp.getApp().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void aTransformedMemberWritesUnderItsOtherRole() throws Exception {
		group("周末爬山", mTa.id, mMeId);
		ActivityChatFromGroupList chat = openGroupChat("周末爬山", mTa.id);
		// One tap switches the role and the label then reads 还原. The next text goes out under the
		// other name, 神秘人2 rather than 匿名2.
		chat.findViewById(R.id.container_activity_chat_group_transform).performClick();
		assertEquals("还原", text(chat, R.id.txt_activity_chat_group_transform));
		((EditText) chat.findViewById(R.id.edit_activity_chat_content)).setText("猜猜我是谁");
		chat.findViewById(R.id.txt_activity_chat_send).performClick();
		TestSupport.idleUntil(() -> mTa.texts().contains("猜猜我是谁"));
		TextMessage sent = (TextMessage) mTa.received.get(mTa.received.size() - 1).getContent();
		assertEquals("神秘人2", new JSONObject(sent.getExtra()).getString("group_chat_name"));
	}

	@Test
	public void aCameraPictureGoesToTheGroupThroughTheServer() throws Exception {
		group("周末爬山", mTa.id, mMeId);
		ActivityChatFromGroupList chat = openGroupChat("周末爬山", mTa.id);
		// The more panel opens first. The camera button's intent is then captured by the shadow
		// instead of being run.
		chat.findViewById(R.id.but_activity_chat_more).performClick();
		chat.findViewById(R.id.but_activity_chat_picture_camera).performClick();
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] photo = "照片".getBytes("UTF-8");
		// Bytes are written to the EXTRA_OUTPUT path, and RESULT_OK returns with no data, as a
		// camera does when it is given an output file.
		Files.write(new File(output.getPath()).toPath(), photo);
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

		// Exactly one received message means the picture went out as a single image message.
		TestSupport.idleUntil(() -> mTa.received.size() == 1);
		ImageMessage sent = (ImageMessage) mTa.received.get(0).getContent();
		// Downloading the remote URI and comparing the bytes proves the upload reached the server
		// unchanged.
		try (InputStream in = new URL(sent.getRemoteUri().toString()).openStream()) {
			assertArrayEquals(photo, in.readAllBytes());
		}
		assertEquals("匿名2", new JSONObject(sent.getExtra()).getString("group_chat_name"));
		// The newest row shows the image view, so the sent picture appears in my chat too.
		assertEquals(View.VISIBLE, lastRow(chat).findViewById(R.id.img_item_chat_content).getVisibility());
	}

	@Test
	public void aChatOpenedOnANewPhoneLoadsItsHistoryFromTheServer() {
		group("周末爬山", mTa.id, mMeId);
		ActivityChatFromGroupList chat = openGroupChat("周末爬山", mTa.id);
		((EditText) chat.findViewById(R.id.edit_activity_chat_content)).setText("大家好");
		chat.findViewById(R.id.txt_activity_chat_send).performClick();
		TestSupport.idleUntil(() -> mTa.texts().contains("大家好"));
		// Finishing the chat and deleting the group's stored rows leaves no local history, as on a
		// new phone.
		chat.finish();
		GroupMessageDBHelper.getInstance().deleteMy("conversation_id=?", mRongId);

		ActivityChatFromGroupList again = openGroupChat("周末爬山", mTa.id);
		// With nothing stored locally, the row that appears can only come from the server, under
		// my name 匿名2.
		TestSupport.idleUntil(() -> "大家好".equals(rowText(lastRow(again), R.id.txt_item_chat_content)));
		assertEquals("匿名2", rowText(lastRow(again), R.id.txt_item_chat_name));
	}

	@Test
	public void infoFromTheChatTitleShowsTheGroupAndItsCreatorRenamesIt() throws Exception {
		group("周末爬山", mMeId, mTa.id);
		builtNotice(mMeId);
		ActivityChatFromGroupList chat = openGroupChat("周末爬山", mMeId);
		ActivityGroupInfo info = openInfo(chat, 2);
		assertEquals("周末爬山", text(info, R.id.txt_activity_group_info_name));
		assertEquals(View.VISIBLE, info.findViewById(R.id.txt_activity_group_info_exit).getVisibility());
		// me, Ta, then the creator's add and remove tiles
		assertEquals(4, members(info).getData().size());

		// Rename starts the editor. The test builds it from that intent, saves, and hands its
		// result back to info as the system would.
		info.findViewById(R.id.but_activity_group_info_name).performClick();
		Intent open = shadowOf(info).getNextStartedActivity();
		ActivityProfileItemEdit editor = Robolectric.buildActivity(ActivityProfileItemEdit.class, open).setup().get();
		((EditText) editor.findViewById(R.id.edit_activity_profile_item_edit)).setText("登山队");
		editor.findViewById(R.id.txt_title_bar_right).performClick();
		shadowOf(info).receiveResult(open, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		TestSupport.idleUntil(() -> "登山队".equals(text(info, R.id.txt_activity_group_info_name)));
		assertEquals("登山队", text(info, R.id.txt_title_bar_title));
		TestSupport.idleUntil(() -> "登山队".equals(text(chat, R.id.txt_title_bar_title)));
		// Ta receives a type 3 notice whose extension is the new name.
		assertEquals(3, lastNotice(mTa).getType());
		assertEquals("登山队", lastNotice(mTa).getExtension());
		// Both the server's group and the local conversation title take the new name.
		assertEquals("登山队", MianApp.getApi().getGroupInfoByGroupId(mGroupId).getGroup_name());
		assertEquals("登山队", conversation().getConversation_title());
	}

	@Test
	public void creatorChangesTheGroupAvatarToAPickedPicture() throws Exception {
		group("周末爬山", mMeId, mTa.id);
		ActivityGroupInfo info = openInfo(openGroupChat("周末爬山", mMeId), 2);
		// The avatar button opens a menu, and its item 2 starts a picker whose intent the test
		// takes.
		info.findViewById(R.id.but_activity_group_info_avatar).performClick();
		info.findViewById(R.id.txt_menu_item_2).performClick();
		Intent pick = shadowOf(info).getNextStartedActivity();
		File picked = new File(info.getCacheDir(), "picked.jpg");
		Files.write(picked.toPath(), "照片".getBytes("UTF-8"));
		// The pick result leads to a crop request. The picked file is copied to the crop's output
		// path before RESULT_OK is returned.
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(info).getNextStartedActivity();
		Files.copy(picked.toPath(), new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath());
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());
		// Waits until the server holds a non-empty head image, then downloads it to compare the
		// content.
		TestSupport.idleUntil(() -> !MianApp.getApi().getGroupInfoByGroupId(mGroupId).getGroup_head_image().isEmpty());
		String url = MianApp.getApi().getGroupInfoByGroupId(mGroupId).getGroup_head_image();
		try (InputStream in = new URL(url).openStream()) {
			assertEquals("照片", new String(in.readAllBytes(), "UTF-8"));
		}
		// The test ends only once no dialog with id 1024 is showing.
		TestSupport.idleUntil(() -> shadowOf(info).getDialogById(1024) == null);
	}

	@Test
	public void creatorRemovesAMember() {
		group("周末爬山", mMeId, mTa.id);
		ActivityGroupInfo info = openInfo(openGroupChat("周末爬山", mMeId), 2);
		// Tiles are me, Ta, add, remove, so index 3 is the remove tile and tapping it turns on
		// edit mode.
		tapTile(info, 3);
		assertTrue(members(info).isEditMode());
		// While the IM client starts again (as after a send timeout) the removal is refused and the page stays usable.
		RongYunController.getInstance().getRongImClient(true);
		// Tapping Ta's tile, index 1, while the client restarts must leave no dialog 1024 showing.
		tapTile(info, 1);
		assertNull(shadowOf(info).getDialogById(1024));
		// The restart must finish before the second tap, which does remove Ta.
		TestSupport.idleUntil(() -> !RongYunController.getInstance().isInitingRongImClient());

		tapTile(info, 1);
		TestSupport.idleUntil(() -> "群成员1人".equals(text(info, R.id.txt_activity_group_info_member_count)));
		// Ta receives a type 4 notice, and the server's list shrinks to me alone.
		assertEquals(4, lastNotice(mTa).getType());
		assertEquals(1, MianApp.getApi().getGroupInfoByGroupId(mGroupId).getGroupMembers().size());
	}

	@Test
	public void memberAddsAFriendPickedFromTheContacts() {
		TestSupport.PhoneBook book = TestSupport.phoneBook();
		// Li gets the 1380009 prefix, distinct from me and Ta.
		TestSupport.ImUser li = TestSupport.imUser(String.format("1380009%04d", sRun));
		// Both friends are in the phone book, but Ta is already a member, so the picker lists only
		// 老李.
		book.add("老李", li.phone).add("小王", mTa.phone);
		MianApp.getApi().refreshFriends();
		group("周末爬山", mMeId, mTa.id);
		ActivityGroupInfo info = openInfo(openGroupChat("周末爬山", mMeId), 2);
		// Index 2 is the add tile after me and Ta. Its intent is captured to build the picker.
		tapTile(info, 2);
		Intent open = shadowOf(info).getNextStartedActivity();
		// The picker's load runs at once, as the thread pool may run it before the screen has read its intent.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityChooseAnonymousChatGroup picker = Robolectric.buildActivity(ActivityChooseAnonymousChatGroup.class, open)
				.setup().get();
		// Passing null ends the override right after setup.
		ShadowPausedAsyncTask.overrideExecutor(null);
		ListView list = picker.findViewById(R.id.listview_view_contact_list);
		TestSupport.idleUntil(() -> TestSupport.names(list).contains("老李"));
		assertEquals(Arrays.asList("老李"), TestSupport.names(list));
		TestSupport.tapRow(list, "老李");
		picker.findViewById(R.id.txt_title_bar_right).performClick();
		// Confirm finishes the picker, and its result is fed to info by hand.
		assertTrue(picker.isFinishing());
		shadowOf(info).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		TestSupport.idleUntil(() -> members(info).getMemberCount() == 3);
		// Li, the new member, receives a type 6 notice. The server then lists three members.
		TestSupport.idleUntil(() -> li.received.size() > 0 && lastNotice(li).getType() == 6);
		assertEquals(3, MianApp.getApi().getGroupInfoByGroupId(mGroupId).getGroupMembers().size());
	}

	@Test
	public void twoPickedFriendsMakeANamedGroup() {
		TestSupport.PhoneBook book = TestSupport.phoneBook();
		TestSupport.ImUser li = TestSupport.imUser(String.format("1380009%04d", sRun));
		// 老张's number has no account, so the group holds me, Li and Ta, and that number gets one
		// SMS.
		book.add("老李", li.phone).add("小王", mTa.phone).add("老张", "13900009999");
		MianApp.getApi().refreshFriends();
		ActivityChooseAnonymousChatGroup picker = Robolectric.buildActivity(ActivityChooseAnonymousChatGroup.class).setup().get();
		ListView list = picker.findViewById(R.id.listview_view_contact_list);
		TestSupport.idleUntil(() -> TestSupport.names(list).size() == 3);
		TestSupport.tapRow(list, "老李");
		TestSupport.tapRow(list, "小王");
		TestSupport.tapRow(list, "老张");
		picker.findViewById(R.id.txt_title_bar_right).performClick();
		// Confirming three picks opens dialog 1034, which asks for the group's name.
		Dialog name = shadowOf(picker).getDialogById(1034);
		((EditText) name.findViewById(R.id.edit_view_dialog_input_mark_name)).setText("周末爬山");
		name.findViewById(R.id.txt_view_dialog_root_ok).performClick();

		ActivityChatFromGroupList chat = TestSupport.follow(picker, ActivityChatFromGroupList.class);
		assertEquals("周末爬山", text(chat, R.id.txt_title_bar_title));
		assertTrue(picker.isFinishing());
		TestSupport.idleUntil(() -> li.received.size() > 0 && mTa.received.size() > 0);
		// Li receives the type 7 notice. Ta's notice extension parses into a GroupBean whose
		// creator is me.
		assertEquals(7, lastNotice(li).getType());
		GroupBean built = new GroupBean(lastNotice(mTa).getExtension());
		assertEquals(mMeId, built.getGroup_creator_id());
		assertEquals(3, MianApp.getApi().getGroupInfoByGroupId(built.getGroup_id()).getGroupMembers().size());
		assertEquals(1, StubServer.get().smsTo("13900009999").size());

		// The friend with no account is named in the chat's header, whose invite opens the sharing menu.
		TestSupport.idleUntil(() -> text(chat, R.id.txt_view_header_group_chat_hint).contains("老张"));
		chat.findViewById(R.id.txt_view_header_group_chat_invite).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.container_activity_group_info_invite_sns).getVisibility());
	}

	@Test
	public void memberQuitsTheGroup() {
		group("周末爬山", mTa.id, mMeId);
		ActivityChatFromGroupList chat = openGroupChat("周末爬山", mTa.id);
		ActivityGroupInfo info = openInfo(chat, 2);
		info.findViewById(R.id.txt_activity_group_info_exit).performClick();
		// Exit asks for confirmation in dialog 1035, and OK starts the quit.
		shadowOf(info).getDialogById(1035).findViewById(R.id.txt_view_dialog_root_ok).performClick();
		// The exit button hides once the quit is done. The count drops to one and Ta receives a
		// type 2 notice.
		TestSupport.idleUntil(() -> info.findViewById(R.id.txt_activity_group_info_exit).getVisibility() == View.GONE);
		assertEquals("群成员1人", text(info, R.id.txt_activity_group_info_member_count));
		assertEquals(2, lastNotice(mTa).getType());
		// The chat behind the page then shows the 你已退出本群 hint as its newest row.
		TestSupport.idleUntil(() -> "你已退出本群".equals(rowText(lastRow(chat), R.id.txt_view_header_anonymous_hint)));
		assertEquals(1, MianApp.getApi().getGroupInfoByGroupId(mGroupId).getGroupMembers().size());
	}

	@Test
	public void memberComplainsAboutTheGroup() {
		group("周末爬山", mTa.id, mMeId);
		ActivityGroupInfo info = openInfo(openGroupChat("周末爬山", mTa.id), 2);
		info.findViewById(R.id.txt_activity_group_info_complain).performClick();
		ActivityGroupComplain complain = TestSupport.follow(info, ActivityGroupComplain.class);
		ListView list = complain.findViewById(R.id.listview_view_contact_list);
		// Rows 0 and 1 are picked. Their reasons are stored joined as 负能量，广告刷屏 with a full-width
		// comma.
		TestSupport.clickRow(list, 0);
		TestSupport.clickRow(list, 1);
		complain.findViewById(R.id.txt_title_bar_right).performClick();
		// Submitting finishes the page. A success toast follows, then the stub's first complaint
		// is checked.
		TestSupport.idleUntil(complain::isFinishing);
		assertEquals(complain.getString(R.string.complaining_success), ShadowToast.getTextOfLatestToast());
		// The complaint record holds my id, the group id and the reasons, compared through the
		// array's string form.
		assertEquals("[" + mMeId + ", " + mGroupId + ", 负能量，广告刷屏]",
				Arrays.toString(StubServer.get().groupComplaints().get(0)));
	}

	@Test
	public void aLinkShowsTheGroupJoinsItAndOpensItsChat() {
		// Ta alone is a member, so the page first shows one member.
		group("周末爬山", mTa.id);
		// The link carries the group id in the path and again as a query parameter, along with the
		// name.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.chat-app.example/G/" + mGroupId + "?group_id="
				+ mGroupId + "&group_name=周末爬山")).setClass(MianApp.getApp(), ActivityJoinGroupFromH5.class);
		ActivityJoinGroupFromH5 page = Robolectric.buildActivity(ActivityJoinGroupFromH5.class, link).setup().get();
		TextView join = page.findViewById(R.id.txt_activity_group_join_from_h5_join);
		// The button switches to join_the_group once the group has loaded.
		TestSupport.idleUntil(() -> page.getString(R.string.join_the_group).equals(join.getText().toString()));
		assertEquals("周末爬山", text(page, R.id.txt_title_bar_title));
		assertEquals("群成员1人", text(page, R.id.txt_activity_group_info_member_count));

		join.performClick();
		// After joining, the same button reads send_msg, the list gains one footer and the server
		// lists two members.
		TestSupport.idleUntil(() -> page.getString(R.string.send_msg).equals(join.getText().toString()));
		ListView list = page.findViewById(R.id.listview_activity_group_info);
		assertEquals(1, list.getFooterViewsCount());
		assertEquals("群成员2人", text(page, R.id.txt_activity_group_info_member_count));
		assertEquals(2, MianApp.getApi().getGroupInfoByGroupId(mGroupId).getGroupMembers().size());

		// A second tap on the button now opens the group's chat.
		join.performClick();
		ActivityChatFromGroupList chat = TestSupport.follow(page, ActivityChatFromGroupList.class);
		assertEquals("周末爬山", text(chat, R.id.txt_title_bar_title));
	}

	@Test
	public void aFriendsGroupListOpensTheInfoOfAGroupNotJoined() {
		group("周末爬山", mTa.id);
		// Ta as a friend, passed in a bundle under friend_bean as the list screen reads it.
		FriendBean ta = new FriendBean();
		ta.setName("小王");
		ta.setUserId(mTa.id);
		ta.setPhoneNumber(mTa.phone);
		Bundle bundle = new Bundle();
		bundle.putParcelable("friend_bean", ta);
		ActivityGroupList groups = Robolectric.buildActivity(ActivityGroupList.class,
				new Intent(MianApp.getApp(), ActivityGroupList.class).putExtra("bundle", bundle)).setup().get();
		// The pager's first child holds the list of Ta's created groups.
		ListView created = (ListView) ((android.support.v4.view.ViewPager) groups.findViewById(R.id.pager_activity_my_group_list))
				.getChildAt(0).findViewById(R.id.listview);
		// More items than headers means a group row has arrived.
		TestSupport.idleUntil(() -> created.getAdapter().getCount() > created.getHeaderViewsCount());
		View row = created.getAdapter().getView(created.getHeaderViewsCount(), null, created);
		assertEquals("周末爬山", rowText(row, R.id.txt_item_my_group_name));
		// Tapping the first group opens the menu rather than a screen.
		TestSupport.clickRow(created, 0);
		assertEquals(View.VISIBLE, groups.findViewById(R.id.container_activity_my_group_list_menu).getVisibility());
		groups.findViewById(R.id.txt_menu_item_3).performClick();
		ActivityGroupInfoTa info = TestSupport.follow(groups, ActivityGroupInfoTa.class);
		TextView join = info.findViewById(R.id.txt_activity_group_join_from_h5_join);
		TestSupport.idleUntil(() -> info.getString(R.string.join_the_group).equals(join.getText().toString()));
		// The avatar on that page opens the image viewer.
		info.findViewById(R.id.but_activity_group_info_avatar).performClick();
		TestSupport.follow(info, ActivityShowImage.class);
	}
}
