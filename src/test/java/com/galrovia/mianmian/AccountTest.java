/*
 * Drives the account screens under Robolectric against the StubServer that setUp starts for each
 * test: auto login from the splash, registration by SMS code, login, password reset, password
 * change and logout. Each test builds an activity, fills and clicks its views through the type and
 * click helpers, then gives TestSupport.follow the activity and the expected next screen class and
 * keeps working on the activity it returns. Time moves only through waitFor, which idles the main
 * looper, so countdowns and splash delays pass without real waiting. Results are checked on
 * Session, toasts, view state and direct MianApp.getApi() calls.
 */
package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovia.mianmian.activity.ActivityChangePassword;
import com.galrovia.mianmian.activity.ActivityForgetPassword;
import com.galrovia.mianmian.activity.ActivityHome;
import com.galrovia.mianmian.activity.ActivityIdentifyCode;
import com.galrovia.mianmian.activity.ActivityLogin;
import com.galrovia.mianmian.activity.ActivityLoginPre;
import com.galrovia.mianmian.activity.ActivityRegister;
import com.galrovia.mianmian.activity.ActivitySetting;
import com.galrovia.mianmian.activity.ActivitySplash;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.config.Setting;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.util.rongyun.RongYunController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import server.StubServer;

/** The account jobs through their screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The first user's phone in every test; the second and third users in the logout test use
	 * their own numbers.
	 */
	private static final String PHONE = "13800000001";

	/**
	 * Set anew in setUp; smsCode and smsTo read back the codes this server has sent.
	 */
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = StubServer.start();
		Setting.isFirstLaunched(); // not the first launch: the splash routes at once
	}

	@Test
	public void autoLoginWithSavedTokenOpensHomeElseLogin() {
		UserBean user = TestSupport.login(PHONE);
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		// One second of looper time is what the test gives the splash to route.
		waitFor(1000);
		TestSupport.follow(splash, ActivityHome.class);
		assertEquals(user.getUser_id(), Session.getUserId());
		assertEquals(user.getUser_token(), Session.getUserToken());

		StubServer.start(); // a fresh server knows no token
		// The saved token is now unknown to the server, so this splash must go to ActivityLoginPre
		// instead of home.
		splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		waitFor(1000);
		TestSupport.follow(splash, ActivityLoginPre.class);
	}

	@Test
	public void registerWithSmsCode() {
		ActivityLoginPre pre = Robolectric.buildActivity(ActivityLoginPre.class).setup().get();
		click(pre, R.id.txt_activity_login_pre_register);
		ActivityRegister register = TestSupport.follow(pre, ActivityRegister.class);
		type(register, R.id.edit_activity_register_name, PHONE);
		type(register, R.id.edit_activity_register_password, "abc123");
		// This choice is checked at the end as the session sex 女.
		click(register, R.id.txt_activity_register_female);
		click(register, R.id.txt_activity_register_ok);

		ActivityIdentifyCode identify = TestSupport.follow(register, ActivityIdentifyCode.class);
		TextView hint = identify.findViewById(R.id.txt_activity_identify_code_send_hint);
		TextView getCode = identify.findViewById(R.id.txt_activity_identify_code_get_code);
		// The hint naming the phone marks the first code as sent, so smsCode can be read next.
		TestSupport.idleUntil(() -> hint.getText().toString().contains(PHONE));
		String code = mServer.smsCode(PHONE);
		assertNotNull(code);
		// assertCountdown idles a full 59 seconds, which is why the code button is unlocked and
		// can resend on the next line.
		assertCountdown(getCode);
		click(identify, R.id.txt_activity_identify_code_get_code);
		// Both sends must reach the phone: the first code and the one the resend produced.
		TestSupport.idleUntil(() -> mServer.smsTo(PHONE).size() == 2);

		click(identify, R.id.txt_activity_identify_code_ok);
		// The code field is still empty, and this toast is asserted with no idling in between.
		assertEquals(identify.getString(R.string.pls_input_code), ShadowToast.getTextOfLatestToast());
		type(identify, R.id.edit_activity_identify_code, code); // the first code is no longer valid
		click(identify, R.id.txt_activity_identify_code_ok);
		// The server's own message for the stale code comes back as the toast.
		TestSupport.idleUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

		// smsCode now returns the code of the second send.
		type(identify, R.id.edit_activity_identify_code, mServer.smsCode(PHONE));
		click(identify, R.id.txt_activity_identify_code_ok);
		TestSupport.follow(identify, ActivityHome.class);
		assertTrue(Session.isLogined());
		assertEquals(PHONE, Session.getUserPhone());
		assertEquals("女", Session.getUserSex());
		// Reaching home must also finish the register screen and the screen before it.
		assertTrue(register.isFinishing() && pre.isFinishing());
	}

	@Test
	public void loginPrefillsLastPhoneAndShowsServerMsg() {
		mServer.createUser(PHONE, "abc123", "0");
		ActivityLoginPre pre = Robolectric.buildActivity(ActivityLoginPre.class).setup().get();
		click(pre, R.id.txt_activity_login_pre_login);
		ActivityLogin login = TestSupport.follow(pre, ActivityLogin.class);
		type(login, R.id.edit_activity_login_name, PHONE);
		type(login, R.id.edit_activity_login_password, "wrong1");
		click(login, R.id.txt_activity_login_ok);
		// A wrong password shows the server's message text as the toast.
		TestSupport.idleUntil(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));

		type(login, R.id.edit_activity_login_password, "abc123");
		click(login, R.id.txt_activity_login_ok);
		TestSupport.follow(login, ActivityHome.class);
		assertEquals(PHONE, Session.getUserPhone());

		// A freshly built login screen must show the last phone already in the name field.
		login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		assertEquals(PHONE, text(login, R.id.edit_activity_login_name));
	}

	@Test
	public void forgottenPasswordResetsAndLogsIn() {
		mServer.createUser(PHONE, "old123", "0");
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		click(login, R.id.txt_activity_login_forget_password);
		ActivityForgetPassword forget = TestSupport.follow(login, ActivityForgetPassword.class);
		type(forget, R.id.edit_activity_forget_password_name, PHONE);
		click(forget, R.id.txt_activity_forget_password_get_code);
		// The countdown is checked only once the server holds a code for the phone.
		TestSupport.idleUntil(() -> mServer.smsCode(PHONE) != null);
		assertCountdown(forget.findViewById(R.id.txt_activity_forget_password_get_code));

		type(forget, R.id.edit_activity_forget_password_new, "new123");
		type(forget, R.id.edit_activity_forget_password_code, mServer.smsCode(PHONE));
		click(forget, R.id.txt_activity_forget_password_ok);
		TestSupport.follow(forget, ActivityHome.class);
		assertEquals(PHONE, Session.getUserPhone());
		assertTrue(login.isFinishing());
		// Direct API logins confirm the reset: state 0 with the old password, 1 with the new.
		assertEquals(0, MianApp.getApi().login(PHONE, "old123").getState());
		assertEquals(1, MianApp.getApi().login(PHONE, "new123").getState());
	}

	/** A screen that only goes to the background keeps counting; zero unlocks the code button. */
	@Test
	public void forgetPasswordCountdownRunsOnInBackground() {
		mServer.createUser(PHONE, "old123", "0");
		ActivityController<ActivityForgetPassword> controller = Robolectric.buildActivity(ActivityForgetPassword.class).setup();
		ActivityForgetPassword forget = controller.get();
		type(forget, R.id.edit_activity_forget_password_name, PHONE);
		click(forget, R.id.txt_activity_forget_password_get_code);
		TestSupport.idleUntil(() -> mServer.smsCode(PHONE) != null);
		// Pause, saveInstanceState and stop, as when the screen goes to the background; it is not
		// destroyed.
		controller.pause().saveInstanceState(new Bundle()).stop();
		assertCountdown(forget.findViewById(R.id.txt_activity_forget_password_get_code));
	}

	@Test
	public void changePasswordFromSettings() {
		TestSupport.login(PHONE);
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		ListView list = setting.findViewById(R.id.listview_view_contact_list);
		// Two positions in is the second adapter row after any header views, the row this test
		// expects to open the password change.
		int position = list.getHeaderViewsCount() + 1;
		// The adapter's own id for that position is passed, as a real tap would report it.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		ActivityChangePassword change = TestSupport.follow(setting, ActivityChangePassword.class);
		// The test expects 123456 to be the current password of the user TestSupport.login made.
		type(change, R.id.edit_activity_reset_password_current, "123456");
		type(change, R.id.edit_activity_reset_password_new, "abc123");
		type(change, R.id.edit_activity_reset_password_new_confirm, "abc124");
		click(change, R.id.txt_title_bar_right);
		// The mismatch is reported at once, with no idling before the toast is read.
		assertEquals(change.getString(R.string.pls_keep_new_password_same), ShadowToast.getTextOfLatestToast());

		type(change, R.id.edit_activity_reset_password_new_confirm, "abc123");
		click(change, R.id.txt_title_bar_right);
		TestSupport.idleUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// The new password must now log in with state 1.
		assertEquals(1, MianApp.getApi().login(PHONE, "abc123").getState());
	}

	@Test
	public void logoutFromSettingsThenStartGoesToLoginAndAnotherUserSeesNoConversationOfTheFirst() {
		UserBean me = TestSupport.login(PHONE);
		String token = me.getUser_token();
		TestSupport.foreground(true);
		// The third user sends into conversation c1, so the first user's ConversationManager holds
		// c1 before logout.
		TestSupport.imUser("13800000003").sendText(me.getUser_id(), "c1", "在吗");
		TestSupport.idleUntil(() -> RongYunController.getInstance().getConversationManager().getConversation("c1") != null);
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		click(setting, R.id.txt_view_setting_logout);
		// Confirms the logout in the dialog the button opens.
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_view_dialog_root_ok).performClick();
		TestSupport.follow(setting, ActivityLoginPre.class);
		assertFalse(Session.isLogined());
		assertTrue(setting.isFinishing());
		// After logout the old token must fail: tokenLogin returns state 0.
		assertEquals(0, MianApp.getApi().tokenLogin(token).getState());

		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		// With no session left, the splash must route to ActivityLoginPre within 2.5 seconds.
		waitFor(2500);
		ActivityLoginPre pre = TestSupport.follow(splash, ActivityLoginPre.class);

		mServer.createUser("13800000002", "abc123", "0");
		click(pre, R.id.txt_activity_login_pre_login);
		ActivityLogin login = TestSupport.follow(pre, ActivityLogin.class);
		type(login, R.id.edit_activity_login_name, "13800000002");
		type(login, R.id.edit_activity_login_password, "abc123");
		click(login, R.id.txt_activity_login_ok);
		ActivityHome home = TestSupport.follow(login, ActivityHome.class);
		// The second user's home list must show its empty hint, so nothing of c1 carries over from
		// the first user.
		TestSupport.idleUntil(() -> home.findViewById(R.id.img_listview_empty_hint).getVisibility() == View.VISIBLE);
	}

	/** The button counts down from 59 s while locked and unlocks at zero. */
	private static void assertCountdown(TextView getCode) {
		assertTrue(getCode.isSelected());
		// After 58 of the 59 seconds the button reads 1s and is still selected, that is, locked.
		waitFor(58000);
		assertEquals("1s", getCode.getText().toString());
		assertTrue(getCode.isSelected());
		// The last second unlocks it and the text turns to get_identify_code_again.
		waitFor(1000);
		assertFalse(getCode.isSelected());
		assertEquals(getCode.getContext().getString(R.string.get_identify_code_again), getCode.getText().toString());
	}

	private static void waitFor(int millis) {
		// Advances the main looper's clock and runs whatever falls due, so posted delays fire
		// without sleeping.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void click(Activity activity, int id) {
		// performClick runs the view's click listener as a tap would.
		activity.findViewById(id).performClick();
	}

	/**
	 * setText replaces the whole field, so typing into the same field again overwrites the earlier
	 * value.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
