/*
 * Runs the anonymous-chat picker end to end under Robolectric. The test logs in, fills the phone
 * book with three numbers that have accounts and 21 that do not, refreshes friends, and then walks
 * from the home screen into the picker. It checks the list order, that confirming with nothing
 * picked is refused, the side bar's jump to a letter, and a search followed by a pick. At the end,
 * confirming must start an anonymous chat with the picked friend and close the picker. TestSupport
 * supplies login, the phone book, following started activities and idling the looper until a
 * condition holds.
 */
package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovia.mianmian.activity.ActivityChatFromFriendList;
import com.galrovia.mianmian.activity.ActivityChooseAnonymousChat;
import com.galrovia.mianmian.activity.ActivityHome;
import com.galrovia.mianmian.bean.FriendBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AnonymousChatPickerTest {
	/**
	 * The 21 contacts without an account. The list is expected to start with 阿明, and 赵云 is the
	 * only name the search for 赵 must return.
	 */
	private static final String[] NAMES = { "阿明", "白雪", "陈晨", "丁丁", "范冰", "高飞", "胡杨", "金星", "孔明", "刘备",
			"马超", "牛犇", "潘安", "钱多", "任盈", "孙权", "唐僧", "王五", "许褚", "杨过", "赵云" };

	/** Whether the row of the data index is on screen. */
	private static boolean onScreen(ListView list, int dataIndex) {
		int position = dataIndex + list.getHeaderViewsCount();
		return position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition();
	}

	@Test
	public void pickAFriendByLetterAndSearchThenChatAnonymously() {
		TestSupport.login("13800000001");
		// Three registered friends (fewer are not listed) and many phones with no account.
		TestSupport.PhoneBook book = TestSupport.phoneBook();
		String[] registered = { "老王", "张三", "李四" };
		for (int i = 0; i < registered.length; i++) {
			// Gives accounts to 13900000000, 13900000001 and 13900000002, so these three
			// phone-book entries are registered users.
			StubServer.get().createUser("1390000000" + i, "123456", "0");
			book.add(registered[i], "1390000000" + i);
		}
		for (int i = 0; i < NAMES.length; i++) {
			// %02d pads the index, so the numbers run from 13700000000 to 13700000020, 11 digits
			// each.
			book.add(NAMES[i], String.format("137000000%02d", i));
		}
		// Friends are refreshed before the home screen is built, so the picker finds the phone
		// book already matched against accounts.
		MianApp.getApi().refreshFriends();

		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		// The picker is reached the way a user would reach it: the title bar avatar first, then
		// the anonymous chat entry.
		home.findViewById(R.id.but_title_bar_right_avatar).performClick();
		home.findViewById(R.id.txt_activity_msg_contact_list_chat_anonymous).performClick();
		// Returns the activity that home started, built and set up, so its views can be queried.
		ActivityChooseAnonymousChat picker = TestSupport.follow(home, ActivityChooseAnonymousChat.class);
		final ListView list = picker.findViewById(R.id.listview_view_contact_list);
		// The list fills asynchronously. All 21 + 3 = 24 contacts must be listed before its order
		// is checked.
		TestSupport.idleUntil(() -> TestSupport.names(list).size() == NAMES.length + registered.length);
		assertEquals("阿明", TestSupport.names(list).get(0));

		// The title bar's right button is the confirm action. With no row picked, it only shows a
		// toast and the picker stays open.
		picker.findViewById(R.id.txt_title_bar_right).performClick();
		assertEquals(picker.getString(R.string.no_selected_user), ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());

		// The side bar's last letter brings the Z rows on screen, headed by their letter.
		int firstZ = TestSupport.names(list).indexOf("张三");
		assertFalse(onScreen(list, firstZ));
		View bar = picker.findViewById(R.id.sidebar_view_contact_list);
		long now = SystemClock.uptimeMillis();
		// A press on the bar's bottom pixel row (x 5, y height−1) lands on its last letter.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, bar.getHeight() - 1, 0));
		// The letter hint updates during the touch itself, before any looper idling.
		assertEquals("Z", ((TextView) picker.findViewById(R.id.txt_view_contact_list_hint)).getText().toString());
		// The jump to the group can complete only after the looper runs, so the test waits for the
		// row to come on screen.
		TestSupport.idleUntil(() -> onScreen(list, firstZ));
		// The child index is the adapter position minus the first visible position, because only
		// laid-out rows are children.
		View zRow = list.getChildAt(firstZ + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		// The group's first row carries the letter header.
		assertEquals("Z", ((TextView) zRow.findViewById(R.id.txt_item_choose_to_anonymous_chat_alpha)).getText().toString());

		// Search, pick from the results, close the search and confirm.
		picker.findViewById(R.id.txt_view_contact_list_search_content).performClick();
		((EditText) picker.findViewById(R.id.edit_view_contact_list_search_content)).setText("赵");
		ListView results = picker.findViewById(R.id.listview_activity_choose_anonymous_search_result);
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals("[赵云]", TestSupport.names(results).toString());
		// Picks the only result. Cancelling the search afterwards hides the results but, as the
		// final assertion shows, keeps the pick.
		TestSupport.clickRow(results, 0);
		picker.findViewById(R.id.txt_view_contact_list_search_cancel).performClick();
		assertEquals(View.GONE, results.getVisibility());
		picker.findViewById(R.id.txt_title_bar_right).performClick();

		// The chat gets its arguments in a "bundle" extra: the picked friend under friend_bean and
		// the anonymous flag under is_anonymous.
		Bundle chat = TestSupport.follow(picker, ActivityChatFromFriendList.class).getIntent().getBundleExtra("bundle");
		assertEquals("赵云", ((FriendBean) chat.getParcelable("friend_bean")).getName());
		assertTrue(chat.getBoolean("is_anonymous"));
		// The picker finishes itself once it has launched the chat.
		assertTrue(picker.isFinishing());
	}
}
