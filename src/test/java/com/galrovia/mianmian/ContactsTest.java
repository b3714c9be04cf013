/*
 * Drives the contacts page of the home screen under Robolectric against a stub server. Each test
 * logs in, builds a phone book in setUp, and checks how the imported contacts are sorted,
 * labelled, searched and acted on. openContacts must run first: it builds ActivityHome, keeps both
 * the list and the ContactListAdapter unwrapped from it, and switches to the contacts tab.
 * Positions passed to mAdapter count contact rows from zero, while positions on mList also count
 * its header views. Dialogs are looked up by numeric id through the activity's shadow, and time
 * moves only when the main looper is idled.
 */
package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.galrovia.mianmian.activity.ActivityChatFromFriendList;
import com.galrovia.mianmian.activity.ActivityHideFriends;
import com.galrovia.mianmian.activity.ActivityHome;
import com.galrovia.mianmian.activity.ActivityUserInfoMy;
import com.galrovia.mianmian.activity.ActivityUserInfoTa;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.view.XListView;
import com.galrovia.mianmian.view.contactlist.ContactListAdapter;
import com.galrovia.mianmian.view.contactlist.ContactListSideBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Counts the test methods run in this JVM and feeds every number built in setUp, so each
	 * method gets numbers that no earlier method registered.
	 */
	private static int sRun;

	private String mMe;
	private TestSupport.PhoneBook mBook;
	private ActivityHome mHome;
	private XListView mList;
	private ContactListAdapter mAdapter;

	@Before
	public void setUp() {
		// Singletons outlive a test method, so each method has accounts of its own.
		sRun++;
		// The logged-in account's number, for example 13800001000 when sRun is 1.
		mMe = "1380000" + sRun + "000";
		TestSupport.login(mMe);
		// Shared prefix of the three registered numbers: with sRun 1, 13800001 gives 13800001001,
		// 13800001002 and 13800001003.
		String friend = "1380000" + sRun;
		for (int i = 1; i <= 3; i++) {
			StubServer.get().createUser(friend + "00" + i, "123456", i == 2 ? "1" : "0");
		}
		// As a phone holds them: formatted numbers, a landline, a contact on the SIM.
		mBook = TestSupport.phoneBook()
				.add("张三", "+86 " + friend.substring(0, 3) + "-" + friend.substring(3) + "-001")
				.add("李四", friend + "002")
				.add("王五", friend.substring(0, 3) + " " + friend.substring(3) + " 003")
				.add("赵六", "13900000005")
				.add("阿明", "13900000006")
				.add("公司前台", "010-62345678")
				.addSim("周七", "13900000007");
		// Twenty more contacts, 吴10 to 吴29, numbered 13900000110 to 13900000129, so that jumping
		// to a letter has to scroll the list.
		for (int i = 10; i < 30; i++) {
			mBook.add("吴" + i, "139000001" + i);
		}
	}

	@Test
	public void importsThePhoneBookAndListsItByPinyin() {
		openContacts();
		// With nothing imported yet, opening the page shows dialog 1027 with
		// reminder_no_user_first, and its ok button starts the import.
		Dialog ask = dialog(1027);
		assertEquals(mHome.getString(R.string.reminder_no_user_first),
				((TextView) ask.findViewById(R.id.txt_view_dialog_root_content)).getText().toString());
		ask.findViewById(R.id.txt_view_dialog_root_ok).performClick();
		TestSupport.idleUntil(() -> mAdapter.getCount() > 0);

		List<String> names = names();
		// The 27 phone book entries minus the landline 公司前台, which never becomes a row.
		assertEquals(26, names.size());
		assertEquals("阿明", names.get(0));
		// By the pinyin initials of the whole name: W10 < WW, ZL < ZQ < ZS.
		assertEquals(List.of("李四", "吴10"), names.subList(1, 3));
		// Rows 2 to 21 hold 吴10 to 吴29 in number order, so 王五 is row 22 and the Z group fills rows
		// 23 to 25.
		assertEquals(List.of("吴29", "王五", "赵六", "周七", "张三"), names.subList(21, 26));
		assertFalse(names.contains("公司前台"));
		// Letter headers: one above the first row of each letter.
		assertEquals("A", alpha(0));
		assertEquals("L", alpha(1));
		assertEquals("W", alpha(2));
		// Row 3 is 吴11, inside the W group, so its header is hidden; row 23 is 赵六, the first row
		// of the Z group.
		assertEquals(null, alpha(3));
		assertEquals("Z", alpha(23));
		assertEquals(null, alpha(24));
		// Registered contacts show their sign, the others their number.
		assertEquals("我不爱签名，只爱面面君", row(1, R.id.txt_item_contact_list_phone));
		// Row 23 is 赵六, who has no account, so the raw number is shown; row 25 is 张三, whose
		// formatted +86 number still matched a registered user.
		assertEquals("13900000005", row(23, R.id.txt_item_contact_list_phone));
		assertEquals("我不爱签名，只爱面面君", row(25, R.id.txt_item_contact_list_phone));
		// The header counts the three registered contacts as new friends.
		assertEquals("新的朋友（3人）", text(mList, R.id.txt_listview_header));
		assertEquals(View.GONE, mHome.findViewById(R.id.txt_listview_header_new).getVisibility());

		// The side bar jumps to a letter and shows it in the hint.
		ContactListSideBar sideBar = mHome.findViewById(R.id.sidebar_view_contact_list);
		TextView hint = mHome.findViewById(R.id.txt_view_contact_list_hint);
		// The side bar is split into 27 equal slots, so y = 26.5 slot heights is the middle of the
		// last slot, which the hint shows as Z.
		float letterHeight = sideBar.getHeight() / 27f;
		TestSupport.touch(sideBar, MotionEvent.ACTION_DOWN, letterHeight * 26.5f);
		TestSupport.touch(sideBar, MotionEvent.ACTION_UP, letterHeight * 26.5f);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals("Z", hint.getText().toString());
		idle(100);
		// Position of 赵六 on mList: adapter row 23 plus the list's header views. After 100 ms it
		// must be on screen.
		int zhang = 23 + mList.getHeaderViewsCount();
		assertTrue(mList.getFirstVisiblePosition() > 0);
		assertTrue(mList.getFirstVisiblePosition() <= zhang && zhang <= mList.getLastVisiblePosition());
		// Another 1.5 s without a touch hides the hint again.
		idle(1500);
		assertEquals(View.GONE, hint.getVisibility());

		// Pulling the list down reloads it, with what the phone book gained since.
		mBook.add("陈八", "13900000008");
		// Touching the middle of the top slot scrolls back to position 0, so the pull-down below
		// starts from the top of the list.
		TestSupport.touch(sideBar, MotionEvent.ACTION_DOWN, letterHeight / 2);
		TestSupport.touch(sideBar, MotionEvent.ACTION_UP, letterHeight / 2);
		idle(100);
		assertEquals(0, mList.getFirstVisiblePosition());
		TestSupport.pullDown(mList);
		// 陈八 sorts under C, between 阿明 and 李四, so it becomes row 1 of 27.
		TestSupport.idleUntil(() -> mAdapter.getCount() == 27);
		assertEquals("陈八", names().get(1));
	}

	@Test
	public void changedPhoneAsksToImportTheNewPhoneBook() {
		// The account was last used on another phone: this login reports the change.
		Map<String, String> oldPhone = new HashMap<String, String>();
		oldPhone.put("method", "Index/login");
		oldPhone.put("user_telephone", mMe);
		oldPhone.put("user_password", "123456");
		// This device id differs from the one the shadowed TelephonyManager reports below, and
		// that difference is what sets is_change_telephone on the next login.
		oldPhone.put("user_telephone_id", "860000000000001");
		MianApp.getApi().callApi(oldPhone);
		TelephonyManager telephony = (TelephonyManager) MianApp.getApp().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("860000000000002");
		UserBean user = MianApp.getApi().login(mMe, "123456");
		assertTrue(user.getIs_change_telephone());
		Session.login(user);

		openContacts();
		// Adapter position 3 of mList, among its header views, is the row holding the change hint,
		// and it has one child while the flag is set.
		ViewGroup hintRow = mList.getAdapter().getView(3, null, mList).findViewById(R.id.container_listview_header);
		assertEquals(1, hintRow.getChildCount());
		// Here dialog 1037, showing changed_telephone_hint, is the one that offers the import.
		Dialog ask = dialog(1037);
		assertEquals(mHome.getString(R.string.changed_telephone_hint),
				((TextView) ask.findViewById(R.id.txt_view_dialog_root_content)).getText().toString());
		ask.findViewById(R.id.txt_view_dialog_root_ok).performClick();
		TestSupport.idleUntil(() -> mAdapter.getCount() == 26);
		// A finished import empties the hint row and clears the flag on the session's user.
		assertEquals(0, hintRow.getChildCount());
		assertFalse(Session.getLoginUser().getIs_change_telephone());
	}

	@Test
	public void searchFiltersByNameOrPhoneAndBackClosesTheInnermostLayer() {
		importPhoneBook();
		View search = mHome.findViewById(R.id.container_contact_list_search);
		// The search box sits in the list's header; idle(500) lets the search layer finish
		// opening.
		mList.findViewById(R.id.txt_view_contact_list_search_content).performClick();
		idle(500);
		EditText edit = search.findViewById(R.id.edit_view_contact_list_search_content);
		XListView results = search.findViewById(R.id.listview_contact_list_search_result);
		assertEquals(View.VISIBLE, search.getVisibility());
		assertEquals(View.VISIBLE, edit.getVisibility());

		edit.setText("李");
		assertEquals(List.of("李四"), TestSupport.names(results));
		// Matches 13900000005 to 13900000007 but none of 139000001xx, and the results keep pinyin
		// order.
		edit.setText("1390000000");
		assertEquals(List.of("阿明", "赵六", "周七"), TestSupport.names(results));
		edit.setText("钱");
		// With no match the result list is hidden rather than shown empty.
		assertEquals(View.GONE, results.getVisibility());

		// A result opens the contact menu over the search; back closes the menu, then the search.
		edit.setText("李");
		// Position 1 because position 0 of an XListView adapter is its pull header.
		results.performItemClick(null, 1, results.getAdapter().getItemId(1));
		View menu = mHome.findViewById(R.id.container_activity_msg_contact_list_menu_chat);
		assertEquals(View.VISIBLE, menu.getVisibility());
		idle(500);
		// Each back press closes only the topmost layer: first the menu, then the search.
		mHome.onBackPressed();
		idle(500);
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(View.VISIBLE, search.getVisibility());
		mHome.onBackPressed();
		idle(500);
		assertEquals(View.GONE, search.getVisibility());

		mList.findViewById(R.id.txt_view_contact_list_search_content).performClick();
		idle(500);
		edit.setText("李");
		results.performItemClick(null, 1, results.getAdapter().getItemId(1));
		// Item 1 of the menu opens ActivityUserInfoTa for a registered contact, including when
		// opened from a search result.
		menu.findViewById(R.id.txt_menu_item_1).performClick();
		TestSupport.follow(mHome, ActivityUserInfoTa.class);
	}

	@Test
	public void contactMenuChecksInfoHidesAndChatsAnonymously() {
		// A contact carrying the user's own number, so item 1 of its menu opens the user's own
		// info screen instead.
		mBook.add("我", mMe);
		importPhoneBook();
		View menu = mHome.findViewById(R.id.container_activity_msg_contact_list_menu_chat);

		tap("我");
		menu.findViewById(R.id.txt_menu_item_1).performClick();
		TestSupport.follow(mHome, ActivityUserInfoMy.class);
		tap("李四");
		menu.findViewById(R.id.txt_menu_item_1).performClick();
		TestSupport.follow(mHome, ActivityUserInfoTa.class);
		tap("李四");
		menu.findViewById(R.id.txt_menu_item_3).performClick();
		TestSupport.follow(mHome, ActivityChatFromFriendList.class);

		tap("赵六");
		menu.findViewById(R.id.txt_menu_item_2).performClick();
		// Item 2 hides 赵六: the row leaves the list once loading dialog 1024 is gone, and
		// ActivityHideFriends then lists him.
		TestSupport.idleUntil(() -> !names().contains("赵六") && dialog(1024) == null);
		ActivityHideFriends hidden = Robolectric.buildActivity(ActivityHideFriends.class).setup().get();
		XListView hiddenList = hidden.findViewById(R.id.listview_view_contact_list);
		TestSupport.idleUntil(() -> TestSupport.names(hiddenList).contains("赵六"));
	}

	@Test
	public void failedHideLeavesTheRowAndClosesTheLoadingDialog() {
		importPhoneBook();
		ConnectivityManager connectivity = (ConnectivityManager) MianApp.getApp()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the hide request fails.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tap("赵六");
		mHome.findViewById(R.id.container_activity_msg_contact_list_menu_chat)
				.findViewById(R.id.txt_menu_item_2).performClick();
		// Robolectric's removeDialog forgets the dialog without dismissing it: gone means closed.
		assertTrue(dialog(1024).isShowing());
		// Waits for dialog 1024 to be removed, then checks that the failed hide kept the row.
		TestSupport.idleUntil(() -> dialog(1024) == null);
		assertTrue(names().contains("赵六"));
	}

	/**
	 * Opens contacts and accepts the import prompt, returning once rows exist and dialog 1028 has
	 * gone.
	 */
	private void importPhoneBook() {
		openContacts();
		dialog(1027).findViewById(R.id.txt_view_dialog_root_ok).performClick();
		TestSupport.idleUntil(() -> mAdapter.getCount() > 0 && dialog(1028) == null);
	}

	/** Taps the contact's row, which opens the contact menu. */
	private void tap(String name) {
		// Runs 500 ms of main-looper time first, so tasks scheduled by an earlier step have run
		// before the row is tapped.
		idle(500);
		TestSupport.tapRow(mList, name);
	}

	private Dialog dialog(int id) {
		// Returns null once the activity holds no dialog under that id, which the waits above rely
		// on.
		return shadowOf(mHome).getDialogById(id);
	}

	private void openContacts() {
		// setup() takes the activity through create, start, resume and visible, so its views exist
		// and are laid out.
		mHome = Robolectric.buildActivity(ActivityHome.class).setup().get();
		mList = mHome.findViewById(R.id.listview_view_contact_list);
		ListAdapter adapter = mList.getAdapter();
		// mList's adapter may be wrapped for header and footer views; unwrapping until
		// ContactListAdapter lets mAdapter positions skip those headers.
		while (!(adapter instanceof ContactListAdapter)) {
			adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
		}
		mAdapter = (ContactListAdapter) adapter;
		// Switches home to the contacts tab; idling the main looper runs what the click posted,
		// such as showing the import prompt.
		mHome.findViewById(R.id.but_activity_msg_contact_list_contact).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> names() {
		return TestSupport.names(mList);
	}

	/** The letter header above row i, null when hidden. */
	private String alpha(int i) {
		// Builds a fresh row view for adapter row i, with no header offset.
		TextView alpha = mAdapter.getView(i, null, mList).findViewById(R.id.txt_item_contact_list_alpha);
		return alpha.getVisibility() == View.VISIBLE ? alpha.getText().toString() : null;
	}

	private String row(int i, int id) {
		return text(mAdapter.getView(i, null, mList), id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs every task that falls due within that
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
