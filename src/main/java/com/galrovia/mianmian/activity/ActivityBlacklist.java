/*
 * Lists blacklisted users and lets the user add or remove them. getData loads the list from the
 * local friend DB and falls back to the server only when the DB returns null. Adding goes through
 * ActivityChooseAddBlacklist and onActivityResult, which send the chosen friends to the server and
 * reload. Removing animates the row's height to zero, then removeFromBlacklist sends the server
 * request while deleteAt drops the row, and a failed request puts the friend back at the top.
 * Boolean flags keep one load, one add and one removal animation running at a time.
 */
package com.galrovia.mianmian.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseListAdapter;
import com.galrovia.mianmian.base.BaseListviewActivity;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.database.FriendDBHelper;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.ViewHolder;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * manage the blacklist
 * 
 */
public class ActivityBlacklist extends BaseListviewActivity {

	/**
	 * Friends whose removal request has been started, compared with equals, so a second tap on the
	 * same friend sends no second request. An entry is cleared when the server answers.
	 */
	private List<FriendBean> mDeletingUsers = new ArrayList<FriendBean>();

	@Override
	protected void initViewsInSubclass() {
		setPageTitle(R.string.blacklist_management);
		setLeftButDefaultListener();
		getImageButtonById(R.id.but_title_bar_right,
				R.drawable.selector_but_blacklist_add, "doAddBlacklist", this);
		mListView.setPullRefreshEnable(false);
		// The divider starts hidden; setListViewDivider shows it once rows exist.
		mListView.setDivider(null);

	}

	@Override
	protected void initAdapter() {
		// Each row's remove button reports its position back here, which starts the collapse
		// animation.
		mAdapter = new BlacklistAdapter(this);
		((BlacklistAdapter) mAdapter)
				.setOnRemoveClickListener(new OnRemoveClickListener() {
					@Override
					public void onRemove(int position) {
						dismissChildView(position);
					}
				});
	}

	/**
	 * True from the start of a collapse until 300 ms after its row is deleted, so remove taps
	 * during that time are ignored.
	 */
	private boolean mIsDeleting;

