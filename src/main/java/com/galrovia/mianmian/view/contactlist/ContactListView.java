/*
 * Hosts the contact list: an XListView fed by ContactListAdapter, with search, new-friends and,
 * after a phone change, hint header rows. Data arrives in two ways: initData reads friends from
 * the local database and keeps those of type 1, while onRefresh pulls the list from the API. Both
 * pass their list to setRegisterFriendShowing, which swaps it into mUsers and the adapter on the
 * UI thread and retitles the new-friends header. The flags mIsLoading, mIsHidingFriend and
 * mIsRefreshingNewFriends stop overlapping work. Touching a letter on the side bar jumps the list
 * through alphaIndexer and briefly shows a fading hint.
 */
package com.galrovia.mianmian.view.contactlist;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.activity.ActivityNewFriends;
import com.galrovia.mianmian.base.BaseActivity;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.database.FriendDBHelper;
import com.galrovia.mianmian.database.OnOperateListener;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.rongyun.RongYunController;
import com.galrovia.mianmian.view.BaseView;
import com.galrovia.mianmian.view.ListViewHeader;
import com.galrovia.mianmian.view.XListView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ContactListView extends BaseView implements ContactListSideBar.OnTouchingLetterChangedListener,
		AdapterView.OnItemClickListener, XListView.IXListViewListener {

	private ContactListSideBar mSideBar;
	private TextView mTxtHint;
	private ObjectAnimator mAnimatorShow;
	private ObjectAnimator mAnimatorDismiss;
	private LinearLayout mContainerChangeTelephoneHint;
	private XListView mListView;
	private ContactListAdapter mAdapter;
	private OnContactMemberSelectedListener mListener;
	/**
	 * Null until a list is delivered, and null again when an empty result arrives. getLocalContact
	 * and check treat null as "not loaded". alphaIndexer indexes into this list, so it must stay
	 * in the adapter's order.
	 */
	private List<FriendBean> mUsers;
	/**
	 * True only while an initData(false) load runs. While it is set, onRefresh and the public load
	 * triggers are blocked.
	 */
	private boolean mIsLoading;
	private ListViewHeader mHeaderNewFriendsCoutn;
	private boolean mIsRefreshingNewFriends;
	private boolean mIsHidingFriend;

	public ContactListView(Activity activity) {
		super(activity);
	}

	@Override
	protected void initView() {
		mSideBar = getViewById(R.id.sidebar_view_contact_list);
		mTxtHint = getViewById(R.id.txt_view_contact_list_hint);
		mListView = getViewById(R.id.listview_view_contact_list);

		// Pull-up loading is disabled, which leaves onLoadMore empty.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		mSideBar.setOnTouchingLetterChangedListener(this);

		mAnimatorShow = ObjectAnimator.ofFloat(mTxtHint, "alpha", 0F, 1F);
		mAnimatorDismiss = ObjectAnimator.ofFloat(mTxtHint, "alpha", 1F, 0F);
		mAnimatorDismiss.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mTxtHint.setVisibility(View.GONE);
			}
		});

		// Headers are added before setAdapter, which older ListView versions require.
		initHeaderView();
		mAdapter = new ContactListAdapter(mActivity);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		initData(false);

	}

	/**
	 * Does nothing when nothing is cached locally. Passing true skips the mIsLoading flag, so a
	 * concurrent refresh is not blocked.
	 */
	public void initData(final boolean isOnlyLoadData) {
		if (MianUtil.isLocalCached()) {
			if (!isOnlyLoadData) {
				mIsLoading = true;
			}
			new SimpleTask<List<FriendBean>>() {

				@Override
				protected List<FriendBean> doInBackGround() {
					List<FriendBean> listAll = FriendDBHelper.getInstance().findAllAddressAndBlack();
					// The conversation manager receives the full database list before it is
					// filtered.
					RongYunController.getInstance().getConversationManager().setFriendList(listAll);

					List<FriendBean> addr = null;
					// Keeps only non-null friends of type 1. An empty database leaves addr null,
					// which clears the adapter downstream.
					if (!MianUtil.isListEmpty(listAll)) {
						addr = new ArrayList<FriendBean>(listAll);
						Collections.copy(addr, listAll);
						Iterator<FriendBean> iterator = addr.iterator();
						while (iterator.hasNext()) {
							FriendBean friend = iterator.next();
							if (friend == null || friend.getType() != 1) {
								iterator.remove();
							}
						}
					}
					// Results reach the UI through setRegisterFriendShowing rather than through
					// the task's return value.
					setRegisterFriendShowing(addr);
					return null;
				}

				@Override
				protected void onPostExcute(List<FriendBean> t) {
					((BaseActivity) mActivity).dismissMyDialog(1024);
					if (!isOnlyLoadData) {
						mIsLoading = false;
					}
				}

			};
		}
	}

	/**
	 * Counts entries with a non-empty user id. With 2 registered among 10, those 2 are removed
	 * from the list in place, 8 are shown, and the title gets the "fewer than 3" suffix. With 5
	 * registered, all are kept and the suffix carries the count 5.
	 */
	private void setRegisterFriendShowing(final List<FriendBean> list) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int registerCount = 0;
				List<FriendBean> registerList = new ArrayList<FriendBean>();
				if (!MianUtil.isListEmpty(list)) {
					for (FriendBean friend : list) {
						if (friend != null && !TextUtils.isEmpty(friend.getUserId())) {
							registerList.add(friend);
						}
					}
					registerCount = registerList.size();

					if (registerCount < 3) { // 注册用户少于3人时，从列表中移除这些注册用户
						list.removeAll(registerList);
					}

				}

				mUsers = list;
				mAdapter.clearAll();
				String title = "新的朋友";
				// For a null or empty list the adapter stays cleared and the title has no suffix.
				if (!MianUtil.isListEmpty(list)) {
					mAdapter.addData(list);

					if (registerCount < 3) {
						title += "（少于3人）";
					} else {
						title += "（" + registerCount + "人）";
					}
				}

				mHeaderNewFriendsCoutn.setText(title);
			}
		});

	}

	/**
	 * Only one hide request runs at a time, and a friend without a phone number is ignored. On
	 * success the row leaves the adapter and only the first listener is notified. The busy flag
	 * and dialog are cleared whatever the result.
	 */
	public void hideFriend(final FriendBean friend, final OnOperateListener... listeners) {
		if (mIsHidingFriend) {
			MianUtil.showToast(R.string.hiding_friend_pls_wait);
			return;
		}
		if (friend == null) {
			return;
		}
		final String phone = friend.getPhoneNumber();
		if (TextUtils.isEmpty(phone)) {
			return;
		}
		mIsHidingFriend = true;
		((BaseActivity) mActivity).showLoadingDialog();
		new SimpleTask<NormalResultBean>() {

			@Override
			protected NormalResultBean doInBackGround() {
				return MianApp.getApi().hideFriend(phone);
			}

			@Override
			protected void onPostExcute(NormalResultBean t) {
				if (t.getState()) {
					mAdapter.removeData(friend);
					if (listeners != null && listeners.length > 0) {
						listeners[0].onOperateSuccessed();
					}
				}
				mIsHidingFriend = false;
				((BaseActivity) mActivity).dismissLoadingDialog();
			}

		};

	}

	/**
	 * Loads only when nothing has ever been delivered and no load is running. The non-cancelable
	 * dialog is closed in onRefresh's post step.
	 */
	public void getLocalContact() {
		if (!mIsLoading) {
			if (mUsers == null) {
				((BaseActivity) mActivity).showLoadingDialogNotCancelable();
				onRefresh();
			}
		}
	}

	/**
	 * Refreshes only when no local cache exists.
	 */
	public void getContactWhenChangedTelephoneWithRefused() {
		if (!mIsLoading) {
			if (!MianUtil.isLocalCached()) {
				((BaseActivity) mActivity).showLoadingDialogNotCancelable();
				onRefresh();
			}
		}
	}

	/**
	 * Refreshes unconditionally unless a load is running.
	 */
	public void getContactWhenChangedTelephoneWithOk() {
		if (!mIsLoading) {
			((BaseActivity) mActivity).showLoadingDialogNotCancelable();
			onRefresh();
		}
	}

	/**
	 * While loading, shows dialog 1024. A user who changed phone gets dialog 1037 whether or not a
	 * cache exists. Otherwise, with a cache, data is loaded only if never loaded; without a cache,
	 * dialog 1027 is shown.
	 */
	public void check() {
		if (mIsLoading) {
			((BaseActivity) mActivity).showMyDialog(1024);
		} else {
			if (MianUtil.isLocalCached()) {
				if (Session.getLoginUser().getIs_change_telephone()) {
					((BaseActivity) mActivity).showMyDialog(1037);
				} else {
					if (mUsers == null) {
						initData(false);
					}
				}
			} else {
				if (Session.getLoginUser().getIs_change_telephone()) {
					((BaseActivity) mActivity).showMyDialog(1037);
				} else {
					((BaseActivity) mActivity).showMyDialog(1027);
				}
			}

		}
	}

	/**
	 * Header order is search, new friends, then the optional phone-change hint.
	 * onTouchingLetterChanged offsets positions by this header count.
	 */
	protected void initHeaderView() {
		View header = mInflater.inflate(R.layout.view_contact_list_search, null);
		TextView edit = MianUtil.findViewById(header, R.id.txt_view_contact_list_search_content);
		edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mListener != null) {
					// Stops any pull-refresh indicator before handing the adapter to the search
					// listener.
					mListView.stopRefresh();
					mListener.onSearchClicked(mAdapter);
				}
			}
		});
		mListView.addHeaderView(header);
		mHeaderNewFriendsCoutn = new ListViewHeader(mActivity, R.drawable.img_contact_list_new,
				R.string.new_friends_in);
		mHeaderNewFriendsCoutn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MianUtil.startActivity(mActivity, ActivityNewFriends.class);
				// Opening the new-friends screen zeroes the header badge.
				mHeaderNewFriendsCoutn.setNewCount(0);
			}
		});
		mListView.addHeaderView(mHeaderNewFriendsCoutn.getView());

		if (Session.getLoginUser().getIs_change_telephone()) { // 如果已经更换过手机号
			View view = mInflater.inflate(R.layout.view_listview_header_changed_telephone, null);
			mListView.addHeaderView(view);
			mContainerChangeTelephoneHint = MianUtil.getViewById(view,
					R.id.container_listview_header);
			mContainerChangeTelephoneHint.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((BaseActivity) mActivity).showMyDialog(1037);
				}
			});
		}
	}

	/**
	 * Updates the badge, then fetches the new-friend list in the background.
	 */
	public void refreshNewFriendsCount(int count) {
		mHeaderNewFriendsCoutn.setNewCount(count);
		refreshNewFriends();
	}

	public void clearChangeTelephoneHint() {
		// Removes only the hint's child views, so the header row itself stays in the list.
		if (mContainerChangeTelephoneHint != null && MianApp.mAllowImportNewPhoneContactStatus == 1) {
			mContainerChangeTelephoneHint.removeAllViews();
		}
	}

	private void refreshNewFriends() {
		if (!mIsRefreshingNewFriends) {
			mIsRefreshingNewFriends = true;
			new SimpleTask<Void>() {

				@Override
				protected Void doInBackGround() {
					MianApp.getApi().getNewFriendList();
					// The flag is cleared inside the background step after the API call, so the
					// guard only collapses calls made while a fetch is running.
					mIsRefreshingNewFriends = false;
					return super.doInBackGround();
				}

			};
		}
	}

	public void resetNewFriendsCount() {
		mHeaderNewFriendsCoutn.resetNewCount();
	}

	@Override
	public void onTouchingLetterChanged(String letter, int index) {
		mTxtHint.setText(letter);
		if (mTxtHint.getVisibility() != View.VISIBLE) {
			mTxtHint.setVisibility(View.VISIBLE);
			mAnimatorShow.start();
		} else {
			// If the hint is already showing, any running fade-out is cancelled so it stays
			// visible. The cancel also ends the fade-out, which hides the hint, so it is shown
			// again at full strength.
			mAnimatorDismiss.cancel();
			mTxtHint.setVisibility(View.VISIBLE);
			mTxtHint.setAlpha(1f);
		}

		// Each letter change removes the pending dismissal and posts it again, so the hint fades
		// 1000 ms after the last change.
		mTxtHint.removeCallbacks(mDismissHintRunnable);
		mListView.postDelayed(mDismissHintRunnable, 1000);

		// Index 0 scrolls to the very top, headers included. Otherwise the user index is shifted
		// past the headers: with 3 headers and the first match at index 5, the selection is 8.
		// With no match the list does not move.
		if (index == 0) {
			mListView.setSelection(0);
		} else if (alphaIndexer(letter) >= 0) {
			int position = alphaIndexer(letter) + mListView.getHeaderViewsCount();
			mListView.setSelection(position);
		}
	}

	/**
	 * Returns the first user whose spell character starts with letter, or -1 when none match or nothing
	 * has loaded.
	 */
	public int alphaIndexer(String letter) {
		if (mUsers != null) {
			int size = mUsers.size();
			for (int i = 0; i < size; i++) {
				// A linear scan, so the first user in list order wins.
				String catalog = MianUtil.getFirstSpellCharacter(mUsers.get(i).getName());
				if (catalog.startsWith(letter)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Starts the fade-out, whose end listener hides the hint.
	 */
	private Runnable mDismissHintRunnable = new Runnable() {
		@Override
		public void run() {
			mAnimatorDismiss.start();
		}
	};

	@Override
	protected int getLayoutResId() {
		return R.layout.view_contact_list;
	}

	public void setOnContactMemberSelectedListener(OnContactMemberSelectedListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FriendBean bean = mAdapter.getItem((int) id);
		if (bean != null && mListener != null) {
			mListener.onContactMemberSelected(bean);
		}
	}

	@Override
	public void onRefresh() {
		if (mIsLoading) {
			mListView.stopRefresh();
		} else {
			new SimpleTask<List<FriendBean>>() {

				@Override
				protected List<FriendBean> doInBackGround() {
					List<FriendBean> listPending = MianApp.getApi().refreshFriends();
					setRegisterFriendShowing(listPending);
					return null;
				}

				@Override
				protected void onPostExcute(List<FriendBean> t) {
					mListView.stopRefresh();
					clearChangeTelephoneHint();
					((BaseActivity) mActivity).dismissLoadingDialogNotCancelable();
				}

			};
		}
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * The search callback receives the adapter; a row click receives the chosen FriendBean.
	 */
	public interface OnContactMemberSelectedListener {
		void onSearchClicked(ContactListAdapter adapter);

		void onContactMemberSelected(FriendBean member);
	}

}
