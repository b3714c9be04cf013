/*
 * Checks how chat history is paged. Twenty-five incoming texts are written, the chat must first
 * show the newest 20, and a drag down from the top of the XListView must load the 5 older ones.
 * After the load, the header content is hidden again. The helpers count and read data rows by
 * skipping the list's header and footer views, and they synthesize the drag as raw touch events.
 */
package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galrovia.mianmian.activity.ActivityChatFromConversationList;
import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.bean.MessageBean;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.util.rongyun.RongYunController;
import com.galrovia.mianmian.view.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

	@Test
	public void pullingDownLoadsOlderMessagesTwentyAtATime() {
		UserBean me = TestSupport.login("13800000001");
		TestSupport.foreground(true);
		TestSupport.ImUser ta = TestSupport.imUser("13800000002");
		for (int i = 1; i <= 25; i++) {
			ta.sendText(me.getUser_id(), "c-history", "第" + i + "条");
		}
		final ConversationBean[] conversation = new ConversationBean[1];
		// The test waits until the conversation counts all 25 messages, so the chat opens with the
		// whole history stored.
		TestSupport.idleUntil(() -> (conversation[0] = RongYunController.getInstance().getConversationManager()
				.getConversation("c-history")) != null && conversation[0].getTotal_count() == 25);

		ActivityChatFromConversationList chat = TestSupport.openChat(conversation[0]);
		XListView list = chat.findViewById(R.id.listview_view_contact_list);
		TestSupport.idleUntil(() -> adapterCount(list) == 20);
		// The first page holds the newest 20 messages, so 25 − 20 = 5 stay out and the first shown
		// is 第6条.
		assertEquals("第6条", first(list).getContent());

		// The gesture is made with the list at its top position. The test waits until the scroll
		// has settled.
		list.setSelection(0);
		TestSupport.idleUntil(() -> list.getFirstVisiblePosition() == 0);
		pullDown(list);
		TestSupport.idleUntil(() -> adapterCount(list) == 25);
		assertEquals("第1条", first(list).getContent());
		// After the load, the pull header's content view is invisible again.
		assertEquals(View.INVISIBLE, list.findViewById(R.id.xlistview_header_content).getVisibility());
	}

	private static int adapterCount(XListView list) {
		// The adapter count includes header and footer views, so they are subtracted to leave the
		// message rows. With one header, no footer and 20 messages, the adapter counts 21 and this
		// returns 20.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static MessageBean first(XListView list) {
		// The first message sits right after the header views.
		return (MessageBean) list.getAdapter().getItem(list.getHeaderViewsCount());
	}

	/**
	 * One gesture: a press at y 10, moves to y 200 and y 400 at 50 ms steps, then a release at y
	 * 400. That is a 390 px drag down, and every event shares the same down time t.
	 */
	private static void pullDown(XListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
	}
}
