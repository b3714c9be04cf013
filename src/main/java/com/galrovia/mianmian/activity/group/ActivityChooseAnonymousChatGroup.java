/*
 * Lets the user pick friends, then either opens a one-to-one chat, hands the picks back to the
 * caller when inviting more members to an existing group, or creates a discussion group. Friends
 * load on a background task into mUsers and the adapter, and the search box narrows mUsers into
 * mSearchResultUsers. Tapping a row toggles it in the adapter and adds or animates away a round
 * avatar in a horizontal strip, keeping mSelectedUsers in step with that strip's children. Group
 * creation asks for a name, creates the discussion through the IM client, then registers the group
 * through the app API. mIsRemoving blocks taps while an avatar removal animation runs, and
 * mIsBuildingGroup blocks a second build.
 */
package com.galrovia.mianmian.activity.group;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.activity.ActivityChooseAnonymousChat;
import com.galrovia.mianmian.base.BaseDialogView;
import com.galrovia.mianmian.base.BaseListviewWithLetterIndexActivity;
import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.bean.GroupBean;
import com.galrovia.mianmian.bean.GroupMemberBean;
import com.galrovia.mianmian.database.FriendDBHelper;
import com.galrovia.mianmian.database.GroupMemberDBHelper;
import com.galrovia.mianmian.impl.TextWatcherAdapter;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.Logger;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.rongyun.RongYunController;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityChooseAnonymousChatGroup extends BaseListviewWithLetterIndexActivity {

	/**
	 * Title-bar OK button; its selected state starts true, is cleared when a user is picked, and
	 * is set again once the last pick is removed.
	 */
	protected TextView mTxtOk;

	private EditText mEditSearch;
	private List<FriendBean> mUsers = new ArrayList<FriendBean>();

	/**
	 * Kept in the same order as the avatar views in mContainerSelectedUsers, because
	 * updateSelectedAvatars finds the view to remove by the bean's index in this list.
	 */
	private ArrayList<FriendBean> mSelectedUsers = new ArrayList<FriendBean>();
	private List<FriendBean> mSearchResultUsers = new ArrayList<FriendBean>();
	private int mSelectedUserAvatarWidth;
	private int mTitleBarHeight;
	/** 选中的用户图标父View以及水平滚动View */
	private LinearLayout mContainerSelectedUsers;
	private HorizontalScrollView mHorizontalSelectedUsers;
	private int mContainerSelectedUsersHeight;
	/**
	 * True from the start to the end of an avatar removal animation; onItemClick and avatar clicks
	 * do nothing while it is set, so the list and the strip cannot drift apart mid-animation.
	 */
	private boolean mIsRemoving;
	private int mSelectedUserPadding;
	private EditText mEditGroupName;
	/**
	 * Set when the group name is accepted and cleared on every failure path and after the API call
	 * returns; doOk refuses to open the name dialog again while it is true.
	 */
	private boolean mIsBuildingGroup;
	private boolean mIsToAddMoreMember;
	private List<FriendBean> mOriginalSelectedList;

	@Override
	protected void initViews() {
		// Read before super.initViews(), whose getData() starts the load that filters by it.
		mIsToAddMoreMember = MianUtil.getBooleanFromIntentBundle(getIntent(), "is_add_more");
		super.initViews();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setPageTitle(R.string.launch_anonymous_chat_group);
		mTxtOk = getTextviewById(R.id.txt_title_bar_right, R.string.ok, "doOk", this);
		mTxtOk.setVisibility(View.VISIBLE);
		mTxtOk.setSelected(true);

		mEditSearch = getViewById(R.id.edit_activity_choose_anonymous_chat_group_search_content);

		mContainerSelectedUsers = getViewById(R.id.container_activity_choose_anonymous_chat_group_selected_avatar);
		mHorizontalSelectedUsers = getViewById(R.id.container_horizen);
		// Full strip height is 48dp in pixels.
		mContainerSelectedUsersHeight = (int) (48 * MianApp.mScreenDensity);
		mSelectedUserPadding = (int) (3 * MianApp.mScreenDensity);
		// The avatar side leaves the padding on both sides inside the strip; at density 2 that is
		// 96 - 2 * 6 = 84 px.
		mSelectedUserAvatarWidth = mContainerSelectedUsersHeight - mSelectedUserPadding * 2;

		if (mIsToAddMoreMember) {
			setPageTitle(R.string.group_invite_more_friends);
		}

		mEditSearch.addTextChangedListener(new TextWatcherAdapter() {

			@Override
			public void afterTextChanged(Editable edit) {
				int selection = mEditSearch.getSelectionStart();
				mEditSearch.setSelection(selection);

				String keyword = edit.toString();
				// An empty keyword, or no users loaded yet, restores the full list instead of
				// filtering.
				if (TextUtils.isEmpty(keyword) || mUsers == null || mUsers.size() <= 0) {
					mAdapter.clearAndAddData(mUsers);
					((ActivityChooseAnonymousChat.ChooseFriendAdapter) mAdapter).addMutiSelected(mOriginalSelectedList);
					return;
				}

				mSearchResultUsers.clear();
				for (final FriendBean user : mUsers) {
					// Case-sensitive substring match on either name or phone number, so "13" keeps
					// every friend whose number contains "13".
					if (user.getName().contains(keyword) || user.getPhoneNumber().contains(keyword)) {
						mSearchResultUsers.add(user);
					}
				}

				// When nothing matches, the adapter is left untouched, so the previous results
				// stay on screen.
				if (mSearchResultUsers.size() > 0) {
					mAdapter.clearAndAddData(mSearchResultUsers);
					((ActivityChooseAnonymousChat.ChooseFriendAdapter) mAdapter).addMutiSelected(mOriginalSelectedList);
				}
			}
		});
	}

	@Override
	protected void initAdapter() {
		// Reused from ActivityChooseAnonymousChat; its addMutiSelected returns an int that
		// updateSelectedAvatars reads, treating a value above zero as a new pick and zero or less
		// as a removal.
		mAdapter = new ActivityChooseAnonymousChat.ChooseFriendAdapter(this);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_choose_anonymous_chat_group;
	}

	/**
	 * Hides the soft keyboard before hiding the field it belongs to.
	 */
	public void doDismissSearchLayout() {
		if (mEditSearch.getVisibility() == View.VISIBLE) {
			MianUtil.hideInputManager(mEditSearch);
			mEditSearch.setVisibility(View.GONE);
		}
	}

	@Override
	protected void getData() {
		showLoadingDialog();
		new SimpleTask<List<FriendBean>>() {

			@Override
			protected List<FriendBean> doInBackGround() {
				// Reads the stored address book; a null result is handled in onPostExcute with a
				// dialog instead of a list.
				List<FriendBean> list = FriendDBHelper.getInstance().findAllAddress();

				// when inviting more members, hide friends already in the group
				if (list != null && mIsToAddMoreMember) {
					GroupBean group = MianUtil.getGroupBeanFromIntentBundle(getIntent());
					List<GroupMemberBean> mems = group.getGroupMembers();
					if (mems != null) {
						List<FriendBean> listNeedRemove = new ArrayList<FriendBean>();
						// Members are matched to friends by phone number, and the inner break
						// removes at most the first friend with that number per member.
						for (final GroupMemberBean mem : mems) {
							String phone = mem.getUser_tetephone();
							for (final FriendBean friend : list) {
								if (friend.getPhoneNumber().equals(phone)) {
									listNeedRemove.add(friend);
									break;
								}
							}
						}
						list.removeAll(listNeedRemove);
						return list;
					}
				}

				return list;
			}

			@Override
			protected void onPostExcute(List<FriendBean> t) {
				// A null list shows dialog 1037 if the login user is flagged as having changed
				// telephone, otherwise 1027; both dialogs end by calling refreshFriends.
				if (t == null) {
					if (Session.getLoginUser().getIs_change_telephone()) {
						showMyDialog(1037);
					} else {
						showMyDialog(1027);
					}
				} else {
					mUsers = t;
					mAdapter.clearAndAddData(mUsers);
				}

				dismissLoadingDialog();
			}
		};
	}

	/**
	 * Fetches friends from the API and replaces mUsers with the result; the non-cancelable loading
	 * dialog keeps the user from acting until the list is back.
	 */
	private void refreshFriends() {
		showLoadingDialogNotCancelable();
		new SimpleTask<List<FriendBean>>() {

			@Override
			protected List<FriendBean> doInBackGround() {
				return MianApp.getApi().refreshFriends();
			}

			@Override
			protected void onPostExcute(List<FriendBean> t) {
				mUsers = t;
				mAdapter.clearAndAddData(mUsers);
				dismissLoadingDialogNotCancelable();
			}
		};
	}

	@Override
	protected Dialog createDialog(int dialogId) {
		// Dialogs built by the base class take precedence; the ids below are only built when it
		// returns null.
		Dialog dialog = super.createDialog(dialogId);
		if (dialog == null) {
			switch (dialogId) {

			case 1027: {
				BaseDialogView base = new BaseDialogView(this, R.string.reminder_no_user_first);
				base.setOkButtonClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismissMyDialog(1027);
						refreshFriends();
					}
				});
				dialog = base.getDialog();
				break;
			}

			case 1034: {
				View view = mInflater.inflate(R.layout.view_dialog_input_mark_name, null);
				BaseDialogView baseGroup = new BaseDialogView(this, view);
				// mEditGroupName is only assigned once dialog 1034 is built, which is why doOk
				// shows the dialog before focusing this field.
				mEditGroupName = (EditText) view.findViewById(R.id.edit_view_dialog_input_mark_name);
				baseGroup.setTitleText(R.string.pls_input_group_name);
				baseGroup.setOkButtonClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final String content = mEditGroupName.getText().toString().trim();
						if (!TextUtils.isEmpty(content)) {
							MianUtil.hideInputManager(mEditGroupName);
							mIsBuildingGroup = true;

							dismissMyDialog(1034);

							// Only users with a non-empty id go to the discussion; for picks A (id
							// "a"), B (no id) and C (id "c") the list becomes "a", "c", the
							// current user and "robot".
							final List<String> userIds = new ArrayList<String>();
							for (FriendBean mem : mSelectedUsers) {
								String id = mem.getUserId();
								if (!TextUtils.isEmpty(id)) {
									userIds.add(id);
								}
							}

							if (!userIds.contains(Session.getUserId())) {
								userIds.add(Session.getUserId());
							}
							userIds.add("robot");
							// If the IM client is still initializing, the build is abandoned with
							// a toast and the guard flag is cleared.
							if (RongYunController.getInstance().isInitingRongImClient()) {
								mIsBuildingGroup = false;
								MianUtil.showToast(R.string.build_group_failed);
								return;
							}

							showLoadingDialog();
							RongYunController.getInstance().getRongImClient().createDiscussion(content, userIds, new RongIMClient.CreateDiscussionCallback() {

								@Override
								public void onSuccess(final String disscussionId) {
									Logger.e("createDiscussion successed --->" + disscussionId);
									new SimpleTask<GroupBean>() {

										@Override
										protected GroupBean doInBackGround() {
											// The API gets every selected user, including those
											// without an id, since the pruning below has not run
											// yet.
											String result = MianApp.getApi().buildGroup(content, mSelectedUsers, disscussionId);
											GroupBean group = new GroupBean(result);
											// Only a successful response sends the notification,
											// stores the conversation and saves the local members.
											if (group.getState()) {
												RongIMClient.DiscussionNotificationMessage msg = RongIMClient.DiscussionNotificationMessage.obtain(7, result, Session.getUserId());
												RongYunController.getInstance().getRongImClient().sendNotification(RongIMClient.ConversationType.DISCUSSION, disscussionId, msg, null);
												ConversationBean conversation = new ConversationBean();
												conversation.setConversation_id(group.getGroup_rongyun_group_id());
												conversation.setConversation_avatar_url(group.getGroup_head_image());
												conversation.setConversation_title(group.getGroup_name());
												conversation.setType(3);
												conversation.setIs_my_launched(1);
												conversation.setTarget_user_id(group.getGroup_rongyun_group_id());
												conversation.setLast_content("面面君提示：群已建好：）");
												conversation.setLast_time(System.currentTimeMillis());
												RongYunController.getInstance().getConversationManager().updateConversation(conversation);

												// users with an id are registered members; the rest are kept locally
												Iterator<FriendBean> iterator = mSelectedUsers.iterator();
												while (iterator.hasNext()) {
													FriendBean friend = iterator.next();
													final String id = friend.getUserId();
													if (!TextUtils.isEmpty(id) && userIds.contains(id)) {
														iterator.remove();
													}
												}

												if (mSelectedUsers.size() > 0) {
													List<GroupMemberBean> list = new ArrayList<GroupMemberBean>();
													for (final FriendBean friend : mSelectedUsers) {
														GroupMemberBean mem = new GroupMemberBean();
														mem.setGroup_id(disscussionId);
														mem.setUser_mark_name(friend.getName());
														mem.setUser_tetephone(friend.getPhoneNumber());
														list.add(mem);
													}

													GroupMemberDBHelper.getInstance().addMy(list);
												}
											}

											return group;
										}

										@Override
										protected void onPostExcute(GroupBean t) {
											// On success the group chat opens and this screen
											// closes; otherwise the server message is shown;
											// either way the loading dialog and the guard flag are
											// cleared.
											if (t.getState()) {
												MianUtil.startActivityChatGroup(mActivityThis, t);
												finish();
											} else {
												MianUtil.showToast(t.getMsg());
											}
											dismissLoadingDialog();
											mIsBuildingGroup = false;
										}
									};

								}

								@Override
								public void onError(RongIMClient.CreateDiscussionCallback.ErrorCode errorCode) {
									onCreateDisscussionFailed();
								}

								// Shared failure handler that undoes the state set before the
								// discussion request.
								public void onCreateDisscussionFailed() {
									dismissLoadingDialog();
									mIsBuildingGroup = false;
									MianUtil.showToast(R.string.build_group_failed);
								};
							});

						} else {
							MianUtil.showToast(R.string.no_input);
						}
					}
				});
				dialog = baseGroup.getDialog();
				break;
			}

			case 1037: {
				// Both buttons clear the changed-telephone flag and reload friends; they differ in
				// the import status stored on MianApp, and only the import button sends the
				// broadcast.
				BaseDialogView base = new BaseDialogView(this, getString(R.string.changed_telephone_hint), false, false);
				base.setOkButton(R.string.import_, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MianApp.mAllowImportNewPhoneContactStatus = 1;
						Session.getLoginUser().setIs_change_telephone(false);
						dismissMyDialog(1037);
						refreshFriends();
						sendBroadcast(new Intent("BC_CLEAR_CHANGE_TELEPHONE_HINT"));
					}
				});

				base.setCancelButton(R.string.not_import, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MianApp.mAllowImportNewPhoneContactStatus = -1;
						Session.getLoginUser().setIs_change_telephone(false);
						dismissMyDialog(1037);
						refreshFriends();
					}
				});

				dialog = base.getDialog();
				break;
			}
			}
		}

		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id, not the position, is used as the adapter index.
		final int realPosition = (int) id;
		final FriendBean bean = (FriendBean) mAdapter.getItem(realPosition);
		// Taps during a removal animation are dropped.
		if (bean == null || mIsRemoving) {
			return;
		}

		int flag = ((ActivityChooseAnonymousChat.ChooseFriendAdapter) mAdapter).addMutiSelected(bean);
		updateSelectedAvatars(flag, bean);
	}

	/**
	 * A flag of zero or less removes the bean's avatar by its index; otherwise the bean is
	 * appended, its avatar fades in over 200 ms and the strip scrolls to its end.
	 */
	private void updateSelectedAvatars(int flag, final FriendBean bean) {
		if (mSelectedUsers == null) {
			mSelectedUsers = new ArrayList<FriendBean>();
		}

		if (flag <= 0) {
			final int size = mSelectedUsers.size();
			int index = -1;
			for (int i = 0; i < size; i++) {
				if (mSelectedUsers.get(i).equals(bean)) {
					index = i;
					break;
				}
			}

			// The index check guards against a list that is longer than the strip's child views.
			if (index > -1 && mContainerSelectedUsers.getChildCount() > index) {
				View img = mContainerSelectedUsers.getChildAt(index);
				dismissSelectedUser(img, bean);
			}

			return;
		}

		mSelectedUsers.add(bean);

		final ImageView img = new ImageView(mActivityThis);
		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mIsRemoving) {
					return;
				}
				// Removes the avatar, then toggles the row off in the adapter by calling
				// addMutiSelected a second time.
				dismissSelectedUser(img, bean);
				((ActivityChooseAnonymousChat.ChooseFriendAdapter) mAdapter).addMutiSelected(bean);
			}
		});

		img.setPadding(mSelectedUserPadding, mSelectedUserPadding, mSelectedUserPadding, mSelectedUserPadding);

		MianUtil.displayImageAvatarRound(img, bean.getPhotoUri());
		LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(mSelectedUserAvatarWidth, mSelectedUserAvatarWidth);
		avatarLp.gravity = Gravity.CENTER_VERTICAL;
		mContainerSelectedUsers.addView(img, avatarLp);
		ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(img, "alpha", 0, 1).setDuration(200);

		alphaAnimator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				// HorizontalScrollView clamps the target to its maximum scroll, so a large x lands
				// on the end and shows the newest avatar.
				mHorizontalSelectedUsers.smoothScrollTo(10000, 0);
			}
		});

		alphaAnimator.start();

		// Only the first pick expands the strip from 0 to full height, mirroring the collapse when
		// the last pick is removed.
		if (mSelectedUsers.size() == 1) {

			ValueAnimator animator = ValueAnimator.ofInt(0, mContainerSelectedUsersHeight).setDuration(300);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					ViewGroup.LayoutParams lp = mContainerSelectedUsers.getLayoutParams();
					lp.height = (Integer) animator.getAnimatedValue();
					mContainerSelectedUsers.requestLayout();
				}
			});
			animator.start();
		}

		mTxtOk.setSelected(false);
	}

	/**
	 * Drops the bean from the list at once, but the view is only removed when the shrink-and-fade
	 * animation ends, with mIsRemoving covering the gap.
	 */
	private <T extends View> void dismissSelectedUser(final T img, final FriendBean bean) {
		mSelectedUsers.remove(bean);

		AnimatorSet set = new AnimatorSet();
		ValueAnimator lpAnimator = ValueAnimator.ofInt(mSelectedUserAvatarWidth, 0);

		lpAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				ViewGroup.LayoutParams lp = img.getLayoutParams();
				lp.width = (Integer) animator.getAnimatedValue();
				// Height follows width so the avatar shrinks as a square, for example from 84 px
				// down to 0.
				lp.height = lp.width;
				img.setLayoutParams(lp);
			}
		});

		ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(img, "alpha", 1, 0);
		set.playTogether(lpAnimator, alphaAnimator);

		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mContainerSelectedUsers.removeView(img);
				mIsRemoving = false;
			}

			@Override
			public void onAnimationStart(Animator animation) {
				mIsRemoving = true;
			}
		});

		// The set's duration overrides both child animators, so size and alpha finish together
		// after 300 ms.
		set.setDuration(300).start();

		// The last removal also collapses the strip back to zero height.
		if (mSelectedUsers.size() == 0) {
			ValueAnimator animator = ValueAnimator.ofInt(mContainerSelectedUsersHeight, 0).setDuration(300);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					ViewGroup.LayoutParams lp = mContainerSelectedUsers.getLayoutParams();
					lp.height = (Integer) animator.getAnimatedValue();
					mContainerSelectedUsers.requestLayout();
				}
			});
			animator.start();
		}

		mTxtOk.setSelected(mSelectedUsers.size() == 0);

	}

	/**
	 * With no picks this only shows a toast; in invite mode the picks go back to the caller as the
	 * result; a single pick opens a direct chat rather than a group; two or more open the
	 * group-name dialog unless a build is already running.
	 */
	public void doOk() {
		if (mSelectedUsers == null || mSelectedUsers.size() == 0) {
			MianUtil.showToast(R.string.no_selected_user);
			return;
		}

		if (mIsToAddMoreMember) {
			Intent intent = new Intent();
			intent.putParcelableArrayListExtra("list_add_to_group", mSelectedUsers);
			setResult(Activity.RESULT_OK, intent);
			finish();
			return;
		}

		if (mSelectedUsers.size() == 1) {
			final FriendBean bean = mSelectedUsers.get(0);
			MianUtil.startActivityChat(mActivityThis, bean, true, bean.getType() == 1);
			// Finishes with a named broadcast string passed to the base class rather than a plain
			// finish.
			finish("BC_FINISH_ACTIVITY_CHTAT_FROM_PROFILE");
			return;
		}

		if (mIsBuildingGroup) {
			MianUtil.showToast(R.string.building_group_pls_wait);
			return;
		}

		showMyDialog(1034);
		mEditGroupName.requestFocus();
		MianUtil.showInputManager(mEditGroupName);
	}

	@Override
	public int getAlphaIndex(String letter) {
		int position = -1;

		if (mUsers != null) {
			final int size = mUsers.size();
			for (int i = 0; i < size; i++) {
				if (MianUtil.getFirstSpellCharacter(mUsers.get(i).getName()).startsWith(letter)) {
					position = i;
					break;
				}
			}
		}

		return position;
	}

}
