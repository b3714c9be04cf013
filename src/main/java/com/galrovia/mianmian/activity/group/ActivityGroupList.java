/*
 * Lists the groups of either the signed-in user or a friend passed in the intent, on two swipeable
 * tabs for groups that user created and groups they joined. After the views are built, getData
 * fetches all of the user's groups in the background, and resortAndSetData splits them by creator
 * id on the UI thread. Tapping a group opens its chat when these are your own groups or you are
 * already a member. Otherwise a menu slides up over a mask and remembers the tapped group, which
 * doCheckGroupInfo and doJoinGroup then act on. The mask's visibility serves as the open-menu flag
 * that tapping, cancelling and Back all check.
 */
package com.galrovia.mianmian.activity.group;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseActivity;
import com.galrovia.mianmian.base.BaseListAdapter;
import com.galrovia.mianmian.base.BasePagerAdapter;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.bean.GroupBean;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.Logger;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.ViewHolder;
import com.galrovia.mianmian.util.rongyun.RongYunController;
import com.galrovia.mianmian.view.SimpleBaseListview;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityGroupList extends BaseActivity {

	private ViewPager mViewPager;
	protected PagerSlidingTabStrip mTabStrip;
	protected GroupPagerAdapter mAdapter;
	private SimpleBaseListview mListViewCreated;
	private SimpleBaseListview mListViewJoined;
	/**
	 * The user whose groups are shown. Comparing it with the session user id separates your own
	 * list from someone else's.
	 */
	protected String mUserId;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_my_group_list;
	}

	@Override
	protected void initViews() {
		setLeftButDefaultListener();
		List<View> views = new ArrayList<View>();
		FriendBean friendBean = MianUtil.getFriendBeanFromIntentBundle(getIntent());
		String[] titles = null;

		// No friend in the intent means the page shows the signed-in user's own groups.
		if (friendBean == null) {
			setPageTitle(R.string.my_group);
			mUserId = Session.getUserId();
			titles = new String[] { "我创建的", "我加入的" };
		} else {
			mUserId = friendBean.getUserId();
			setPageTitle(R.string.ta_group);
			titles = new String[] { "TA创建的", "TA加入的" };
		}

		// Inside these anonymous lists, mAdapter is the list view's own adapter field, not the
		// activity's pager adapter, so outer members are reached through ActivityGroupList.this.
		// Both lists get an adapter bound to the mUserId set just above.
		mListViewCreated = new SimpleBaseListview(mActivityThis, false) {
			@Override
			protected void initAdapter() {
				mAdapter = new GroupListAdapter(ActivityGroupList.this.mActivityThis, ActivityGroupList.this.mUserId);
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GroupBean bean = (GroupBean) mAdapter.getItem((int) id);
				onGroupSelected(bean);
			}
		};
		mListViewJoined = new SimpleBaseListview(mActivityThis, false) {
			@Override
			protected void initAdapter() {
				mAdapter = new GroupListAdapter(ActivityGroupList.this.mActivityThis, ActivityGroupList.this.mUserId);
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GroupBean bean = (GroupBean) mAdapter.getItem((int) id);
				onGroupSelected(bean);
			}
		};

		views.add(mListViewCreated.getView());
		views.add(mListViewJoined.getView());
		mAdapter = new GroupPagerAdapter(views, titles);
		mViewPager = getViewById(R.id.pager_activity_my_group_list);
		mViewPager.setAdapter(mAdapter);

		mTabStrip = getViewById(R.id.tabs);
		// The tab text is scaled by screen density, so a density of 2.0 gives 28 pixels; with no
		// known density the strip keeps its default size.
		if (MianApp.mScreenDensity > 0) {
			mTabStrip.setTextSize((int) (14 * MianApp.mScreenDensity));
		}
		mTabStrip.setViewPager(mViewPager);

		mAnimDownUpIn = AnimationUtils.loadAnimation(this, R.anim.anim_down_up_in);
		mAnimUpDownOut = AnimationUtils.loadAnimation(this, R.anim.anim_up_down_out);
		mAnimAlphaIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		mAnimAlphaOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// Tapping the mask closes the menu. Only the last menu item is kept, and it is turned into
		// the group-info action.
		mContainerMask = getViewById(R.id.mask_activity_my_group_list, "doCancel", mActivityThis);
		mContainerMenu = getViewById(R.id.container_activity_my_group_list_menu);
		getViewById(R.id.txt_menu_item_1).setVisibility(View.GONE);
		getViewById(R.id.line_menu_item_0).setVisibility(View.GONE);
		getViewById(R.id.line_menu_item_1).setVisibility(View.GONE);
		getTextviewById(R.id.txt_menu_item_3, R.string.check_group_info, "doCheckGroupInfo", mActivityThis)
				.setBackgroundResource(R.drawable.selector_fff_eee_corner_5);
	}

	private void onGroupSelected(GroupBean bean) {
		if (bean != null) {
			if (mUserId.equals(Session.getUserId())) {
				MianUtil.startActivityChatGroup(mActivityThis, bean);
			} else {
				if (bean.isGroup_self_in()) {
					MianUtil.startActivityChatGroup(mActivityThis, bean);
				} else {
					// The menu opens only if it is not already showing, so the remembered group
					// cannot change while the menu is open.
					if (mContainerMask.getVisibility() != View.VISIBLE) {
						MianUtil.showViewWithAnim(mContainerMask, mAnimAlphaIn);
						MianUtil.showViewWithAnim(mContainerMenu, mAnimDownUpIn);
						mCurrentGroupBean = bean;
					}
				}
			}
		}
	}

	/**
	 * The group whose menu is open; doCheckGroupInfo and doJoinGroup act on it.
	 */
	private GroupBean mCurrentGroupBean;

	@Override
	protected void afterInitViews() {
		getData();
	}

	public void doCancel() {
		if (mContainerMask.getVisibility() == View.VISIBLE) {
			MianUtil.dismissViewWithAnim(mContainerMask, mAnimAlphaOut);
			MianUtil.dismissViewWithAnim(mContainerMenu, mAnimUpDownOut);
		}
	}

	public void dismissMenuNow() {
		if (mContainerMask.getVisibility() == View.VISIBLE) {
			mContainerMask.setVisibility(View.GONE);
			mContainerMenu.setVisibility(View.GONE);
		}
	}

	public void doCheckGroupInfo() {
		if (mCurrentGroupBean != null && MianUtil.isAllNotEmpty(mCurrentGroupBean.getGroup_rongyun_group_id(), Session.getUserId())) {
			MianUtil.startActivityCheckGroupTa(mActivityThis, mCurrentGroupBean);
			// The menu is hidden at once, without animation, so it is gone when the user comes
			// back to this page.
			dismissMenuNow();
		}
	}

	public void doJoinGroup() {
		if (mCurrentGroupBean != null) {
			if (!TextUtils.isEmpty(mCurrentGroupBean.getGroup_rongyun_group_id()) && !TextUtils.isEmpty(Session.getUserId())) {
				if (mIsJoiningGroup) {
					MianUtil.showToast(R.string.joining_the_group);
				} else {
					// If the RongIM client is still starting, the join fails straight away rather
					// than waiting for it.
					if (RongYunController.getInstance().isInitingRongImClient()) {
						MianUtil.showToast(R.string.join_the_group_failed);
						doCancel();
					} else {
						showLoadingDialog();
						final String groupId = mCurrentGroupBean.getGroup_rongyun_group_id();
						final String userId = Session.getUserId();
						// Joining takes two steps: the user is first added to the RongIM
						// discussion, and the server join is sent only after that succeeds.
						RongYunController.getInstance().getRongImClient().addMemberToDiscussion(groupId, Arrays.asList(userId), new RongIMClient.OperationCallback() {

							@Override
							public void onSuccess() {
								Logger.e("");
								new SimpleTask<NormalResultBean>() {
									@Override
									protected NormalResultBean doInBackGround() {
										return MianApp.getApi().joinGroup(groupId);
									}

									@Override
									protected void onPostExcute(NormalResultBean result) {
										if (result == null || !result.getState()) {
											MianUtil.showToast(R.string.join_the_group_failed);
										} else {
											// The bean is marked as joined and the tab holding it
											// is refreshed, so its badge is redrawn.
											mCurrentGroupBean.setGroup_self_in(true);
											if (mListViewCreated.getAdapterData().contains(mCurrentGroupBean)) {
												mListViewCreated.refresh();
											} else {
												mListViewJoined.refresh();
											}
										}
										doCancel();
										dismissLoadingDialog();
									}
								};
							}

							@Override
							public void onError(RongIMClient.OperationCallback.ErrorCode errorCode) {
								MianUtil.showToast(R.string.join_the_group_failed);
								doCancel();
								dismissLoadingDialog();
							}
						});
					}
				}
			}
		}
	}

	private Animation mAnimDownUpIn;
	private Animation mAnimUpDownOut;
	private Animation mAnimAlphaIn;
	private Animation mAnimAlphaOut;
	/**
	 * Visible only while the menu is open; its visibility is the flag that onGroupSelected,
	 * doCancel, dismissMenuNow and onBackPressed test.
	 */
	private View mContainerMask;
	private View mContainerMenu;
	/**
	 * While set, a repeated join request only shows a toast.
	 */
	private boolean mIsJoiningGroup;

	private void getData() {
		if (!TextUtils.isEmpty(mUserId)) {
			showLoadingDialog();
			new SimpleTask<List<GroupBean>>() {

				@Override
				protected List<GroupBean> doInBackGround() {
					long startTime = System.currentTimeMillis();
					List<GroupBean> list = MianApp.getApi().getUserGroupList(mUserId);
					long endTime = System.currentTimeMillis();
					// For example, a 300 ms request is followed by a 700 ms sleep.
					long duration = endTime - startTime;
					// keep the loading dialog up for at least one second
					if (duration < 1000L) {
						MianUtil.sleep(1000L - duration);
					}
					// This runs on the worker thread, so resortAndSetData posts the list split to
					// the UI thread.
					resortAndSetData(list);
					return list;
				}

				@Override
				protected void onPostExcute(List<GroupBean> list) {
					// A null or empty result only shows a toast; resortAndSetData then leaves both
					// tabs unchanged.
					if (list == null || list.size() == 0) {
						MianUtil.showToast(R.string.no_join_group);
					}
					dismissLoadingDialog();
				}
			};
		}
	}

	private void resortAndSetData(final List<GroupBean> groups) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The created tab gets the groups whose creator id equals mUserId, and groups with
				// no creator id never go there. The joined tab gets all the rest. This removes the
				// created groups from the passed list itself, so that list changes in place.
				if (groups != null && groups.size() > 0) {
					List<GroupBean> createdList = new ArrayList<GroupBean>();
					for (GroupBean group : groups) {
						String creatorId = group.getGroup_creator_id();
						if (!TextUtils.isEmpty(creatorId)) {
							if (creatorId.equals(mUserId)) {
								createdList.add(group);
							}
						}
					}
					mListViewCreated.clearAndAddData(createdList);
					if (createdList.size() == 0) {
						mListViewJoined.clearAndAddData(groups);
					} else {
						boolean removed = groups.removeAll(createdList);
						if (removed) {
							mListViewJoined.clearAndAddData(groups);
						}
					}
				}
			}
		});
	}

	private static class GroupListAdapter extends BaseListAdapter<GroupBean> {
		private String mUserId;

		public GroupListAdapter(Activity activity, String userId) {
			super(activity);
			mUserId = userId;
		}

		@Override
		public int getCount() {
			// With no user id the adapter reports no rows, whatever data it holds.
			return TextUtils.isEmpty(mUserId) ? 0 : super.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parentView) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_my_group, null);
			}
			GroupBean bean = mData.get(position);
			ImageView imgAvatar = ViewHolder.getViewById(convertView, R.id.img_item_my_group_avatar);
			ViewHolder.getTextViewById(convertView, R.id.txt_item_my_group_name, bean.getGroup_name());
			TextView txtCountStatus = ViewHolder.getViewById(convertView, R.id.txt_item_my_group_count_status);
			ImageView imgType = ViewHolder.getViewById(convertView, R.id.img_item_my_group_type);
			MianUtil.displayImageAvatarRound(imgAvatar, bean.getGroup_head_image());
			imgType.setVisibility(View.INVISIBLE);
			// Badges appear only when viewing someone else's groups. For a group the viewed user
			// created, an already-in badge shows if you are a member. For any other group you are
			// in, the badge is my-group if you created it and already-in if you did not.
			if (!mUserId.equals(Session.getUserId())) {
				String creatorId = bean.getGroup_creator_id();
				if (!TextUtils.isEmpty(creatorId)) {
					if (mUserId.equals(creatorId)) {
						if (bean.isGroup_self_in()) {
							imgType.setVisibility(View.VISIBLE);
							imgType.setImageResource(R.drawable.img_group_already_in);
						}
					} else {
						if (bean.isGroup_self_in()) {
							imgType.setVisibility(View.VISIBLE);
							if (creatorId.equals(Session.getUserId())) {
								imgType.setImageResource(R.drawable.img_group_my_group);
							} else {
								imgType.setImageResource(R.drawable.img_group_already_in);
							}
						}
					}
				}
			}

			// A current count of 12 and a maximum of 50 give "12/50". The first colour covers "12"
			// and the second covers "/50".
			String currentCount = bean.getGroup_current_count() + "";
			String content = currentCount + "/" + bean.getGroup_max_count();
			SpannableStringBuilder builder = new SpannableStringBuilder(bean.getGroup_current_count() + "/" + bean.getGroup_max_count());
			builder.setSpan(new ForegroundColorSpan(0xFF4CBDCC), 0, currentCount.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			builder.setSpan(new ForegroundColorSpan(0xFFC9C9C9), currentCount.length(), content.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			txtCountStatus.setText(builder);
			return convertView;
		}
	}

	protected static class GroupPagerAdapter extends BasePagerAdapter {
		protected String[] mTitles;

		public GroupPagerAdapter(List<View> views, String[] titles) {
			super(views);
			mTitles = titles;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The titles array is indexed by page, so it must have an entry for each view; both
			// branches in initViews supply two titles for the two lists.
			return mTitles[position];
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open menu first, and it leaves the page only when no menu is showing.
		if (mContainerMask.getVisibility() == View.VISIBLE) {
			doCancel();
		} else {
			super.onBackPressed();
		}
	}
}
