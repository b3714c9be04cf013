/*
 * Completes a sign-up. It takes the phone number and the earlier form fields from its start params
 * and texts a registration code to that number at the end of initViews. It then registers the user
 * with the entered code. The get-code label runs the same selected-state countdown as the
 * reset-password screen. mIsSaveInstance marks a screen recreated from saved state, so its
 * automatic send is skipped, while doGetCodeByClick lifts that block only for user taps.
 */
package com.galrovia.mianmian.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseActivity;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.MianUtil;

import java.util.Map;

public class ActivityIdentifyCode extends BaseActivity {
	private String mPhoneNumber;
	private EditText mEditCode;
	private TextView mTxtGetCode;
	private TextView mTxtErrorHint;
	private TextView mTxtSendHint;

	private boolean mIsDoingOk;
	private boolean mIsSaveInstance;

	private int mCurrentTime = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The flag is read before super.onCreate runs. When it is set, doGetCode returns early, so
		// a recreated screen sends no second code on its own.
		if (savedInstanceState != null) {
			mIsSaveInstance = savedInstanceState.getBoolean("is_save_instance");
		}
		super.onCreate(savedInstanceState);
	}

	protected void initViews() {
		mEditCode = getViewById(R.id.edit_activity_identify_code);
		getViewById(R.id.txt_activity_identify_code_ok, "doOk", this);
		mTxtGetCode = getViewById(R.id.txt_activity_identify_code_get_code, "doGetCodeByClick", this);
		mTxtSendHint = getViewById(R.id.txt_activity_identify_code_send_hint);
		mTxtErrorHint = getViewById(R.id.txt_activity_identify_code_error_hint);
		getViewByIdWithFinish(R.id.container_activity_identify_code_back);

		mPhoneNumber = getStringFromParams("user_telephone");

		// Sends the first code straight away unless the screen was recreated.
		doGetCode();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_save_instance", true);
	}

	public void doGetCodeByClick() {
		// Clears the flag for this one call and then restores it, so a tap always gets through
		// while later automatic calls stay blocked.
		boolean before = mIsSaveInstance;
		mIsSaveInstance = false;
		doGetCode();
		mIsSaveInstance = before;
	}

	public void doGetCode() {
		// The network check comes first, so its red hint appears even while a countdown is
		// running.
		if (!MianUtil.isNetworkConnected()) {
			mTxtSendHint.setText(R.string.network_invalid);
			mTxtSendHint.setTextColor(0xffff0000);
			return;
		}

		if (mIsSaveInstance || mTxtGetCode.isSelected()) {
			return;
		}

		mTxtGetCode.setSelected(true);
		mTxtSendHint.setText(R.string.sending_code);
		mTxtSendHint.setTextColor(0xff999999);

		mTxtGetCode.post(mTimeRunnable);
		new SimpleTask<NormalResultBean>() {

			@Override
			protected NormalResultBean doInBackGround() {
				return MianApp.getApi().sendRegisterCode(mPhoneNumber);
			}

			@Override
			protected void onPostExcute(NormalResultBean t) {
				if (t.getState()) {
					// The phone number is filled into the format string of the success hint.
					mTxtSendHint.setText(String.format(getString(R.string.identify_code_already_send_to_phone), mPhoneNumber));
				} else {
					mTxtGetCode.removeCallbacks(mTimeRunnable);
					mTxtGetCode.setSelected(false);
					mCurrentTime = 60;
					mTxtGetCode.setText(R.string.get_identify_code_again);
					String tip = t.getMsg();
					// An empty server message falls back to a generic send-error text.
					if (TextUtils.isEmpty(tip)) {
						tip = getString(R.string.sending_code_error);
					}
					mTxtSendHint.setText(tip);
					mTxtSendHint.setTextColor(0xffff0000);
				}
			}
		};
	}

	public void doOk() {
		if (mIsDoingOk) {
			return;
		}

		String code = mEditCode.getText().toString().trim();
		if (TextUtils.isEmpty(code)) {
			MianUtil.showToast(R.string.pls_input_code);
			return;
		}

		mIsDoingOk = true;
		MianUtil.hideInputManager(mEditCode);
		// The map starts from this screen's start params and gains the typed code, so register
		// sends the form data collected earlier plus the code.
		final Map<String, String> map = getMapFromParams();
		map.put("user_register_code", mEditCode.getText().toString().trim());
		showLoadingDialog();
		new SimpleTask<UserBean>() {

			@Override
			protected UserBean doInBackGround() {
				return MianApp.getApi().register(map);
			}

			@Override
			protected void onPostExcute(UserBean t) {
				if (t.getState() == 1 && !TextUtils.isEmpty(t.getRongyun_user_token())) {
					Session.login(t);
					MianUtil.startActivity(ActivityIdentifyCode.this, ActivityHome.class);
					// Broadcasts the action on which ActivityLogin and ActivityLoginPre finish.
					finish("BC_FINISH_ACTIVITY_AFTER_REGISTER");
				} else {
					MianUtil.showToast(t.getMsg());
				}
				// Cleared after either outcome so a failed attempt can be retried; repeat taps
				// while a request runs are ignored without a toast.
				mIsDoingOk = false;
				dismissLoadingDialog();
			}
		};

	}

	private Runnable mTimeRunnable = new Runnable() {

		@Override
		public void run() {
			mCurrentTime--;
			// Starting from 60, the label shows 59s down to 1s at one-second steps, then resets to
			// 60 and is deselected.
			if (mCurrentTime <= 0) {
				mTxtGetCode.setText(R.string.get_identify_code_again);
				mTxtGetCode.setSelected(false);
				mTxtGetCode.removeCallbacks(mTimeRunnable);
				mCurrentTime = 60;
			} else {
				mTxtGetCode.setText(mCurrentTime + "s");
				mTxtGetCode.postDelayed(mTimeRunnable, 1000);
			}
		}
	};

	@Override
	protected void onPause() {
		// On pause, only a finishing screen stops the countdown.
		if (isFinishing()) {
			mTxtGetCode.removeCallbacks(mTimeRunnable);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A screen destroyed without finishing (rotation) stops its countdown here.
		mTxtGetCode.removeCallbacks(mTimeRunnable);
		super.onDestroy();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_identify_code;
	}
}
