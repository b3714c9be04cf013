/*
 * Shows another user's group from a group bean carried in the intent, reusing the join and chat
 * screen it extends but skipping its own data loading.
 */
package com.galrovia.mianmian.activity.group;

import com.galrovia.mianmian.R;
import com.galrovia.mianmian.util.MianUtil;

public class ActivityGroupInfoTa extends ActivityJoinGroupFromH5 {
	@Override
	protected void initViews() {
		mCurrentGroupBean = MianUtil.getGroupBeanFromIntentBundle(getIntent());
		// Without a group bean only a toast is shown and none of the views or the group request
		// are set up.
		if (mCurrentGroupBean == null) {
			MianUtil.showToast(R.string.wrong_data);
		} else {
			mGroupId = mCurrentGroupBean.getGroup_id();
			setLeftButDefaultListener();
			setPageTitle(mCurrentGroupBean.getGroup_name());
			mListView = getViewById(R.id.listview_activity_group_info);
			mListView.setPullRefreshEnable(false);
			mListView.setDivider(null);
			mTxtJoin = getViewById(R.id.txt_activity_group_join_from_h5_join);
			getGroupInfo(mGroupId);
		}
	}

	/**
	 * These overrides only pass through to the parent behaviour.
	 */
	@Override
	public void doSendMsg() {
		super.doSendMsg();
	}

	@Override
	public void doJoinGroup() {
		super.doJoinGroup();
	}

	@Override
	public void onAvatarClick() {
		super.onAvatarClick();
	}
}
