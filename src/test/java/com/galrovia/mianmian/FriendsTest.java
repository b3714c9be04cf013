/*
 * Exercises friend management under Robolectric against a stub server: adding a friend, new
 * friends, anonymous invites, the blacklist and hidden friends. Each test first calls start, which
 * logs in a fresh account and builds a phone book of two contacts without accounts plus up to
 * three registered ones. start then imports that book on home's contacts page. Screens opened from
 * there are reached through TestSupport.follow. Results are read from row names, from toasts
 * caught by toastAfter, and from records the stub server keeps, such as the SMS it sends.
 */
package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovia.mianmian.activity.ActivityAddFriend;
import com.galrovia.mianmian.activity.ActivityAnonymousInvite;
import com.galrovia.mianmian.activity.ActivityBlacklist;
import com.galrovia.mianmian.activity.ActivityChatFromFriendList;
import com.galrovia.mianmian.activity.ActivityChooseAddBlacklist;
import com.galrovia.mianmian.activity.ActivityHideFriends;
import com.galrovia.mianmian.activity.ActivityHome;
import com.galrovia.mianmian.activity.ActivityNewFriends;
import com.galrovia.mianmian.activity.ActivitySetting;
import com.galrovia.mianmian.activity.ActivityUserInfoTa;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.view.XListViewHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/**
	 * Counts start calls in this JVM, so each gets numbers that no earlier call used.
	 */
	private static int sRun;

	private String mMe;
	private String mZhao;
	private String mMing;
	private ActivityHome mHome;
	private ListView mContacts;

	/**
	 * Logs in a fresh account (singletons outlive a test method) whose phone holds contacts, some
	 * registered, and imports them from the contacts page.
	 */
	private void start(int registered, long registerGapMs) {
		sRun++;
		// With sRun 1 these are 13700001000 for the user, and 13900001005 and 13900001006 for the
		// two contacts without accounts.
		mMe = "1370000" + sRun + "000";
		mZhao = "1390000" + sRun + "005";
		mMing = "1390000" + sRun + "006";
		TestSupport.login(mMe);
		TestSupport.PhoneBook book = TestSupport.phoneBook().add("赵六", mZhao).add("阿明", mMing);
		String[] names = { "张三", "李四", "王五" };
		for (int i = 0; i < registered; i++) {
			// No wait before the first user, and registerGapMs of real time before each later one,
			// so their register times differ.
			sleep(i == 0 ? 0 : registerGapMs);
			// Registered numbers end in 001 to 003 and go to 张三, 李四 and 王五 in that order, so 王五
			// registers last.
			String phone = "1370000" + sRun + "00" + (i + 1);
			StubServer.get().createUser(phone, "123456", "0");
			book.add(names[i], phone);
		}
		mHome = Robolectric.buildActivity(ActivityHome.class).setup().get();
		mContacts = mHome.findViewById(R.id.listview_view_contact_list);
		click(mHome, R.id.but_activity_msg_contact_list_contact);
		// Dialog 1027 is the import prompt; the wait ends when rows are listed and dialog 1028 is
		// gone.
		shadowOf(mHome).getDialogById(1027).findViewById(R.id.txt_view_dialog_root_ok).performClick();
		TestSupport.idleUntil(() -> contacts().size() > 0 && shadowOf(mHome).getDialogById(1028) == null);
	}

	@Test
	public void addFriendFromHome() {
		start(3, 0);
		click(mHome, R.id.but_title_bar_right);
		ActivityAddFriend add = TestSupport.follow(mHome, ActivityAddFriend.class);

		// Seven digits fail the phone check.
		assertEquals(add.getString(R.string.pls_input_valid_phone_num), addFriend(add, "1390000", "小钱"));
		// Typed with stray spaces, sent and stored without them.
		String qian = "1390000" + sRun + "031";
		assertEquals(add.getString(R.string.add_friend_successed), addFriend(add, qian + " ", " 小钱 "));
		TestSupport.idleUntil(() -> contacts().contains("小钱"));
		// Finds 小钱's index among the row names, then reads the bean at that index plus the header
		// offset to compare its stored phone.
		assertEquals(qian, ((FriendBean) mContacts.getAdapter()
				.getItem(mContacts.getHeaderViewsCount() + contacts().indexOf("小钱"))).getPhoneNumber());
		// Adding the same phone again is refused with already_your_friend.
		assertEquals(add.getString(R.string.already_your_friend), addFriend(add, qian, "小钱"));
		// The user's own number is refused with this literal toast.
		assertEquals("不能添加自己为好友", addFriend(add, mMe, "我"));
	}

	@Test
	public void newFriendsByRegisterTimeWithTheirMenu() {
		// Registered a second apart: the server keeps register times to the second.
		start(3, 1100);
		// The header row of the contacts list opens the new friends screen.
		mContacts.findViewById(R.id.container_listview_header).performClick();
		ActivityNewFriends newFriends = TestSupport.follow(mHome, ActivityNewFriends.class);
		ListView list = newFriends.findViewById(R.id.listview_view_contact_list);
		TestSupport.idleUntil(() -> TestSupport.names(list).size() == 3);
		// Newest registration first: 王五, registered last, heads the list.
		assertEquals(List.of("王五", "李四", "张三"), TestSupport.names(list));
		// With three new friends, the fewer-than-three hint stays hidden.
		assertEquals(View.GONE, list.findViewById(R.id.container_activity_new_friends_less_than_3).getVisibility());
		// Pulling asks the server again (User/getNewFriendList), newest first as well.
		XListViewHeader pullHeader = (XListViewHeader) list.getAdapter().getView(0, null, list);
		TestSupport.pullDown(list);
		assertTrue(pullHeader.getVisibleHeight() > 0);
		TestSupport.idleUntil(() -> pullHeader.getVisibleHeight() == 0);
		assertEquals(List.of("王五", "李四", "张三"), TestSupport.names(list));

		TestSupport.tapRow(list, "李四");
		// On this screen, item 3 of the row menu opens a chat and item 1 opens the user's info.
		click(newFriends, R.id.txt_menu_item_3);
		TestSupport.follow(newFriends, ActivityChatFromFriendList.class);
		TestSupport.tapRow(list, "王五");
		click(newFriends, R.id.txt_menu_item_1);
		TestSupport.follow(newFriends, ActivityUserInfoTa.class);
	}

	@Test
	public void fewerThanThreeNewFriendsShowTheHintThatInvitesAnonymously() {
		// A new user with no registered contact: the server answers an empty list.
		start(0, 0);
		mContacts.findViewById(R.id.container_listview_header).performClick();
		ActivityNewFriends newFriends = TestSupport.follow(mHome, ActivityNewFriends.class);
		ListView list = newFriends.findViewById(R.id.listview_view_contact_list);
		View hint = list.findViewById(R.id.container_activity_new_friends_less_than_3);
		// The hint appears when fewer than three new friends come back, here none.
		TestSupport.idleUntil(() -> hint.getVisibility() == View.VISIBLE);
		assertEquals(List.of(), TestSupport.names(list));

		click(newFriends, R.id.txt_activity_new_friends_anonymous_invite);
		ActivityAnonymousInvite invite = TestSupport.follow(newFriends, ActivityAnonymousInvite.class);
		ListView choose = invite.findViewById(R.id.listview_view_contact_list);
		// Only the two contacts without accounts can be invited, in pinyin order: 阿明 before 赵六.
		TestSupport.idleUntil(() -> TestSupport.names(choose).size() == 2);
		assertEquals(List.of("阿明", "赵六"), TestSupport.names(choose));
		// Confirming with nobody selected only shows no_selected_user.
		assertEquals(invite.getString(R.string.no_selected_user), toastAfter(() -> click(invite, R.id.txt_title_bar_right)));

		TestSupport.tapRow(choose, "阿明");
		TestSupport.tapRow(choose, "赵六");
		assertEquals("成功匿名邀请2个好友", toastAfter(() -> click(invite, R.id.txt_title_bar_right)));
		// Each selected number gets exactly one SMS from the stub server.
		assertEquals(1, StubServer.get().smsTo(mZhao).size());
		assertEquals(1, StubServer.get().smsTo(mMing).size());
	}

	@Test
	public void blacklistAddsFromThePickerAndRemoves() {
		start(3, 0);
		// Settings row 2 opens the blacklist.
		ActivityBlacklist blacklist = openSetting(2, ActivityBlacklist.class);
		ListView list = blacklist.findViewById(R.id.listview_view_contact_list);

		click(blacklist, R.id.but_title_bar_right);
		// Robolectric records the started intent without launching it, so the picker is built from
		// that intent and its result is fed back by hand.
		Intent pick = shadowOf(blacklist).getNextStartedActivity();
		assertEquals(ActivityChooseAddBlacklist.class.getName(), pick.getComponent().getClassName());
		ActivityChooseAddBlacklist picker = Robolectric.buildActivity(ActivityChooseAddBlacklist.class, pick).setup().get();
		ListView choose = picker.findViewById(R.id.listview_view_contact_list);
		// The picker offers all five contacts: three registered and two not.
		TestSupport.idleUntil(() -> TestSupport.names(choose).size() == 5);
		TestSupport.tapRow(choose, "赵六");
		TestSupport.tapRow(choose, "李四");
		click(picker, R.id.txt_title_bar_right);
		assertTrue(picker.isFinishing());
		// Delivers the picker's result code and intent to the blacklist screen as an activity
		// result.
		shadowOf(blacklist).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		TestSupport.idleUntil(() -> TestSupport.names(list).size() == 2);
		assertTrue(TestSupport.names(list).containsAll(List.of("赵六", "李四")));
		// Blacklisted friends also leave the home contacts list.
		TestSupport.idleUntil(() -> !contacts().contains("赵六") && !contacts().contains("李四"));

		removeRow(list, "赵六");
		// Removing 赵六 from the blacklist returns him to the contacts list.
		TestSupport.idleUntil(() -> !TestSupport.names(list).contains("赵六") && contacts().contains("赵六"));
		assertEquals(List.of("李四"), TestSupport.names(list));
	}

	@Test
	public void failedBlacklistRemovalPutsTheFriendBack() {
		start(0, 0);
		List<FriendBean> black = new ArrayList<FriendBean>();
		FriendBean zhao = new FriendBean();
		zhao.setPhoneNumber(mZhao);
		black.add(zhao);
		// Puts 赵六 on the blacklist directly through the API, by phone number only.
		MianApp.getApi().setBlackUserList(black);
		ActivityBlacklist blacklist = openSetting(2, ActivityBlacklist.class);
		ListView list = blacklist.findViewById(R.id.listview_view_contact_list);
		TestSupport.idleUntil(() -> TestSupport.names(list).equals(List.of("赵六")));

		ConnectivityManager connectivity = (ConnectivityManager) MianApp.getApp()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// With no network, the removal fails with this toast.
		assertEquals("移除失败，网络未连接", toastAfter(() -> removeRow(list, "赵六")));
		// A second later the row is listed again.
		idle(1000);
		assertEquals(List.of("赵六"), TestSupport.names(list));
	}

	@Test
	public void hiddenFriendsUnhideOrBlock() {
		start(3, 0);
		// Hides both contacts without accounts through the API, and home then drops them from
		// contacts.
		MianApp.getApi().hideFriend(mZhao);
		MianApp.getApi().hideFriend(mMing);
		TestSupport.idleUntil(() -> !contacts().contains("赵六") && !contacts().contains("阿明"));

		// Settings row 3 opens hidden friends.
		ActivityHideFriends hidden = openSetting(3, ActivityHideFriends.class);
		ListView list = hidden.findViewById(R.id.listview_view_contact_list);
		TestSupport.idleUntil(() -> TestSupport.names(list).size() == 2);
		assertEquals(hidden.getString(R.string.hide_friend_),
				((TextView) hidden.findViewById(R.id.txt_title_bar_title)).getText().toString());

		TestSupport.tapRow(list, "赵六");
		click(hidden, R.id.txt_menu_item_3);
		// Item 3 on this screen unhides: 赵六 leaves the hidden list and returns to contacts.
		TestSupport.idleUntil(() -> TestSupport.names(list).equals(List.of("阿明")) && contacts().contains("赵六"));

		// Lets the earlier menu's timed steps run before the next tap.
		idle(500);
		TestSupport.tapRow(list, "阿明");
		// Item 1 on this screen blocks: 阿明 moves from hidden to the blacklist and stays out of
		// contacts.
		click(hidden, R.id.txt_menu_item_1);
		TestSupport.idleUntil(() -> TestSupport.names(list).isEmpty());
		ActivityBlacklist blacklist = Robolectric.buildActivity(ActivityBlacklist.class).setup().get();
		ListView black = blacklist.findViewById(R.id.listview_view_contact_list);
		TestSupport.idleUntil(() -> TestSupport.names(black).equals(List.of("阿明")));
		assertFalse(contacts().contains("阿明"));
	}

	/** Home's avatar menu -> settings -> the settings row. */
	private <T extends Activity> T openSetting(int row, Class<T> screen) {
		click(mHome, R.id.but_title_bar_right_avatar);
		click(mHome, R.id.txt_activity_msg_contact_list_setting);
		ActivitySetting setting = TestSupport.follow(mHome, ActivitySetting.class);
		ListView rows = setting.findViewById(R.id.listview_view_contact_list);
		// row counts settings rows after the list's header views.
		int position = rows.getHeaderViewsCount() + row;
		rows.performItemClick(null, position, rows.getAdapter().getItemId(position));
		return TestSupport.follow(setting, screen);
	}

	/** Types phone and mark name, taps ok and returns the toast the screen shows. */
	private static String addFriend(ActivityAddFriend add, String phone, String markName) {
		((EditText) add.findViewById(R.id.edit_activity_add_friend_phone)).setText(phone);
		((EditText) add.findViewById(R.id.edit_activity_add_friend_mark_name)).setText(markName);
		// Waits until one more toast has been shown after ok, and returns its text.
		return toastAfter(() -> click(add, R.id.but_activity_add_friend_ok));
	}

	/** Taps the remove button on the friend's row and lets its animation run. */
	private static void removeRow(ListView list, String name) {
		// Moves the clock 500 ms first, so earlier animations end before rows are searched.
		idle(500);
		// Only laid-out child rows are searched, so the friend must be on screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView txtName = row.findViewById(R.id.txt_item_blacklist_name);
			if (txtName != null && name.equals(txtName.getText().toString())) {
				row.findViewById(R.id.txt_item_blacklist_remove).performClick();
				// 400 ms lets the remove animation run.
				idle(400);
				return;
			}
		}
		// Fails when no visible row carries that name.
		throw new AssertionError("no row " + name);
	}

	private List<String> contacts() {
		return TestSupport.names(mContacts);
	}

	private static String toastAfter(Runnable action) {
		// Counting toasts before the action tells a new toast apart from one shown earlier with
		// the same text.
		int before = ShadowToast.shownToastCount();
		action.run();
		TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > before);
		return ShadowToast.getTextOfLatestToast();
	}

	private static void click(Activity activity, int id) {
		// performClick returns false when the view has no click listener, so a dead button fails
		// here.
		assertTrue(activity.findViewById(id).performClick());
		// Drains the main looper so that whatever the click posted has run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void sleep(long ms) {
		try {
			// Real time, not looper time: the gap has to show up in the server's register times.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt fails the test.
			throw new AssertionError(e);
		}
	}
}
