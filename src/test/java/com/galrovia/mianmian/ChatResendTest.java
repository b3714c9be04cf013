/*
 * Checks that a text sent while the IM client is being restarted fails, and that tapping its
 * failed icon sends it again. The test does this for two ways of opening a chat: from a
 * conversation the other side started and from a contact bean. Both go through sendFailThenResend.
 * That method checks the message database, the recipient and the row's failed icon before and
 * after the resend.
 */
package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galrovia.mianmian.activity.ActivityChatFromConversationList;
import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.bean.MessageBean;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.database.MessageDBHelper;
import com.galrovia.mianmian.util.rongyun.RongYunController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A message sent while the IM client reconnects fails; tapping its failed icon sends it again. */
@RunWith(RobolectricTestRunner.class)
public class ChatResendTest {

	// the test methods share the server stand-in (and the app's singletons): new users each time
	private static int sRun;
	private UserBean mMe;
	private TestSupport.ImUser mTa;

	@Before
	public void setUp() {
		// Each run uses fresh phone numbers. For example, run 1 logs in 13800000011 and writes as
		// 13800000021.
		sRun++;
		mMe = TestSupport.login("1380000001" + sRun);
		TestSupport.foreground(true);
		mTa = TestSupport.imUser("1380000002" + sRun);
	}

	@Test
	public void resendFromConversationChat() {
		mTa.sendText(mMe.getUser_id(), "c-resend", "在吗");
		final ConversationBean[] conversation = new ConversationBean[1];
		TestSupport.idleUntil(() -> (conversation[0] = RongYunController.getInstance().getConversationManager()
				.getConversation("c-resend")) != null);
		sendFailThenResend(TestSupport.openChat(conversation[0]));
	}

	@Test
	public void resendFromContactChat() {
		FriendBean ta = new FriendBean();
		ta.setUserId(mTa.id);
		ta.setPhoneNumber(mTa.phone);
		ta.setName("小红");
		// Opens a chat from a contact bean that carries the other user's id, phone and name.
		ActivityChatFromConversationList chat = TestSupport.openChat(ta, false, true);
		sendFailThenResend(chat);
	}

	private void sendFailThenResend(ActivityChatFromConversationList chat) {
		// the app reconnects its IM client (as after a timeout): a send before it is back fails
		RongYunController.getInstance().getRongImClient(true);
		((EditText) chat.findViewById(R.id.edit_activity_chat_content)).setText("重要的话");
		chat.findViewById(R.id.txt_activity_chat_send).performClick();

		ListView list = chat.findViewById(R.id.listview_view_contact_list);
		final View[] failed = new View[1];
		// The failure is reported asynchronously, so the test waits until a row shows the failed
		// icon.
		TestSupport.idleUntil(() -> (failed[0] = failedIcon(list)) != null);
		// The failed text is stored once with is_send_success 0, and nothing has been delivered.
		assertEquals(1, stored("重要的话", 0));
		assertEquals(0, mTa.received.size());

		failed[0].performClick();
		TestSupport.idleUntil(() -> mTa.texts().contains("重要的话"));
		// After the resend, the same text is stored with 1 and no longer with 0. The stored row
		// changes rather than a second row being added.
		TestSupport.idleUntil(() -> stored("重要的话", 1) == 1);
		assertEquals(0, stored("重要的话", 0));
		assertNull(failedIcon(list));
	}

	/**
	 * Returns the first laid-out row whose failed icon is visible, or null when there is none.
	 */
	private static View failedIcon(ListView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View icon = list.getChildAt(i).findViewById(R.id.img_item_chat_send_failed);
			if (icon != null && icon.getVisibility() == View.VISIBLE) {
				return icon;
			}
		}
		return null;
	}

	/**
	 * Counts stored messages that match both content and send flag, passing the flag as a string.
	 * stored("重要的话", 0) queries with the arguments "重要的话" and "0". A null result counts as 0.
	 */
	private static int stored(String content, int sendSuccess) {
		List<MessageBean> rows = MessageDBHelper.getInstance().findMy("content=? AND is_send_success=?",
				new String[] { content, String.valueOf(sendSuccess) }, null, null);
		return rows == null ? 0 : rows.size();
	}
}
