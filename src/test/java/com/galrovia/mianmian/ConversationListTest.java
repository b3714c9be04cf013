/*
 * Checks home's conversation list under Robolectric. setUp logs in, has a second IM user send one
 * text message tagged with a conversation id, and waits for that conversation's row. The tests
 * then read the row and open its chat, move it to the cared group and delete it, or retitle it
 * from a friend list. Each result is checked on the list and, where it changes state, in the
 * ConversationManager from RongYunController and in ConversationDBHelper.
 */
package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovia.mianmian.activity.ActivityChatFromConversationList;
import com.galrovia.mianmian.activity.ActivityHome;
import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.database.ConversationDBHelper;
import com.galrovia.mianmian.util.rongyun.RongYunController;
import com.galrovia.mianmian.view.conversation.ConversationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.rong.imlib.RongIMClient;
import io.rong.message.TextMessage;

import java.util.Collections;

/** Home's first page: the conversations, opening, caring for and deleting one. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

	/**
	 * Counts the methods run in this JVM, so each gets its own phone numbers and conversation id
	 * (c1, c2 and so on).
	 */
	private static int sRun;

	private String mMeId;
	private String mTaPhone;
	private String mTaId;
	private RongIMClient mTa;
	private ActivityHome mHome;
	private ListView mList;
	private ConversationManager mManager;
	private String mConversationId;

	@Before
	public void setUp() {
		sRun++;
		mMeId = TestSupport.login("1380000100" + sRun).getUser_id();
		mTaPhone = "1380000200" + sRun;
		TestSupport.ImUser ta = TestSupport.imUser(mTaPhone);
		mTaId = ta.id;
		mTa = ta.client;
		TestSupport.foreground(true);
		mHome = Robolectric.buildActivity(ActivityHome.class).setup().get();
		mList = mHome.findViewById(R.id.listview);
		mManager = RongYunController.getInstance().getConversationManager();
		mConversationId = "c" + sRun;

		TextMessage text = TextMessage.obtain("在吗");
		// The extra carries the sender's phone and the conversation id. The row is keyed by that
		// id, and the phone serves as its title until a friend name is known.
		text.setExtra(TestSupport.extra(mTaPhone, mConversationId));
		mTa.sendMessage(RongIMClient.ConversationType.PRIVATE, mMeId, text, null);
		// The message arrives asynchronously, so this waits until rowOf finds the row.
		TestSupport.idleUntil(() -> rowOf(mConversationId) > -1);
	}

	private int rowOf(String conversationId) {
		// Starts past the header views and returns a position on mList itself, usable for getView
		// and item clicks; returns -1 when absent, for example after the row moves to the cared
		// group.
		for (int i = mList.getHeaderViewsCount(); i < mList.getAdapter().getCount(); i++) {
			Object item = mList.getAdapter().getItem(i);
			if (item instanceof ConversationBean && ((ConversationBean) item).getConversation_id().equals(conversationId)) {
				return i;
			}
		}
		return -1;
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void receivedConversationIsListedAndOpensItsChat() {
		int position = rowOf(mConversationId);
		View row = mList.getAdapter().getView(position, null, mList);
		assertEquals(mTaPhone, text(row, R.id.txt_item_msg_name));
		assertEquals("在吗", text(row, R.id.txt_item_msg_content));
		assertFalse(text(row, R.id.txt_item_msg_time).isEmpty());
		// One unread message, the one sent in setUp.
		assertEquals("1", text(row, R.id.txt_item_msg_new_count));

		mList.performItemClick(row, position, mList.getAdapter().getItemId(position));
		ActivityChatFromConversationList chat = TestSupport.follow(mHome, ActivityChatFromConversationList.class);
		assertEquals(mTaPhone, ((TextView) chat.findViewById(R.id.txt_title_bar_title)).getText().toString());
		ListView messages = chat.findViewById(R.id.listview_view_contact_list);
		// The chat lists exactly the one received message between its header and footer views.
		TestSupport.idleUntil(() -> messages.getAdapter().getCount() == messages.getHeaderViewsCount() + 1 + messages.getFooterViewsCount());
	}

	@Test
	public void longPressCaresForThenDeletesTheConversation() {
		longPress(rowOf(mConversationId));
		// The latest dialog is the long-press menu; caring moves the conversation out of the main
		// list into the cared group.
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_view_dialog_conversation_more_care).performClick();
		TestSupport.idleUntil(() -> rowOf(mConversationId) == -1);
		ConversationBean bean = mManager.getConversation(mConversationId);
		assertTrue(mManager.getCaredConversationList().contains(bean));
		TextView cared = mHome.findViewById(R.id.txt_view_header_archived_conversation_count);
		// The archived header counts cared conversations inside full-width parentheses.
		assertEquals(mHome.getString(R.string.cared_conversation) + "（1）", cared.getText().toString());

		// Opening the archived header lists the cared conversations in the same ListView, so rowOf
		// finds the row again.
		mHome.findViewById(R.id.container_view_header_archived).performClick();
		longPress(rowOf(mConversationId));
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_view_dialog_conversation_more_delete).performClick();
		TestSupport.idleUntil(() -> rowOf(mConversationId) == -1);
		assertNull(mManager.getConversation(mConversationId));
		// Deleting removes the conversation both from the manager and from the database.
		assertNull(ConversationDBHelper.getInstance().getConversationById(mConversationId));
	}

	@Test
	public void contactNameReplacesThePhoneTitleAndIsSaved() {
		FriendBean ta = new FriendBean();
		ta.setName("小王");
		ta.setUserId(mTaId);
		ta.setPhoneNumber(mTaPhone);
		ta.setType(1);
		// With user id and phone matching the sender, this friend list retitles the row as 小王, and
		// the new title is also saved.
		mManager.setFriendList(Collections.singletonList(ta));
		TestSupport.idleUntil(() -> "小王".equals(text(mList.getAdapter().getView(rowOf(mConversationId), null, mList), R.id.txt_item_msg_name)));
		assertEquals("小王", ConversationDBHelper.getInstance().getConversationById(mConversationId).getConversation_title());
	}

	private void longPress(int position) {
		View row = mList.getAdapter().getView(position, null, mList);
		// Calls the long-click listener directly and requires it to report the event as handled.
		assertTrue(mList.getOnItemLongClickListener().onItemLongClick(mList, row, position, mList.getAdapter().getItemId(position)));
	}
}
