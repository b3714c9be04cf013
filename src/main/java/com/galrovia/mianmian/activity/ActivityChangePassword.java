/*
 * Lets the logged-in user change the password by typing the current one and the new one twice.
 * doOk is bound to the title bar's right text. It checks the three trimmed fields in order and
 * stops at the first failure with a toast, then sends the change request in a SimpleTask and shows
 * the result. mIsChanging blocks a second request until the server answers.
 */
package com.galrovia.mianmian.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseActivity;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.MianUtil;

/**
 * change password of the login user
 * 
 */
public class ActivityChangePassword extends BaseActivity {

	private EditText mEditCurrent;
	private EditText mEditNew;
	private EditText mEditNewConfirm;

	@Override
	protected void initViews() {
		setPageTitle(R.string.change_password);
		setLeftButDefaultListener();
		// Made visible here as the confirm button and wired to doOk.
		getTextviewById(R.id.txt_title_bar_right, R.string.ok, "doOk", this)
				.setVisibility(View.VISIBLE);
		mEditCurrent = getViewById(R.id.edit_activity_reset_password_current);
		mEditNew = getViewById(R.id.edit_activity_reset_password_new);
		mEditNewConfirm = getViewById(R.id.edit_activity_reset_password_new_confirm);

	}

	// whether this activity has sent the request to modify the password
	private boolean mIsChanging;

	public void doOk() {
		if (mIsChanging) {
			MianUtil.showToast(R.string.changing_password_pls_wait);
			return;
		}
		// check the password inputs
		final String currentPassword = mEditCurrent.getText().toString().trim();
		final String newPassword = mEditNew.getText().toString().trim();
		final String newPasswordConfirm = mEditNewConfirm.getText().toString().trim();
		if (TextUtils.isEmpty(currentPassword)) {
			MianUtil.showToast(R.string.pls_input_current_password);
			mEditCurrent.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(newPassword)) {
			MianUtil.showToast(R.string.pls_input_new_password);
			mEditNew.requestFocus();
			return;
		}
		int length = newPassword.length();
		// Length is checked after trimming: 6 to 18 characters pass, so 5 or 19 are rejected.
		if (length > 18 || length < 6) {
			MianUtil.showToast(R.string.password_length_more_than_6_less_than_18);
			mEditNew.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(newPasswordConfirm)) {
			MianUtil.showToast(R.string.pls_input_new_password_again);
			mEditNewConfirm.requestFocus();
			return;
		}
		// Reached only when all fields are filled, so a mismatch is the last check; focus is not
		// moved here.
		if (!newPassword.equals(newPasswordConfirm)) {
			MianUtil.showToast(R.string.pls_keep_new_password_same);
			return;
		}

		// now start to change password, send the request to the server and
		// waiting for its response
		mIsChanging = true;
		new SimpleTask<NormalResultBean>() {

			@Override
			protected NormalResultBean doInBackGround() {
				return MianApp.getApi().changeUserPassword(currentPassword,
						newPassword);
			}

			@Override
			protected void onPostExcute(NormalResultBean t) {
				// Shows a fixed success text when getState is true, otherwise the server message.
				MianUtil.showToast(t.getState() ? "修改成功" : t.getMsg());
				mIsChanging = false;
			};

		};
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_change_password;
	}
}
