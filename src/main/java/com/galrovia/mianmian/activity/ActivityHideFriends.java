/*
 * Lists the user's hidden friends on a screen inherited from ActivityNewFriends. Data comes from
 * the local database first and from the server only when that read yields null; pull-to-refresh
 * always asks the server. The row menu either restores the chosen friend or moves them to the
 * blacklist. On success the row is dropped from the adapter.
 */
package com.galrovia.mianmian.activity;

import android.content.Intent;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.database.FriendDBHelper;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.MianUtil;

import java.util.List;

public class ActivityHideFriends extends ActivityNewFriends {
	private boolean mIsOperating;

	protected void initViewsInSubclass() {
		super.initViewsInSubclass();
		setPageTitle(R.string.hide_friend_);
		getTextviewById(R.id.txt_menu_item_3, R.string.hide_to_recover, "doRecover", this);
		getTextviewById(R.id.txt_menu_item_1, R.string.hide_to_black, "doAddBlack", this);
		getViewById(R.id.txt_menu_item_0, "doCancel", this);
	}

	public void doRecover() {
		execute("doRecover");
	}

	public void doAddBlack() {
		execute("doAddBlack");
	}

	/**
	 * Dispatches on the method name: "doRecover" calls deleteHideFriend and any other name calls
	 * setBlackUser. Nothing happens unless a friend is chosen.
	 */
	private void execute(final String methodName) {
		if (mCurrentFriendBean != null) {
			if (mIsOperating) {
				MianUtil.showToast(R.string.operating_pls_wait);
				return;
			}
			// The menu is cancelled before the request, and mIsOperating blocks a second operation
			// until the reply comes back.
			doCancel();
			mIsOperating = true;
			showLoadingDialog();
			new SimpleTask<NormalResultBean>() {

				@Override
				protected NormalResultBean doInBackGround() {
					String phone = mCurrentFriendBean.getPhoneNumber();

					if (methodName.equals("doRecover")) {
						return MianApp.getApi().deleteHideFriend(phone);
					} else {
						return MianApp.getApi().setBlackUser(phone);
					}
				}

				@Override
				protected void onPostExcute(NormalResultBean t) {
					if (t.getState()) {
						// On success the row is removed and the selection cleared; on failure the
						// selection stays, so the user can try again.
						mAdapter.removeData(mCurrentFriendBean);
						mCurrentFriendBean = null;
					} else {
						MianUtil.showToast(t.getMsg());
					}
					mIsOperating = false;
					dismissLoadingDialog();
				}

			};
		}
	}

	protected void initHeaderView() {

	}

	@Override
	public void doCancel() {
		super.doCancel();
	}

	public void onRefresh() {
		// An overlapping refresh just stops the list's refresh indicator instead of starting a
		// second request.
		if (mIsGettingData) {
			mListView.stopRefresh();
			return;
		}

		mIsGettingData = true;
		new SimpleTask<List<FriendBean>>() {

			@Override
			protected List<FriendBean> doInBackGround() {
				return MianApp.getApi().getHideFriendList();
			}

			@Override
			protected void onPostExcute(List<FriendBean> t) {
				mAdapter.clearAndAddData(t);
				mIsGettingData = false;
				mListView.stopRefresh();
			}
		};
	}

	protected void getData() {
		if (mIsGettingData) {
			return;
		}
		mIsGettingData = true;
		new SimpleTask<List<FriendBean>>() {

			@Override
			protected List<FriendBean> doInBackGround() {
				List<FriendBean> beans = FriendDBHelper.getInstance().findAllHides();
				// Only null falls back to the server, with a broadcast to show the loading dialog
				// first; an empty list from the database is shown as it is.
				if (beans == null) {
				    sendBroadcast(new Intent("BC_SHOW_LOADING_DIALOG"));
				    beans = MianApp.getApi().getHideFriendList();
				}
				return beans;
			}

			@Override
			protected void onPostExcute(List<FriendBean> t) {
				mAdapter.clearAndAddData(t);
				mIsGettingData = false;
				dismissLoadingDialog();
			}
		};
	}

}
