/*
 * Lets a user reset a forgotten password by phone. A tap on the code label asks the server to text
 * a verification code and starts a per-second countdown on that label. The confirm button then
 * sends the phone, the new password and the code. The label's selected state is the "countdown
 * running" flag, shared by doGetCode, the countdown runnable and the failure handler. A successful
 * reset logs the returned user into the session, opens the home screen and finishes with a
 * broadcast action that the login screens listen for to close themselves.
 */
package com.galrovia.mianmian.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseActivity;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.MianUtil;

public class ActivityForgetPassword extends BaseActivity {
	private EditText mEditPhone;
	private EditText mEditPassword;
	private EditText mEditCode;
	private TextView mTxtGetCode;

	/**
	 * Seconds left on the code countdown. Each tick decrements first, so starting from 60 the
	 * label shows 59s down to 1s and then resets to 60.
	 */
	private int mCurrentTime = 60;

	private boolean mIsDoing;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Phone and password come back from the saved state; the typed code is not saved, so the
	    // user must enter it again.
	    if(savedInstanceState != null) {
			mEditPhone.setText(savedInstanceState.getString("saved_input_phone"));
			mEditPassword.setText(savedInstanceState.getString("saved_input_password"));
			mTxtGetCode.setText(R.string.get_identify_code_again);
		}
    }

	protected void initViews() {
		getViewByIdWithFinish(R.id.container_activity_forget_password_back);

		mEditPhone = getViewById(R.id.edit_activity_forget_password_name);
		mEditPassword = getViewById(R.id.edit_activity_forget_password_new);
		mEditCode = getViewById(R.id.edit_activity_forget_password_code);

		mTxtGetCode = getViewById(R.id.txt_activity_forget_password_get_code, "doGetCode", this);
		getViewById(R.id.txt_activity_forget_password_ok, "doOk", this);

		ImageView imgTop = getViewById(R.id.img_activity_forget_password_top);
		// Logo width is the screen width less 70 dp in pixels: a 1080 px screen at density 3 gives
		// 1080 - 210 = 870.
		int imgWidth = (int) (MianApp.mScreenWidth - 70 * MianApp.mScreenDensity);
		MianUtil.displayLocalImageScaledByGivenWidth(imgTop, R.drawable.img_logo_top, imgWidth);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// After a restore, onCreate shows the "get again" text instead of a running count.
			outState.putString("saved_input_phone", mEditPhone.getText().toString().trim());
			outState.putString("saved_input_password", mEditPassword.getText().toString().trim());
		}
	}

	public void doGetCode() {
		// A selected label means a countdown is running, so repeated taps send no second request.
		if (mTxtGetCode.isSelected()) {
			return;
		}
		if (MianUtil.isValidPhoneNum(mEditPhone)) {
			// Selecting the label and starting the countdown before the reply arrives blocks
			// double taps; the failure branch below undoes both and resets the count to 60.
			mTxtGetCode.setSelected(true);
			mTxtGetCode.post(mTimeRunnable);
			new SimpleTask<NormalResultBean>() {

				@Override
				protected NormalResultBean doInBackGround() {
					String phone = mEditPhone.getText().toString().trim();
					return MianApp.getApi().sendForgetCode(phone);
				}

				@Override
				protected void onPostExcute(NormalResultBean t) {
					if (!t.getState()) {
						MianUtil.showToast("获取验证码失败 " + t.getMsg());
						mTxtGetCode.setSelected(false);
						mCurrentTime = 60;
						mTxtGetCode.setText(R.string.get_identify_code_again);
						mTxtGetCode.removeCallbacks(mTimeRunnable);
					}
				}
			};
		}
	}

	public void doOk() {
		// Blocks a second reset while one is pending; the result handler clears it whichever way
		// the request ends, so a failed attempt can be retried.
		if (mIsDoing) {
			MianUtil.showToast(R.string.reseting_pls_wait);
			return;
		}

		// Checks run phone, then password, then code, and stop at the first failure; no toast is
		// shown here for the phone check.
		if (!MianUtil.isValidPhoneNum(mEditPhone)) {
			return;
		}
		if (!MianUtil.checkEditInput(mEditPassword)) {
			MianUtil.showToast(R.string.pls_input_password);
			return;
		}
		if (!MianUtil.checkEditInput(mEditCode)) {
			MianUtil.showToast(R.string.pls_input_code);
			return;
		}

		final String phone = mEditPhone.getText().toString().trim();
		final String newPassword = mEditPassword.getText().toString().trim();
		final String code = mEditCode.getText().toString().trim();
		mIsDoing = true;
		showLoadingDialog();
		new SimpleTask<UserBean>() {

			@Override
			protected UserBean doInBackGround() {
				return MianApp.getApi().resetPassword(phone, newPassword, code);
			}

			@Override
			protected void onPostExcute(UserBean t) {
				dismissLoadingDialog();
				mIsDoing = false;
				// Success needs both state 1 and a non-empty Rongyun token; anything else shows
				// the server's message and keeps the screen open.
				if ((t.getState() == 1) && !TextUtils.isEmpty(t.getRongyun_user_token())) {
					Session.login(t);
					MianUtil.startActivity(mActivityThis, ActivityHome.class);
					// ActivityLogin and ActivityLoginPre register for this action string and
					// finish themselves when it arrives.
					finish("BC_FINISH_ACTIVITY_AFTER_RESET_PASSWORD");
				} else {
					MianUtil.showToast(t.getMsg());
				}
			}
		};
	}

	private Runnable mTimeRunnable = new Runnable() {

		@Override
		public void run() {
			mCurrentTime--;
			// At zero the label returns to its retry text and is deselected, so doGetCode accepts
			// taps again.
			if (mCurrentTime <= 0) {
				mTxtGetCode.setText(R.string.get_identify_code_again);
				mTxtGetCode.removeCallbacks(mTimeRunnable);
				mCurrentTime = 60;
				mTxtGetCode.setSelected(false);
			} else {
				mTxtGetCode.setText(mCurrentTime + "s");
				mTxtGetCode.postDelayed(mTimeRunnable, 1000);
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			// On pause it stops only when finishing, so a plain pause keeps the countdown running.
			mTxtGetCode.removeCallbacks(mTimeRunnable);
		}
	}

	@Override
	protected void onDestroy() {
		// A screen destroyed without finishing (rotation) stops its countdown here.
		mTxtGetCode.removeCallbacks(mTimeRunnable);
		super.onDestroy();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_forget_password;
	}
}
