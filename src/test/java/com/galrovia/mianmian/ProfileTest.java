/*
 * Covers the user's own profile, the avatar set from the gallery or the camera, editing of profile
 * fields, the item editor's limits, and friends' profiles. setUp gives every test a new phone
 * number and a new friend number prefix, derived from sRun. home() builds Home once per test, only
 * when a test needs it. Helpers play the outside apps: picture() writes a 40x40 JPEG, crop()
 * checks and answers the crop request, and editText() runs ActivityProfileItemEdit and hands its
 * result back through receiveResult. friends() registers accounts on StubServer and fills the
 * phone book. The tests then use idleUntil until the server, Session and the views agree, because
 * those updates arrive asynchronously.
 */
package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovia.mianmian.activity.ActivityChatFromFriendList;
import com.galrovia.mianmian.activity.ActivityChooseCity;
import com.galrovia.mianmian.activity.ActivityHome;
import com.galrovia.mianmian.activity.ActivityPersonalProfileEdit;
import com.galrovia.mianmian.activity.ActivityProfileItemEdit;
import com.galrovia.mianmian.activity.ActivityShowImage;
import com.galrovia.mianmian.activity.ActivityUserInfoMy;
import com.galrovia.mianmian.activity.ActivityUserInfoTa;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.session.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/** The app's singletons (its database) outlive a test: each test is another user and friends. */
	private static int sRun;
	/**
	 * For example, sRun 2 gives "13800000002".
	 */
	private String mPhone;
	/**
	 * For example, sRun 2 gives "1390002000"; friends() appends 1, 2, 3 or 9 to form the friends'
	 * numbers.
	 */
	private String mFriendPrefix;
	private UserBean mMe;
	private ActivityHome mHome;
	/**
	 * The user id of the first friend, used to read the remark back from the server.
	 */
	private String mWangId;

	@Before
	public void setUp() {
		sRun++;
		mPhone = "1380000000" + sRun;
		mFriendPrefix = "139000" + sRun + "000";
		mMe = TestSupport.login(mPhone);
	}

	/**
	 * Builds Home on first use and returns the same instance afterwards.
	 */
	private ActivityHome home() {
		if (mHome == null) {
			mHome = Robolectric.buildActivity(ActivityHome.class).setup().get();
		}
		return mHome;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private ActivityUserInfoMy openMyProfile() {
		home().findViewById(R.id.but_title_bar_right_avatar).performClick();
		home().findViewById(R.id.txt_activity_msg_contact_list_my_profile).performClick();
		return TestSupport.follow(home(), ActivityUserInfoMy.class);
	}

	@Test
	public void myProfileShowsSessionUserThenServerCopy() {
		// The server copy has a signature the session does not know yet.
		Map<String, String> change = new HashMap<String, String>();
		change.put("user_sign", "服务器上的签名");
		// This changes only the server copy. The Session still holds the old signature, so the
		// profile can show the new one only after it fetches from the server.
		MianApp.getApi().updateUserInfo(change);

		final ActivityUserInfoMy profile = openMyProfile();
		assertEquals(mPhone, text(profile, R.id.txt_activity_user_info_name));
		// The phone is shown in 3-4-4 groups, for example "13800000001" becomes "138-0000-0001".
		assertEquals("138-0000-000" + sRun, text(profile, R.id.txt_activity_user_info_phone));
		assertEquals("面面号:" + mMe.getUser_mianmian_id(), text(profile, R.id.txt_activity_user_info_mianmian_id));
		// The server copy arrives asynchronously, hence the polling.
		TestSupport.idleUntil(() -> text(profile, R.id.txt_activity_user_info_sign).equals("服务器上的签名"));

		profile.findViewById(R.id.img_activity_user_info_avatar).performClick();
		assertEquals(View.VISIBLE, profile.findViewById(R.id.container_activity_user_info_avatar_menu).getVisibility());
		profile.findViewById(R.id.txt_menu_item_1).performClick();
		Intent big = shadowOf(profile).getNextStartedActivity();
		assertEquals(ActivityShowImage.class.getName(), big.getComponent().getClassName());
		assertEquals(View.GONE, profile.findViewById(R.id.container_activity_user_info_avatar_menu).getVisibility());
		// Starting ActivityShowImage with the captured intent shows that the intent is enough to
		// build that screen.
		Robolectric.buildActivity(ActivityShowImage.class, big).setup();

		profile.findViewById(R.id.but_acitivty_user_info_bottom_right).performClick();
		TestSupport.follow(profile, ActivityPersonalProfileEdit.class);
	}

	/** A JPEG picture as the gallery or the camera would leave it. */
	private static File picture(File file) throws Exception {
		// The camera path's directory may not exist yet.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		// The colour is irrelevant; only the 40x40 size is checked later.
		bitmap.eraseColor(0xff336699);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** The view shows the 40x40 test picture (the default avatar is 48x48). */
	private static boolean showsPicture(ImageView view) {
		// Anything other than a BitmapDrawable cannot be the test picture.
		if (!(view.getDrawable() instanceof BitmapDrawable)) {
			return false;
		}
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return shown.getWidth() == 40 && shown.getHeight() == 40;
	}

	/** Plays the crop app: checks its request and writes the 1:1 crop where the screen asked. */
	private static void crop(Activity screen, File from) throws Exception {
		Intent crop = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(1, crop.getIntExtra("aspectX", 0));
		assertEquals(1, crop.getIntExtra("aspectY", 0));
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The crop must be written to MianConstant.f_avatar_crop; copying the picture there plays
		// the crop app's output.
		assertEquals(MianConstant.f_avatar_crop, out.getPath());
		Files.copy(from.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The result intent is empty because the screen reads the file from the path it chose
		// itself.
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent());
	}

	@Test
	public void pickedPictureBecomesTheAvatarEverywhere() throws Exception {
		final ActivityUserInfoMy profile = openMyProfile();
		profile.findViewById(R.id.img_activity_user_info_avatar).performClick();
		profile.findViewById(R.id.txt_menu_item_2).performClick();
		Intent pick = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// Before the upload, Home's avatar is not the 40x40 picture.
		assertFalse(showsPicture((ImageView) mHome.findViewById(R.id.but_title_bar_right_avatar)));
		File picked = picture(new File(profile.getCacheDir(), "picked.jpg"));
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		crop(profile, picked);

		// The Session URL stays empty until the upload finishes.
		TestSupport.idleUntil(() -> !Session.getUserAvatarUrl().isEmpty());
		String url = Session.getUserAvatarUrl();
		// The stored URL is rooted at the server address given in the mianmian.server system
		// property.
		assertTrue(url.startsWith(System.getProperty("mianmian.server")));
		assertEquals(url, MianApp.getApi().getUserInfo(Session.getUserId()).getUser_head_image());
		final ImageView homeAvatar = mHome.findViewById(R.id.but_title_bar_right_avatar);
		final ImageView profileAvatar = profile.findViewById(R.id.img_activity_user_info_avatar);
		// Home and the profile screen each reload the avatar separately, so both are polled.
		TestSupport.idleUntil(() -> showsPicture(homeAvatar) && showsPicture(profileAvatar));
	}

	@Test
	public void failedUploadOfATakenPhotoClosesTheLoadingDialog() throws Exception {
		final ActivityUserInfoMy profile = openMyProfile();
		profile.findViewById(R.id.img_activity_user_info_avatar).performClick();
		profile.findViewById(R.id.txt_menu_item_3).performClick();
		Intent camera = shadowOf(profile).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The photo is written where the screen asked through EXTRA_OUTPUT. The null result data
		// means the screen has to read that file.
		File taken = picture(new File(photo.getPath()));
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);

		StubServer.get().stop(); // the storage is gone; the setting still points at it
		crop(profile, taken);
		// Robolectric's removeDialog forgets the dialog without dismissing it: gone means closed.
		assertNotNull(shadowOf(profile).getDialogById(1024));
		TestSupport.idleUntil(() -> shadowOf(profile).getDialogById(1024) == null);
		assertEquals(profile.getString(R.string.avatar_upload_failed), ShadowToast.getTextOfLatestToast());
		// After the failure, no avatar URL has been stored.
		assertEquals("", Session.getUserAvatarUrl());
	}

	/** Runs the text editor the row opened: types the text, taps Ok, hands the result back. */
	private static void editText(Activity caller, String expectedTitle, String text) {
		Intent open = shadowOf(caller).getNextStartedActivity();
		ActivityProfileItemEdit editor = Robolectric.buildActivity(ActivityProfileItemEdit.class, open).setup().get();
		// The editor's title is "编辑" followed by the field's name.
		assertEquals("编辑" + expectedTitle, text(editor, R.id.txt_title_bar_title));
		((EditText) editor.findViewById(R.id.edit_activity_profile_item_edit)).setText(text);
		editor.findViewById(R.id.txt_title_bar_right).performClick();
		assertTrue(editor.isFinishing());
		// Delivers the editor's result code and intent to the caller as the system would.
		shadowOf(caller).receiveResult(open, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	@Test
	public void editedFieldsReachServerSessionAndProfile() {
		final ActivityUserInfoMy profile = openMyProfile();
		profile.findViewById(R.id.but_acitivty_user_info_bottom_right).performClick();
		final ActivityPersonalProfileEdit edit = TestSupport.follow(profile, ActivityPersonalProfileEdit.class);
		ListView rows = edit.findViewById(R.id.listview_activity_personal_profile_edit);

		// Rows in order, as this test drives them: 0 name, 1 sex, 2 city, 3 birthday, 4 signature.
		TestSupport.clickRow(rows, 0);
		editText(edit, "昵称", "小面");
		TestSupport.idleUntil(() -> "小面".equals(Session.getUserName()));

		TestSupport.clickRow(rows, 1);
		// Dialog 1025 chooses the sex. Female shows as "女" in the Session but is stored as "1" on
		// the server, as the combined check below shows.
		shadowOf(edit).getDialogById(1025).findViewById(R.id.txt_view_dialog_sex_female).performClick();
		TestSupport.idleUntil(() -> "女".equals(Session.getUserSex()));

		TestSupport.clickRow(rows, 2);
		Intent open = shadowOf(edit).getNextStartedActivity();
		ActivityChooseCity city = Robolectric.buildActivity(ActivityChooseCity.class, open).setup().get();
		ListView regions = city.findViewById(R.id.listview_view_contact_list);
		int beijing = 2;
		// getView positions count the header views, hence the offset; clickRow is given the bare
		// data index.
		View row = regions.getAdapter().getView(beijing + regions.getHeaderViewsCount(), null, regions);
		assertEquals("B北京", text(row, R.id.txt_item_city_choose_alpha) + text(row, R.id.txt_item_city_choose_name));
		TestSupport.clickRow(regions, beijing);
		assertEquals(Activity.RESULT_OK, shadowOf(city).getResultCode());
		shadowOf(edit).receiveResult(open, Activity.RESULT_OK, shadowOf(city).getResultIntent());
		TestSupport.idleUntil(() -> "北京".equals(Session.getUserAddress()));

		TestSupport.clickRow(rows, 3);
		Dialog date = shadowOf(edit).getDialogById(1026);
		((DatePicker) date.findViewById(R.id.datepicker_view_dialog_select_date)).updateDate(1990, 2, 5);
		date.findViewById(R.id.txt_view_dialog_root_ok).performClick();
		TestSupport.idleUntil(() -> "1990/03/05".equals(Session.getUserBirthday()));

		TestSupport.clickRow(rows, 4);
		editText(edit, "个性签名", "新签名");
		TestSupport.idleUntil(() -> "新签名".equals(Session.getUserSign()));

		UserBean server = MianApp.getApi().getUserInfo(Session.getUserId());
		// Checking all five fields in one string shows every mismatch at once.
		assertEquals("小面|1|北京|1990/03/05|新签名", server.getUser_name() + "|" + server.getUser_sex() + "|"
				+ server.getUser_address() + "|" + server.getUser_birth_time() + "|" + server.getUser_sign());
		// The first data row, after the headers, now shows the new name.
		assertEquals("小面", text(rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows), R.id.txt_profile_item_value));
		TestSupport.idleUntil(() -> text(profile, R.id.txt_activity_user_info_name).equals("小面")
				&& text(profile, R.id.txt_activity_user_info_city).equals("北京")
				&& text(profile, R.id.txt_activity_user_info_sign).equals("新签名"));
		// Selected means female, the same as for the friend created with sex "1".
		assertTrue(profile.findViewById(R.id.txt_activity_user_info_sex).isSelected());
	}

	@Test
	public void itemEditorRefusesEmptyInputAndCountsDownItsLimit() {
		Bundle bundle = new Bundle();
		bundle.putString("title", "昵称");
		bundle.putString("content", "小面");
		// The editor reads the title, content and limit_count keys from this bundle.
		bundle.putInt("limit_count", 15);
		ActivityProfileItemEdit editor = Robolectric.buildActivity(ActivityProfileItemEdit.class,
				new Intent().putExtra("bundle", bundle)).setup().get();
		EditText input = editor.findViewById(R.id.edit_activity_profile_item_edit);
		// A limit of 15 minus the 2 characters of "小面" leaves 13.
		assertEquals("13", text(editor, R.id.txt_activity_profile_item_edit_limit_count));
		// Seventeen characters are typed and cut to 15, which brings the counter to 0.
		input.setText("一二三四五六七八九十一二三四五六七");
		assertEquals("一二三四五六七八九十一二三四五", input.getText().toString());
		assertEquals("0", text(editor, R.id.txt_activity_profile_item_edit_limit_count));
		// Input that is only spaces counts as no input: a toast appears and the editor stays open.
		input.setText("   ");
		editor.findViewById(R.id.txt_title_bar_right).performClick();
		assertEquals(editor.getString(R.string.no_input), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
	}

	/** Three registered friends (fewer are not listed) and one phone with no account. */
	private void friends() {
		// Only this friend has sex "1"; the fourth phone book number, ending in 9, gets no
		// account.
		mWangId = StubServer.get().createUser(mFriendPrefix + "1", "123456", "1");
		StubServer.get().createUser(mFriendPrefix + "2", "123456", "0");
		StubServer.get().createUser(mFriendPrefix + "3", "123456", "0");
		TestSupport.phoneBook().add("老王", mFriendPrefix + "1").add("张三", mFriendPrefix + "2")
				.add("李四", mFriendPrefix + "3").add("小李", mFriendPrefix + "9");
		// The friend list is refreshed after the phone book is filled, so the list takes these
		// entries in.
		MianApp.getApi().refreshFriends();
	}

	/** Home's contact list: the names it shows. */
	private List<String> contactNames() {
		return TestSupport.names((ListView) home().findViewById(R.id.listview_view_contact_list));
	}

	/** Taps the contact in Home's list, then "check info" in the menu that opens. */
	private ActivityUserInfoTa openContact(String name) {
		home().findViewById(R.id.but_activity_msg_contact_list_contact).performClick();
		// The contact list fills asynchronously.
		TestSupport.idleUntil(() -> contactNames().contains(name));
		// Positions in names() match the row indexes that clickRow takes.
		TestSupport.clickRow((ListView) home().findViewById(R.id.listview_view_contact_list), contactNames().indexOf(name));
		assertEquals(View.VISIBLE, home().findViewById(R.id.container_activity_msg_contact_list_menu_chat).getVisibility());
		home().findViewById(R.id.txt_menu_item_1).performClick();
		return TestSupport.follow(home(), ActivityUserInfoTa.class);
	}

	@Test
	public void friendsProfileRemarkAndChats() {
		friends();
		final ActivityUserInfoTa wang = openContact("老王");
		// For example, sRun 1 gives "139-0001-0001".
		TestSupport.idleUntil(() -> text(wang, R.id.txt_activity_user_info_phone).equals(
				"139-000" + sRun + "-0001"));
		assertEquals("老王", text(wang, R.id.txt_activity_user_info_name));
		assertTrue(wang.findViewById(R.id.txt_activity_user_info_sex).isSelected());

		wang.findViewById(R.id.but_activity_user_info_remark).performClick();
		editText(wang, "备注", "王哥");
		TestSupport.idleUntil(() -> text(wang, R.id.txt_activity_user_info_name).equals("王哥"));
		// The remark is saved on the server as the friend's mark name and replaces the name in the
		// contact list.
		assertEquals("王哥", MianApp.getApi().getUserInfo(mWangId).getUser_mark_name());
		TestSupport.idleUntil(() -> contactNames().contains("王哥") && !contactNames().contains("老王"));

		wang.findViewById(R.id.but_acitivty_user_info_bottom_left).performClick();
		// The bottom-left button opens an anonymous chat, and the bottom-right one a real-name
		// chat.
		assertTrue(TestSupport.follow(wang, ActivityChatFromFriendList.class).getIntent().getBundleExtra("bundle")
				.getBoolean("is_anonymous"));
		// The screen is opened again by the remark name, because the previous one led into the
		// chat.
		ActivityUserInfoTa again = openContact("王哥");
		again.findViewById(R.id.but_acitivty_user_info_bottom_right).performClick();
		assertFalse(TestSupport.follow(again, ActivityChatFromFriendList.class).getIntent().getBundleExtra("bundle")
				.getBoolean("is_anonymous"));
	}

	@Test
	public void contactWithoutAccountHasNoRealNameChat() {
		friends();
		final ActivityUserInfoTa li = openContact("小李");
		TestSupport.idleUntil(() -> text(li, R.id.txt_activity_user_info_name).equals("小李"));
		View real = li.findViewById(R.id.but_acitivty_user_info_bottom_right);
		// For a contact without an account, the real-name button shows as selected and starts
		// nothing. The anonymous chat still opens.
		assertTrue(real.isSelected());
		real.performClick();
		assertNull(shadowOf(li).getNextStartedActivity());
		li.findViewById(R.id.but_acitivty_user_info_bottom_left).performClick();
		TestSupport.follow(li, ActivityChatFromFriendList.class);
	}
}
