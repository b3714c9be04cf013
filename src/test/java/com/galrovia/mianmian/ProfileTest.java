package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.view.View;
import android.widget.TextView;

import com.galrovia.mianmian.activity.ActivityHome;
import com.galrovia.mianmian.activity.ActivityPersonalProfileEdit;
import com.galrovia.mianmian.activity.ActivityShowImage;
import com.galrovia.mianmian.activity.ActivityUserInfoMy;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.session.Session;

import org.junit.Before;
import server.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private static final String ME = "13800000001";
	private UserBean mMe;
	private ActivityHome mHome;

	@Before
	public void setUp() {
		StubServer.start();
		mMe = TestSupport.login(ME);
		mHome = Robolectric.buildActivity(ActivityHome.class).setup().get();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private ActivityUserInfoMy openMyProfile() {
		mHome.findViewById(R.id.but_title_bar_right_avatar).performClick();
		mHome.findViewById(R.id.txt_activity_msg_contact_list_my_profile).performClick();
		return TestSupport.follow(mHome, ActivityUserInfoMy.class);
	}

	@Test
	public void myProfileShowsSessionUserThenServerCopy() {
		// The server copy has a signature the session does not know yet.
		Map<String, String> change = new HashMap<String, String>();
		change.put("user_sign", "服务器上的签名");
		MianApp.getApi().updateUserInfo(change);

		final ActivityUserInfoMy profile = openMyProfile();
		assertEquals(ME, text(profile, R.id.txt_activity_user_info_name));
		assertEquals("138-0000-0001", text(profile, R.id.txt_activity_user_info_phone));
		assertEquals("面面号:" + mMe.getUser_mianmian_id(), text(profile, R.id.txt_activity_user_info_mianmian_id));
		TestSupport.idleUntil(() -> text(profile, R.id.txt_activity_user_info_sign).equals("服务器上的签名"));

		profile.findViewById(R.id.img_activity_user_info_avatar).performClick();
		assertEquals(View.VISIBLE, profile.findViewById(R.id.container_activity_user_info_avatar_menu).getVisibility());
		profile.findViewById(R.id.txt_menu_item_1).performClick();
		Intent big = shadowOf(profile).getNextStartedActivity();
		assertEquals(ActivityShowImage.class.getName(), big.getComponent().getClassName());
		assertEquals(View.GONE, profile.findViewById(R.id.container_activity_user_info_avatar_menu).getVisibility());
		Robolectric.buildActivity(ActivityShowImage.class, big).setup();

		profile.findViewById(R.id.but_acitivty_user_info_bottom_right).performClick();
		TestSupport.follow(profile, ActivityPersonalProfileEdit.class);
	}

	/** A JPEG picture as the gallery or the camera would leave it. */
	private static File picture(File file) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff336699);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** The view shows the 40x40 test picture (the default avatar is 48x48). */
	private static boolean showsPicture(ImageView view) {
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
		assertEquals(MianConstant.f_avatar_crop, out.getPath());
		java.nio.file.Files.copy(from.toPath(), new File(out.getPath()).toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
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
		assertFalse(showsPicture((ImageView) mHome.findViewById(R.id.but_title_bar_right_avatar)));
		File picked = picture(new File(profile.getCacheDir(), "picked.jpg"));
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		crop(profile, picked);

		TestSupport.idleUntil(() -> !Session.getUserAvatarUrl().isEmpty());
		String url = Session.getUserAvatarUrl();
		assertTrue(url.startsWith(System.getProperty("mianmian.server")));
		assertEquals(url, MianApp.getApi().getUserInfo(Session.getUserId()).getUser_head_image());
		final ImageView homeAvatar = mHome.findViewById(R.id.but_title_bar_right_avatar);
		final ImageView profileAvatar = profile.findViewById(R.id.img_activity_user_info_avatar);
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
		File taken = picture(new File(photo.getPath()));
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);

		StubServer.get().stop();
		crop(profile, taken);
		// Robolectric's removeDialog forgets the dialog without dismissing it: gone means closed.
		assertNotNull(shadowOf(profile).getDialogById(1024));
		TestSupport.idleUntil(() -> shadowOf(profile).getDialogById(1024) == null);
		assertEquals(profile.getString(R.string.avatar_upload_failed), ShadowToast.getTextOfLatestToast());
		assertEquals("", Session.getUserAvatarUrl());
	}
}
