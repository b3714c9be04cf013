/*
 * Opens a chat with a phone contact that has no account and checks how it behaves. A text goes out
 * as an SMS recorded by the server and is marked as sent by SMS; faces, pictures and voice are
 * refused with toasts. The contact's number is then given an IM account, and the next text must go
 * over IM instead. That switch must also change the header hint and bind the phone-keyed
 * conversation to the new user id.
 */
package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovia.mianmian.activity.ActivityChatFromConversationList;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.bean.MessageBean;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.util.rongyun.RongYunController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** A contact without an account gets texts by SMS; once it has one, the chat goes over IM. */
@RunWith(RobolectricTestRunner.class)
public class ChatSmsTest {

	/**
	 * The contact's number, which has no account until imUser registers it midway through the
	 * test.
	 */
	private static final String PHONE = "13600000002";

	@Test
	public void textGoesBySmsOthersAreRefusedAndARegisteredNumberSwitchesToIm() {
		UserBean me = TestSupport.login("13600000001");
		TestSupport.foreground(true);
		FriendBean laowang = new FriendBean();
		laowang.setPhoneNumber(PHONE);
		laowang.setName("老王");
		// The contact bean has a phone and a name but no user id.
		ActivityChatFromConversationList chat = TestSupport.openChat(laowang, false, false);
		TextView hint = chat.findViewById(R.id.txt_view_header_anonymous_hint);
		assertEquals(chat.getString(R.string.chat_hint_anonymous_with_text), hint.getText().toString());

		send(chat, "晚上吃饭");
		// The text is delivered as an SMS that the server records against PHONE.
		TestSupport.idleUntil(() -> StubServer.get().smsTo(PHONE).size() == 1);
		assertTrue(StubServer.get().smsTo(PHONE).get(0).contains("晚上吃饭"));
		ListView list = chat.findViewById(R.id.listview_view_contact_list);
		// Once sending ends, the last row is marked is_send_by_sms 1 and shows the sent-by-text
		// label.
		TestSupport.idleUntil(() -> !last(list).isIs_sending());
		assertEquals(1, last(list).getIs_send_by_sms());
		assertEquals(View.VISIBLE, lastRow(list).findViewById(R.id.txt_item_chat_send_by_text).getVisibility());

		chat.findViewById(R.id.but_activity_chat_face).performClick();
		ViewPager faces = chat.findViewById(R.id.pager_activity_chat_face);
		// Idling lets the face pager build its first page before the test reaches into its
		// children.
		shadowOf(Looper.getMainLooper()).idle();
		((ViewGroup) faces.getChildAt(0)).getChildAt(0).performClick();
		assertEquals(chat.getString(R.string.no_register_can_not_send_face), ShadowToast.getTextOfLatestToast());

		chat.findViewById(R.id.but_activity_chat_more).performClick();
		chat.findViewById(R.id.but_activity_chat_picture_camera).performClick();
		assertEquals(chat.getString(R.string.no_register_can_not_send_image), ShadowToast.getTextOfLatestToast());
		// The toast is cleared so that the local-picture button must raise its own copy of the
		// same message.
		ShadowToast.reset();
		chat.findViewById(R.id.but_activity_chat_picture_local).performClick();
		assertEquals(chat.getString(R.string.no_register_can_not_send_image), ShadowToast.getTextOfLatestToast());
		// Neither picture button started an activity for a result.
		assertNull(shadowOf(chat).getNextStartedActivityForResult());

		chat.findViewById(R.id.but_activity_chat_audio).performClick();
		long t = SystemClock.uptimeMillis();
		// Voice is refused on the press itself. The release and the second tap on the audio button
		// only close the voice mode again.
		chat.findViewById(R.id.txt_activity_chat_audio).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(chat.getString(R.string.no_register_can_not_send_voice), ShadowToast.getTextOfLatestToast());
		chat.findViewById(R.id.txt_activity_chat_audio).dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10, 0));
		chat.findViewById(R.id.but_activity_chat_audio).performClick();
		// After all the refusals, the list still holds only the SMS text.
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

		// 老王 signs up: the server answers the next text with state 2 and his user id
		TestSupport.ImUser laowangNow = TestSupport.imUser(PHONE);
		send(chat, "你也用面面了");
		TestSupport.idleUntil(() -> laowangNow.texts().contains("你也用面面了"));
		// Still one SMS: the second text went over IM.
		assertEquals(1, StubServer.get().smsTo(PHONE).size());
		TestSupport.idleUntil(() -> !last(list).isIs_sending());
		// The IM send is marked not by SMS and is_send_success 1, and the hint switches to the
		// address form.
		assertEquals(0, last(list).getIs_send_by_sms());
		assertEquals(1, last(list).getIs_send_success());
		assertEquals(chat.getString(R.string.chat_hint_anonymous_address), hint.getText().toString());
		// The conversation is keyed by both phones, phone_13600000002_ followed by the user's own
		// phone, and now targets the new user id.
		assertEquals(laowangNow.id, RongYunController.getInstance().getConversationManager()
				.getConversation("phone_" + PHONE + "_" + me.getUser_telephone()).getTarget_user_id());
	}

	private static void send(ActivityChatFromConversationList chat, String text) {
		((EditText) chat.findViewById(R.id.edit_activity_chat_content)).setText(text);
		chat.findViewById(R.id.txt_activity_chat_send).performClick();
	}

	private static MessageBean last(ListView list) {
		// The adapter's last data item, just before the footer views.
		return (MessageBean) list.getAdapter().getItem(list.getAdapter().getCount() - list.getFooterViewsCount() - 1);
	}

	private static View lastRow(ListView list) {
		int position = list.getAdapter().getCount() - list.getFooterViewsCount() - 1;
		// Converts the last data position to a child index. getChildAt gives null when that row is
		// not laid out.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}
}
