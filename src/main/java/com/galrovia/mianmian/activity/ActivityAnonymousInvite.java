/*
 * Reuses the friend chooser of ActivityChooseAnonymousChat in multi-select mode to send invite SMS
 * messages to several chosen friends at once. After a refresh, the list drops every friend that
 * has a user id. doOk sends the adapter's selected friends in a SimpleTask, and mIsInviting makes
 * taps do nothing while that request runs.
 */
package com.galrovia.mianmian.activity;

import android.text.TextUtils;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.MianUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityAnonymousInvite extends ActivityChooseAnonymousChat {

	private boolean mIsInviting;

	@Override
	protected void initViews() {
		super.initViews();
		// Turns on multi-select in the inherited chooser.
		mMutiChooseSwitch = true;
		setPageTitle(R.string.anonymous_invite);
	}

	@Override
	public void doOk() {
		// A selected OK text is treated as having no chosen users.
		if (mTxtOk.isSelected()) {
			MianUtil.showToast(R.string.no_selected_user);
			return;
		}
		if (mIsInviting) {
			return;
		}
		mIsInviting = true;
		showLoadingDialog();
		final ArrayList<FriendBean> list = ((ChooseFriendAdapter) mAdapter)
				.getSelected();
		new SimpleTask<NormalResultBean>() {
			@Override
			protected NormalResultBean doInBackGround() {
				return MianApp.getApi().sendInviteSMSToFriends(list);
			}

			@Override
			protected void onPostExcute(NormalResultBean t) {
				if (t.getState()) {
					MianUtil.showToast("成功匿名邀请" + list.size() + "个好友");
				} else {
					MianUtil.showToast(t.getMsg());
				}
				dismissLoadingDialog();
				mIsInviting = false;
			}
		};
	}

	@Override
	protected void onPostRefreshFriends(List<FriendBean> list) {
		if (!MianUtil.isListEmpty(list)) {
			// Removes in place through the iterator, since list.remove inside a for-each loop
			// would throw ConcurrentModificationException; null beans are kept.
			Iterator<FriendBean> iterator = list.iterator();
			FriendBean bean;
			while (iterator.hasNext()) {
				bean = iterator.next();
				if (bean != null && !TextUtils.isEmpty(bean.getUserId())) {
					iterator.remove();
				}
			}
		}
	}

	@Override
	public void doDismissSearchLayout() {
		super.doDismissSearchLayout();
	}
}
