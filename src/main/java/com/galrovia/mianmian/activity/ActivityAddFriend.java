/*
 * Screen where the user enters a friend's phone number and a mark name and sends an add-friend
 * request. doAddFriend is bound to the OK button in initViews. It validates both fields, then runs
 * the request in a SimpleTask and reports the server's state code as a toast. The mIsAdding flag
 * is set before the request and cleared in onPostExcute, so taps in between only show a wait
 * toast.
 */
package com.galrovia.mianmian.activity;

import android.text.TextUtils;
import android.widget.EditText;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseActivity;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.MianUtil;

/**
 * add friend to my friends
 * 
 */
public class ActivityAddFriend extends BaseActivity {

	private EditText mEditPhone;
	private EditText mEditMarkName;

	@Override
	protected void initViews() {
		setLeftButDefaultListener();
		setPageTitle(R.string.add_friend);
		mEditPhone = getViewById(R.id.edit_activity_add_friend_phone);
		mEditMarkName = getViewById(R.id.edit_activity_add_friend_mark_name);

		getViewById(R.id.but_activity_add_friend_ok, "doAddFriend",
				mActivityThis);
	}

	// whether in the progress of adding friend working
	private boolean mIsAdding;

	public void doAddFriend() {
		if (mIsAdding) {
			// in adding progress,you cann't
			// modify anything
			MianUtil.showToast(R.string.adding_friend);

		} else {
			if (!MianUtil.checkEditInput(mEditPhone)) {
				MianUtil.showToast(R.string.pls_input_phone_num);
				return;
			}
			// No toast is shown here when the number is rejected.
			if (!MianUtil.isValidPhoneNum(mEditPhone)) {
				return;
			}
			final String phone = mEditPhone.getText().toString().trim();
			if (!MianUtil.checkEditInput(mEditMarkName)) {
				MianUtil.showToast(R.string.pls_input_mark_name);
				return;
			}

			MianUtil.hideInputManager(mEditMarkName);

			// here is adding the friend with sending the request to the server
			mIsAdding = true;
			showLoadingDialog();
			new SimpleTask<NormalResultBean>() {

				@Override
				protected NormalResultBean doInBackGround() {
					return MianApp.getApi().addFriend(
							mEditMarkName.getText().toString().trim(), phone);
				}

				@Override
				protected void onPostExcute(NormalResultBean t) {
					// State 1 means added and 2 means already a friend. Any other value shows the
					// server message, or the generic failure string when that message is empty.
					int state = t.getStateInt();
					if (state == 1) {
						MianUtil.showToast(R.string.add_friend_successed);
					} else if (state == 2) {
						MianUtil.showToast(R.string.already_your_friend);
					} else {
						String msg = t.getMsg();
						if (TextUtils.isEmpty(msg)) {
							msg = getString(R.string.add_friend_failed);
						}
						MianUtil.showToast(msg);
					}
					// Cleared only here, after the result arrives, so later taps are accepted
					// again.
					mIsAdding = false;
					dismissLoadingDialog();
				};
			};
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_add_friend;
	}

}
