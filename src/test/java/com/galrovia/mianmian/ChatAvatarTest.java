/*
 * Has another IM user write into a conversation, opens that chat as the logged-in user and
 * replies, so each side has a row of its own. Once both rows are laid out, the test taps each
 * avatar and checks which profile activity starts. avatarOf finds an avatar by scanning only the
 * rows that are on screen.
 */
package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galrovia.mianmian.activity.ActivityChatFromConversationList;
import com.galrovia.mianmian.activity.ActivityUserInfoMy;
import com.galrovia.mianmian.activity.ActivityUserInfoTa;
import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.bean.MessageBean;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.rongyun.RongYunController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In a chat the other side's avatar opens its profile (no chat buttons there), mine opens my own. */
@RunWith(RobolectricTestRunner.class)
public class ChatAvatarTest {

	@Test
	public void avatarsOpenTheProfiles() {
		UserBean me = TestSupport.login("13700000001");
		TestSupport.foreground(true);
		TestSupport.ImUser ta = TestSupport.imUser("13700000002");
		ta.sendText(me.getUser_id(), "c-avatar", "看看我");
		// A one-element array lets the lambda store the conversation it polls, because locals
		// captured by a lambda must be effectively final.
		final ConversationBean[] conversation = new ConversationBean[1];
		TestSupport.idleUntil(() -> (conversation[0] = RongYunController.getInstance().getConversationManager()
				.getConversation("c-avatar")) != null);
		ActivityChatFromConversationList chat = TestSupport.openChat(conversation[0]);
		((EditText) chat.findViewById(R.id.edit_activity_chat_content)).setText("看到了");
		chat.findViewById(R.id.txt_activity_chat_send).performClick();
		// The test waits for the reply to arrive, so that a row sent by this side exists before
		// the avatars are looked up.
		TestSupport.idleUntil(() -> ta.texts().contains("看到了"));
		ListView list = chat.findViewById(R.id.listview_view_contact_list);
		// Both senders' rows must be laid out, since avatarOf sees only visible children.
		TestSupport.idleUntil(() -> avatarOf(list, ta.id) != null && avatarOf(list, me.getUser_id()) != null);

		avatarOf(list, ta.id).performClick();
		ActivityUserInfoTa profile = TestSupport.follow(chat, ActivityUserInfoTa.class);
		// The profile opened from a chat carries can_not_launch_chat set to true and the other
		// user's friend bean, and its bottom container is invisible.
		assertTrue(MianUtil.getBooleanFromIntentBundle(profile.getIntent(), "can_not_launch_chat"));
		assertEquals(ta.id, MianUtil.getFriendBeanFromIntentBundle(profile.getIntent()).getUserId());
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.container_activity_user_info_bottom).getVisibility());

		avatarOf(list, me.getUser_id()).performClick();
		TestSupport.follow(chat, ActivityUserInfoMy.class);
	}

	/**
	 * Child i of the list maps to adapter position firstVisible + i. Header rows are not
	 * MessageBean, so they are skipped. Returns the avatar view of the first visible row sent by
	 * senderId, or null when no such row is on screen.
	 */
	private static View avatarOf(ListView list, String senderId) {
		for (int i = 0; i < list.getChildCount(); i++) {
			Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			if (item instanceof MessageBean && senderId.equals(((MessageBean) item).getSender_user_id())) {
				return list.getChildAt(i).findViewById(R.id.img_item_chat_avatar);
			}
		}
		return null;
	}
}
