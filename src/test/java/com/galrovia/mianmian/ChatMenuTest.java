/*
 * Tests the chat's title-bar menu. setUp logs in a fresh user, has another IM user greet it in a
 * fresh conversation, and opens that chat with one row shown. The tests then cover four cases:
 * shielding and unshielding, being shielded by the other side, a shield tap during an IM
 * reconnect, and reporting. Each shield action is expected to send a set_conversation_shield
 * command to the other side, and assertCommand checks its name and JSON payload. The helpers rows
 * and last read message rows from the list without its header and footer views.
 */
package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovia.mianmian.activity.ActivityChatFromConversationList;
import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.bean.MessageBean;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.database.MessageDBHelper;
import com.galrovia.mianmian.util.rongyun.RongYunController;

import io.rong.imlib.RongIMClient;
import io.rong.message.CommandNotificationMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The chat's title-bar menu: shield / unshield the other side, report the user. */
@RunWith(RobolectricTestRunner.class)
public class ChatMenuTest {

	// the test methods share the server stand-in and the app's singletons: new users each time
	private static int sRun;
	/**
	 * The fields are rebuilt in every setUp, from the sRun count at that moment.
	 */
	private UserBean mMe;
	private TestSupport.ImUser mTa;
	private String mConversationId;
	private ActivityChatFromConversationList mChat;

	@Before
	public void setUp() {
		sRun++;
		// For example, run 1 logs in 13900000011, writes as 13900000021 and uses conversation
		// c-menu-1.
		mMe = TestSupport.login("1390000001" + sRun);
		TestSupport.foreground(true);
		mTa = TestSupport.imUser("1390000002" + sRun);
		mConversationId = "c-menu-" + sRun;
		mTa.sendText(mMe.getUser_id(), mConversationId, "你好");
		final ConversationBean[] conversation = new ConversationBean[1];
		TestSupport.idleUntil(() -> (conversation[0] = RongYunController.getInstance().getConversationManager()
				.getConversation(mConversationId)) != null);
		mChat = TestSupport.openChat(conversation[0]);
		// The greeting's row must be shown before any test taps the menu.
		TestSupport.idleUntil(() -> rows() == 1);
	}

	@Test
	public void shieldTellsTheOtherSideAndDropsItsMessagesUntilUnshielded() throws Exception {
		TextView shield = mChat.findViewById(R.id.txt_activity_chat_menu_shield);
		assertEquals(mChat.getString(R.string.shield), shield.getText().toString());
		// The menu is opened from the title bar before each tap on one of its items.
		mChat.findViewById(R.id.but_title_bar_right).performClick();
		shield.performClick();
		// Shielding sends exactly one command to the other side, with the flag true.
		TestSupport.idleUntil(() -> mTa.received.size() == 1);
		assertCommand(mTa.received.get(0), true);
		assertEquals(mChat.getString(R.string.shield_cancel), shield.getText().toString());
		assertEquals(mChat.getString(R.string.conversation_has_been_shielded_can_not_receive), ShadowToast.getTextOfLatestToast());

		mTa.sendText(mMe.getUser_id(), mConversationId, "屏蔽时发的");
		// Nothing is awaited here, because nothing should appear. A single idle lets the incoming
		// message be handled, and afterwards it is neither listed nor stored.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows());
		assertNull(MessageDBHelper.getInstance().findMy("content=?", new String[] { "屏蔽时发的" }));

		mChat.findViewById(R.id.but_title_bar_right).performClick();
		// A second tap unshields. It sends a second command, with the flag false, and restores the
		// label.
		shield.performClick();
		TestSupport.idleUntil(() -> mTa.received.size() == 2);
		assertCommand(mTa.received.get(1), false);
		assertEquals(mChat.getString(R.string.shield), shield.getText().toString());

		mTa.sendText(mMe.getUser_id(), mConversationId, "解除后发的");
		// Once unshielded, incoming messages are listed again.
		TestSupport.idleUntil(() -> rows() == 2);
	}

	@Test
	public void whileTheOtherSideShieldsMeMySendsLookSentButDoNotLeave() throws Exception {
		// Builds the shield command the other side sends, with this conversation and the flag
		// true.
		String data = new JSONObject().put("conversation_id", mConversationId).put("set_conversation_shield", true).toString();
		mTa.client.sendMessage(RongIMClient.ConversationType.PRIVATE, mMe.getUser_id(),
				CommandNotificationMessage.obtain("set_conversation_shield", data), null);
		// The conversation records the other side's shield as is_shield_by_opposite == 1.
		TestSupport.idleUntil(() -> RongYunController.getInstance().getConversationManager()
				.getConversation(mConversationId).getIs_shield_by_opposite() == 1);

		((EditText) mChat.findViewById(R.id.edit_activity_chat_content)).setText("还在吗");
		mChat.findViewById(R.id.txt_activity_chat_send).performClick();
		// Advances the clock one second, so that delayed work from the send runs before the test
		// checks the result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		TestSupport.idleUntil(() -> rows() == 2 && !last().isIs_sending());
		// The message ends with is_send_success 1, yet the other side has received nothing.
		assertEquals(1, last().getIs_send_success());
		assertTrue(mTa.received.isEmpty());
	}

	@Test
	public void shieldTappedWhileTheImReconnectsFailsAndCanBeTappedAgain() {
		TextView shield = mChat.findViewById(R.id.txt_activity_chat_menu_shield);
		// Starts a new IM client. A shield tap before it is ready fails at once, with a toast, and
		// the label stays on shield.
		RongYunController.getInstance().getRongImClient(true);
		mChat.findViewById(R.id.but_title_bar_right).performClick();
		shield.performClick();
		assertEquals(mChat.getString(R.string.conversation_shielded_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(mChat.getString(R.string.shield), shield.getText().toString());

		// Idling lets the client come back, after which the same tap succeeds and sends the
		// command.
		shadowOf(Looper.getMainLooper()).idle();
		mChat.findViewById(R.id.but_title_bar_right).performClick();
		shield.performClick();
		TestSupport.idleUntil(() -> mTa.received.size() == 1);
		assertEquals(mChat.getString(R.string.shield_cancel), shield.getText().toString());
	}

	@Test
	public void reportAfterConfirming() {
		mChat.findViewById(R.id.but_title_bar_right).performClick();
		mChat.findViewById(R.id.txt_activity_chat_menu_report).performClick();
		// Reporting asks for confirmation first. Only the dialog's OK sends the report.
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.findViewById(R.id.txt_view_dialog_root_ok).performClick();
		// The success toast appears asynchronously, so the test waits for it.
		TestSupport.idleUntil(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	private int rows() {
		ListView list = mChat.findViewById(R.id.listview_view_contact_list);
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private MessageBean last() {
		ListView list = mChat.findViewById(R.id.listview_view_contact_list);
		// The last message sits at the header count + rows − 1. For example, with one header and
		// two rows, that is position 2.
		return (MessageBean) list.getAdapter().getItem(list.getHeaderViewsCount() + rows() - 1);
	}

	/**
	 * Checks that a received message is a set_conversation_shield command whose data names this
	 * conversation and carries the expected flag.
	 */
	private void assertCommand(RongIMClient.Message message, boolean shield) throws Exception {
		CommandNotificationMessage command = (CommandNotificationMessage) message.getContent();
		assertEquals("set_conversation_shield", command.getName());
		JSONObject data = new JSONObject(command.getData());
		assertEquals(mConversationId, data.getString("conversation_id"));
		assertEquals(shield, data.getBoolean("set_conversation_shield"));
	}
}