	/**
	 * Animating the item to a height of 0
	 */
	private void dismissChildView(final int position) {
		if (mIsDeleting) {
			return;
		}
		// Converts the adapter position to a child index among the visible rows, e.g. position 5
		// with first visible 3 and one header gives child 5 - 3 + 1 = 3.
		final View childView = mListView.getChildAt(position
				- mListView.getFirstVisiblePosition()
				+ mListView.getHeaderViewsCount());
		// Null when the row is scrolled out of view; the tap is then ignored.
		if (childView == null) {
			return;
		}
		// The row leaves the adapter when the animation ends, and the server request starts right
		// before that, so a failure always finds the row gone and can put the friend back.
		mIsDeleting = true;
		final ViewGroup.LayoutParams lp = childView.getLayoutParams();
		final int originalHeight = childView.getHeight();

		// Animates from the row's measured height down to 0 over 300 ms, and each update writes
		// the current value into the row's layout params.
		ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 0)
				.setDuration(300);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.start();
		animator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				// Runs before deleteAt so removeFromBlacklist still reads the friend at this
				// position.
				removeFromBlacklist(position);
				mAdapter.deleteAt(position);
				// reset the deleting flag a moment after the item is removed
				mListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						mIsDeleting = false;
					}
				}, 300);
			}
		});
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				lp.height = (Integer) valueAnimator.getAnimatedValue();
				childView.setLayoutParams(lp);
			}
		});
	}

	public static class BlacklistAdapter extends BaseListAdapter<FriendBean> {

		/**
		 * Set by the activity; while it is null, remove taps do nothing.
		 */
		OnRemoveClickListener mListener;

		public BlacklistAdapter(Activity activity) {
			super(activity);
		}

		public void setOnRemoveClickListener(OnRemoveClickListener listener) {
			this.mListener = listener;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_blacklist, null);
			}
			FriendBean bean = mData.get(position);
			ViewHolder.getTextViewById(convertView,
					R.id.txt_item_blacklist_name, bean.getName());
			ImageView imgAvatar = ViewHolder.getViewById(convertView,
					R.id.img_item_blacklist_avatar);
			TextView txtRemove = ViewHolder.getViewById(convertView,
					R.id.txt_item_blacklist_remove);

			MianUtil.displayImageAvatarRound(imgAvatar, bean.getPhotoUri());

			// The listener is set again on every bind because a recycled view would otherwise keep
			// the position of the row it showed before.
			txtRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onRemove(position);
					}
				}
			});
			return convertView;
		}
	}

	/** a listener to make the request of removing a specified item */
	public interface OnRemoveClickListener {
		void onRemove(int position);
	}

	/** if this activity is getting the data from server */
	private boolean mIsGettingData;

	@Override
	protected void getData() {
		// A second call while a load runs is dropped rather than queued.
		if (mIsGettingData) {
			return;
		}
		mIsGettingData = true;
		new SimpleTask<List<FriendBean>>() {
			@Override
			protected List<FriendBean> doInBackGround() {
				List<FriendBean> list = FriendDBHelper.getInstance()
						.findAllBlack();
				// Only a null DB result goes to the server; an empty list from the DB is shown as
				// empty.
				if (list == null) {
					list = MianApp.getApi().getBlacklist();
				}
				return list;
			}

			@Override
			protected void onPostExcute(List<FriendBean> t) {
				mIsGettingData = false;
				// A null result empties the adapter, and the divider setting is left as it was.
				if (t == null) {
					mAdapter.clearAll();
				} else {
					mAdapter.clearAndAddData(t);
					setListViewDivider();
				}
			};
		};
	}

	/**
	 * set listview divider to the color of e9e9e9
	 */
	private void setListViewDivider() {
		// The 1 px divider is shown only when there is at least one row; an empty list gets none.
		if (mAdapter.getCount() > 0) {
			mListView.setDivider(new ColorDrawable(0xffe9e9e9));
			mListView.setDividerHeight(1);
		} else {
			mListView.setDivider(null);
		}
	}

	private boolean mIsAddingBlack;

	public void doAddBlacklist() {
		// While an add request runs, the tap only shows a wait toast.
		if (mIsAddingBlack) {
			MianUtil.showToast(R.string.adding_black_pls_wait);
		} else {
			MianUtil.startActivityForResult(this,
					ActivityChooseAddBlacklist.class, REQUEST_ADD_BLACKLIST);
		}
	}

	/**
	 * Request code matched in onActivityResult to recognise results from
	 * ActivityChooseAddBlacklist.
	 */
	private static final int REQUEST_ADD_BLACKLIST = 1024;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == REQUEST_ADD_BLACKLIST) {
				// The chooser returns the picked friends under the selected_friends key; an empty
				// or missing list sends nothing.
				ArrayList<FriendBean> list = data
						.getParcelableArrayListExtra("selected_friends");
				if (!MianUtil.isListEmpty(list)) {
					mIsAddingBlack = true;
					showLoadingDialog();
					new SimpleTask<List<FriendBean>>() {
						@Override
						protected List<FriendBean> doInBackGround() {
							return MianApp.getApi()
									.setBlackUserList(list);
						}

						@Override
						protected void onPostExcute(List<FriendBean> t) {
							// An empty or null server list counts as failure. Otherwise the
							// BC_UPDATE_AFTER_ADD_BLACKLIST broadcast is sent and getData reloads
							// this list.
							if (MianUtil.isListEmpty(t)) {
								MianUtil.showToast("添加黑名单失败");
							} else {
								MianApp.getApp().sendBroadcast(
										new Intent(
												"BC_UPDATE_AFTER_ADD_BLACKLIST"));
								getData();
							}
							mIsAddingBlack = false;
							dismissLoadingDialog();
						};
					};
				}
			}
		}
	}

	/**
	 * remove the user at the given position from the blacklist
	 */
	private void removeFromBlacklist(int position) {
		// Guards against a position past the end, such as a stale position left after rows were
		// deleted.
		if (position >= mAdapter.getCount()) {
			return;
		}
		final FriendBean friend = (FriendBean) mAdapter.getData().get(position);
		// A friend who is already pending is skipped, so repeated calls send one request.
		if (mDeletingUsers.contains(friend)) {
			return;
		}
		mDeletingUsers.add(friend);
		String phone = friend.getPhoneNumber();
		// With no phone number, no request is sent.
		if (TextUtils.isEmpty(phone)) {
			return;
		}
		new SimpleTask<Void>() {
			@Override
			protected Void doInBackGround() {
				final NormalResultBean result = MianApp.getApi()
						.deleteBlackFriend(friend);
				// The result is handled on the UI thread because it changes the adapter and shows
				// a toast.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDeletingUsers.remove(friend);
						if (!result.getState()) {
							MianUtil.showToast("移除失败，" + result.getMsg());
							// On failure, the friend is put back at index 0 only when not already
							// present, so the row is not duplicated.
							if (!mAdapter.contains(friend)) {
								mAdapter.getData().add(0, friend);
								mAdapter.notifyDataSetChanged();
							}
						}
					}
				});
				return null;
			}
		};
	}
}
