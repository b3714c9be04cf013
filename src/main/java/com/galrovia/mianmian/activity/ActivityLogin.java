/*
 * Signs a user in with phone and password, with the phone field prefilled from the last phone that
 * logged in. A successful login stores the user in the session, opens the home screen and
 * finishes. The reset-password and registration screens open the home screen themselves and
 * broadcast an action on which this screen's receiver finishes. Leaving by back needs two presses
 * within two seconds.
 */
package com.galrovia.mianmian.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseActivity;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.BaseBroadcastReceiver;
import com.galrovia.mianmian.util.MianUtil;

import java.util.ArrayList;
import java.util.List;

public class ActivityLogin extends BaseActivity {
	private EditText mEditName;
	private EditText mEditPassword;
	private boolean mIsLogining;

	@Override
	protected void initViews() {
		getViewById(R.id.txt_activity_login_ok, "doLogin", this);
		ImageView imgTop = getViewById(R.id.img_activity_login_top);
		int imgWidth = (int) (MianApp.mScreenWidth - 70 * MianApp.mScreenDensity);
		MianUtil.displayLocalImageScaledByGivenWidth(imgTop, R.drawable.img_logo_top, imgWidth);

		mEditName = getViewById(R.id.edit_activity_login_name);
		mEditPassword = getViewById(R.id.edit_activity_login_password);

		getViewById(R.id.txt_activity_login_forget_password, "doForgetPassword", this);
		getViewById(R.id.txt_activity_login_register, "doRegister", this);

		// With a remembered phone, focus moves to the password field.
		String phone = Session.getLastLoginedUserTelephone();
		if (!TextUtils.isEmpty(phone)) {
			mEditName.setText(phone);
			mEditPassword.requestFocus();
		}

		List<String> actions = new ArrayList<String>();
		actions.add("BC_FINISH_ACTIVITY_AFTER_RESET_PASSWORD");
		actions.add("BC_FINISH_ACTIVITY_AFTER_REGISTER");
		// Reset and register screens open ActivityHome themselves; this receiver closes the login
		// screen behind them.
		mReceiver = new BaseBroadcastReceiver(this, actions) {

			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
	}

	public void doLogin() {
		if (mIsLogining) {
			MianUtil.showToast(R.string.logining_pls_wait);
			return;
		}

		if (!MianUtil.isValidPhoneNum(mEditName)) {
			return;
		}
		if (!MianUtil.checkEditInput(mEditPassword)) {
			MianUtil.showToast(R.string.pls_input_password);
			return;
		}

		MianUtil.hideInputManager(mEditPassword);

		final String phone = mEditName.getText().toString().trim();
		final String password = mEditPassword.getText().toString().trim();

		mIsLogining = true;
		showLoadingDialogNotCancelable();
		new SimpleTask<UserBean>() {

			@Override
			protected UserBean doInBackGround() {
				return MianApp.getApi().login(phone, password);
			}

			@Override
			protected void onPostExcute(UserBean bean) {
				// Same success rule as reset and registration: state 1 and a non-empty Rongyun
				// token. mIsLogining is cleared after either outcome, so a failed login can be
				// retried.
				if ((bean.getState() == 1) && !TextUtils.isEmpty(bean.getRongyun_user_token())) {
					Session.login(bean);
					MianUtil.startActivity(ActivityLogin.this, ActivityHome.class);
					finish();
				} else {
					MianUtil.showToast(bean.getMsg());
				}
				mIsLogining = false;
				dismissLoadingDialogNotCancelable();
			}
		};
	}

	public void doForgetPassword() {
		MianUtil.startActivity(this, ActivityForgetPassword.class);
	}

	public void doRegister() {
		MianUtil.startActivity(this, ActivityRegister.class);
	}

	private long mLastClickTime;

	@Override
	public void onBackPressed() {
		long cur = System.currentTimeMillis();
		// The first press only shows a toast and stores the time; a second press within 2000 ms
		// exits. Example: presses at 10000 and 11500 are 1500 apart, so back goes through; a press
		// at 12500 would be 2500 after the stored time and shows the toast again.
		if (cur - mLastClickTime > 2000) {
			MianUtil.showToast(R.string.press_back_again_to_exit_app);
			mLastClickTime = cur;
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_login;
	}
}
