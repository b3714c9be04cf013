/*
 * Profile screen for another user, built on the own-profile screen it extends. initSelf resolves
 * the friend either from an intent bundle or by looking up a "target_user_id" extra in the local
 * friend table, and wires the chat and remark buttons. doGetData then fills mCurrentUserBean and
 * calls refresh(). The remark button opens an edit screen, and onActivityResult sends the new
 * remark name to the server. While that update runs, mIsRemarking blocks a second remark.
 */
package com.galrovia.mianmian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.database.FriendDBHelper;
import com.galrovia.mianmian.database.UserDBHelper;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.rongyun.RongYunController;
import com.galrovia.mianmian.view.conversation.ConversationManager;

import java.util.List;

public class ActivityUserInfoTa extends ActivityUserInfoMy {

	private FriendBean mFriendBean;

	private boolean mIsAcquaintance;

	private final int REQUEST_REMARK = 0;

	private String mCurrentMarkName;

	private boolean mIsRemarking;

	protected ConversationManager mConversationManager;

	@Override
	protected boolean initSelf() {
		// A bundle-supplied friend takes priority; only without one does the code fall back to the
		// user id extra and the local friend table.
		mFriendBean = MianUtil.getFriendBeanFromIntentBundle(getIntent());
		if (mFriendBean == null) {
			mUserId = getIntent().getStringExtra("target_user_id");
			if (TextUtils.isEmpty(mUserId)) {
				return false;
			}
			List<FriendBean> result = FriendDBHelper.getInstance().findMy(
					"user_id=?", new String[] { mUserId });
			// Returning false reports that no friend could be resolved from either source.
			if (result == null || result.size() == 0) {
				return false;
			}

			mFriendBean = result.get(0);

		} else {
			mUserId = mFriendBean.getUserId();
			boolean canNotLaunchChat = MianUtil.getBooleanFromIntentBundle(
					getIntent(), "can_not_launch_chat");
			// The bottom chat bar is set up only for a bundle-supplied friend; the caller can hide
			// it with "can_not_launch_chat".
			findViewById(R.id.container_activity_user_info_bottom)
					.setVisibility(canNotLaunchChat ? View.INVISIBLE : View.VISIBLE);
			mTxtBottomRight = getTextviewById(R.id.but_acitivty_user_info_bottom_right,
					R.string.real);
			mIsAcquaintance = MianUtil.getBooleanFromIntentBundle(getIntent(),
					"IS_AQUAINTANCE");
			mTxtBottomLeft = getViewById(R.id.but_acitivty_user_info_bottom_left,
					"doChatAnonymous", this);
			// A friend with no user id gets a selected right button and no click handler, and
			// doChatReal also refuses while the button is selected.
			if (TextUtils.isEmpty(mUserId)) {
				mTxtBottomRight.setSelected(true);
			} else {
				setOnViewClickListener(mTxtBottomRight, "doChatReal", this);
			}
		}

		mConversationManager = RongYunController.getInstance().getConversationManager();
		View btnRemark = getViewById(R.id.but_activity_user_info_remark, "doRemark",
				this);
		btnRemark.setVisibility(View.VISIBLE);

		mAvatarUrl = mFriendBean.getPhotoUri();

		return true;
	}

	@Override
	public void doGetData() {
		new SimpleTask<Void>() {

			@Override
			protected Void doInBackGround() {
				UserBean userBean;
				// With a user id, a locally stored profile is shown first and then replaced by the
				// API result. If the API returns null, the local copy stays in place.
				if (!TextUtils.isEmpty(mUserId)) {
					List<UserBean> result = UserDBHelper.getInstance().findMy(
							"user_id=?", new String[] { mUserId });
					if (!MianUtil.isListEmpty(result)) {
						mCurrentUserBean = result.get(0);
						refresh();
					}
					userBean = MianApp.getApi().getUserInfo(mUserId);
				} else {
					userBean = new UserBean();
					userBean.setUser_name(mFriendBean.getName());
					userBean.setUser_telephone(mFriendBean.getPhoneNumber());
					userBean.setUser_address(getString(R.string.no_address));
					userBean.setUser_sign(getString(R.string.no_signature));
					userBean.setUser_head_image(mFriendBean.getPhotoUri());
					userBean.setUser_birth_time("2014/06/13");
					userBean.setUser_sex("1");
				}

				if (userBean != null) {
					mCurrentUserBean = userBean;
					refresh();
				}

				return null;
			}
		};
	}

	public void doChatAnonymous() {
		if (mFriendBean != null) {
			MianUtil.startActivityChat(mActivityThis, mFriendBean, true,
					mIsAcquaintance);
			finish("BC_FINISH_ACTIVITY_CHTAT_FROM_PROFILE");
		}
	}

	public void doChatReal() {
		if (mFriendBean != null && !mTxtBottomRight.isSelected()) {
			MianUtil.startActivityChat(mActivityThis, mFriendBean, false,
					mIsAcquaintance);
			finish("BC_FINISH_ACTIVITY_CHTAT_FROM_PROFILE");
		}
	}

	@Override
	public void doClickAvatar() {
		doCheckBigPic();
	}

	public void doRemark() {
		if (mIsRemarking) {
			return;
		}

		// The remark is prefilled from the loaded profile, so it cannot open until doGetData has
		// produced one.
		if (mCurrentUserBean == null) {
			MianUtil.showToast(R.string.getting_user_ifno_pls_wait);
			return;
		}

		mCurrentMarkName = mCurrentUserBean.getUser_mark_name();
		// If no remark name is saved yet, the friend's name is offered as the starting text.
		if (TextUtils.isEmpty(mCurrentMarkName)) {
			mCurrentMarkName = mFriendBean.getName();
		}

		Bundle bundle = new Bundle();
		bundle.putString("title", "备注");
		bundle.putString("content", mCurrentMarkName);
		bundle.putString("hint", "请输入好友备注");
		bundle.putInt("limit_count", 15);

		MianUtil.startActivityForResult(this, ActivityProfileItemEdit.class, bundle,
				REQUEST_REMARK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_REMARK:
				// A null result or an empty returned name is ignored, so no request is sent and
				// mIsRemarking stays false.
				if (data != null) {
					final String newMarkName = data.getStringExtra("content");
					if (!TextUtils.isEmpty(newMarkName)) {
						mIsRemarking = true;
						showLoadingDialog();
						new SimpleTask<NormalResultBean>() {

							@Override
							protected NormalResultBean doInBackGround() {
								return MianApp.getApi().updateFriendUserMarkName(
										mFriendBean.getPhoneNumber(), newMarkName);
							}

							@Override
							protected void onPostExcute(NormalResultBean t) {
								// The local profile and the name label change only when the server
								// reports success; otherwise its message is shown. Either way the
								// loading dialog is dismissed and remarking is unlocked.
								if (t.getState()) {
									mCurrentUserBean.setUser_mark_name(newMarkName);
									mTxtName.setText(newMarkName);
								} else {
									MianUtil.showToast(t.getMsg());
								}
								dismissLoadingDialog();
								mIsRemarking = false;
							}
						};
					}
				}
				break;

			default:
				break;
			}
		}
	}
}
