/*
 * Collects a phone number, password and sex for sign-up and validates them. It then passes them as
 * a JSON string under "params" to ActivityIdentifyCode. This screen stays open behind the next one
 * and finishes when the "BC_FINISH_ACTIVITY_AFTER_REGISTER" broadcast arrives. Male is
 * preselected, and the two sex options are kept mutually exclusive.
 */
package com.galrovia.mianmian.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseActivity;
import com.galrovia.mianmian.util.BaseBroadcastReceiver;
import com.galrovia.mianmian.util.Logger;
import com.galrovia.mianmian.util.MianUtil;

import java.util.HashMap;
import java.util.Map;

public class ActivityRegister extends BaseActivity {

	private EditText mEditName;
	private ScrollView mScrollView;
	private EditText mEditPassword;
	private TextView mTxtMale;
	private TextView mTxtFemale;
	private TextView mTxtHide;

	@Override
	protected void initViews() {
		// Resize mode makes the window shrink when the keyboard opens, so the scroll view can
		// bring the password field into view.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getViewByIdWithFinish(R.id.container_activity_register_back);
		mEditName = getViewById(R.id.edit_activity_register_name);
		mScrollView = getViewById(R.id.scroll_activity_register);
		// Touching the password field calls doAdjustLocation by name.
		mEditPassword = getViewByIdWithTouch(R.id.edit_activity_register_password, "doAdjustLocation", this);
		mTxtMale = getViewById(R.id.txt_activity_register_male, "doSelectedMale", this);
		mTxtFemale = getViewById(R.id.txt_activity_register_female, "doSelectedFemale", this);
		getViewById(R.id.txt_activity_register_ok, "doRegister", this);

		mTxtMale.setSelected(true);

		ImageView imgTop = getViewById(R.id.img_activity_register_top);
		// The logo width is the screen width minus 70 dp, converted to pixels with the screen
		// density.
		int width = (int) (MianApp.mScreenWidth - 70 * MianApp.mScreenDensity);
		MianUtil.displayLocalImageScaledByGivenWidth(imgTop, R.drawable.img_logo_top, width);

		mReceiver = new BaseBroadcastReceiver(this, "BC_FINISH_ACTIVITY_AFTER_REGISTER") {

			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
	}

	public void doAdjustLocation() {
		try {
			Logger.e(TAG, "doAdjustLocation");
			// 10000 is past the content height, and smoothScrollTo stops at the bottom edge, so
			// this simply scrolls to the end.
			mScrollView.smoothScrollTo(0, 10000);
		} catch (Exception e) {
		}
	}

	public void doRegister() {
		if (checkInput()) {
			MianUtil.hideInputManager(mEditName);

			Map<String, String> params = new HashMap<String, String>();
			params.put("user_telephone", mEditName.getText().toString().trim());
			params.put("user_password", mEditPassword.getText().toString().trim());
			// "0" means male and "1" female, the same codes the profile edit screen sends.
			params.put("user_sex", mTxtMale.isSelected() ? "0" : "1");
			params.put("user_telephone_id", MianUtil.getImei());

			Bundle bundle = new Bundle();
			bundle.putString("params", MianUtil.getJsonStrFromMap(params));
			MianUtil.startActivity(this, ActivityIdentifyCode.class, bundle);

			try {
				// Scrolls back to the top so the form starts from its beginning if the user
				// returns.
				mScrollView.smoothScrollTo(0, 0);
			} catch (Exception ee) {
			}
		}
	}

	/**
	 * Checks run in order and stop at the first failure, each with its own toast: empty phone,
	 * invalid phone, empty password, then a trimmed length outside 6 to 18 inclusive. For example,
	 * 5 or 19 characters fail and 6 passes.
	 */
	private boolean checkInput() {
		boolean valid = false;
		if (!MianUtil.checkEditInput(mEditName)) {
			MianUtil.showToast(R.string.pls_input_phone_num);
		} else if (!MianUtil.isValidPhoneNum(mEditName)) {
			MianUtil.showToast(R.string.pls_input_valid_phone_num);
		} else if (!MianUtil.checkEditInput(mEditPassword)) {
			MianUtil.showToast(R.string.pls_input_password);
		} else {
			String password = mEditPassword.getText().toString().trim();
			int length = password.length();
			if (length < 6 || length > 18) {
				MianUtil.showToast(R.string.password_length_more_than_6_less_than_18);
			} else {
				valid = true;
			}
		}
		return valid;
	}

	public void doSelectedMale() {
		if (!mTxtMale.isSelected()) {
			mTxtMale.setSelected(true);
			mTxtFemale.setSelected(false);
		}
	}

	public void doSelectedFemale() {
		if (!mTxtFemale.isSelected()) {
			mTxtMale.setSelected(false);
			mTxtFemale.setSelected(true);
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_register;
	}

}
