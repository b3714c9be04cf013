/*
 * Runs the home screen: a two-page ViewPager with a conversation list and a contact list, a title
 * bar whose color blends while swiping between them, an inline contact search, and pop-up menus
 * shown over translucent masks. A tap on a contact or on a search result stores that friend in
 * mCurrentContactBean, and the chat-menu actions then read it. The visibility of the mask views is
 * the open or closed state of the search panel, main menu and chat menu, so the dismiss and back
 * handlers test those visibilities, innermost first. A broadcast receiver sends app-wide actions
 * on to the lists, badges and avatar, and numbered dialogs are built on demand in createDialog.
 */
package com.galrovia.mianmian.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseActivity;
import com.galrovia.mianmian.base.BaseDialogView;
import com.galrovia.mianmian.base.BasePagerAdapter;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.database.OnOperateListenerAdapter;
import com.galrovia.mianmian.impl.TextWatcherAdapter;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.util.BaseBroadcastReceiver;
import com.galrovia.mianmian.util.Logger;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.NotificationUtil;
import com.galrovia.mianmian.view.XListView;
import com.galrovia.mianmian.view.contactlist.ContactListAdapter;
import com.galrovia.mianmian.view.contactlist.ContactListView;
import com.galrovia.mianmian.view.contactlist.ContactListView.OnContactMemberSelectedListener;
import com.galrovia.mianmian.view.conversation.ConversationListView;
import com.igexin.sdk.PushManager;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;

import java.util.ArrayList;
import java.util.List;

public class ActivityHome extends BaseActivity implements OnPageChangeListener {
	/**
	 * Page to show on start; it is restored from the saved state and applied through
	 * onPageSelected at the end of view setup.
	 */
	private int mCurrentPageIndex;

	private ViewPager mPager;
	private ImageView mImgAvatar;

	private View mTitleBar;

	private View mContainerMenu;
	private View mMaskContact;

	private ImageView mImgContactList;
	private ImageView mImgMsgList;
	private TextView mTxtContactList;
	private TextView mTxtMsgList;

	private ContactListView mContactListView;
	private ConversationListView mConversationListView;

	private TextView mTxtNewMsgCount;
	private TextView mTxtNewFriendCount;

	private View mContainerMenuChat;
	/**
	 * Friend chosen from the contact list or from the search results; the chat-menu actions
	 * (profile, hide, anonymous chat, group list) act on it.
	 */
	private FriendBean mCurrentContactBean;

	private View mContainerSearch;
	private View mTxtSearchCancel;
	private View mTxtSearch;
	private XListView mListViewSearchResult;
	private EditText mEditSearch;

	private View mMaskSearchResult;

	/**
	 * Buffer reused for every search pass; it is cleared each time the text changes and then
	 * copied into the result adapter.
	 */
	private List<FriendBean> mListSearchResult = new ArrayList<FriendBean>();

	private ArgbEvaluator mTitleBarColorEvaluator = new ArgbEvaluator();

	private ContactListAdapter mContactAdapterSearchResult;
	/**
	 * Adapter of the full contact list, captured from the contact list view on the first search
	 * click; the search filter reads its data.
	 */
	private ContactListAdapter mContactAdapterAll;

	private Animation mAnimAlphaIn;
	private Animation mAnimDownUpOut;
	private Animation mAnimUpDownOut;
	private Animation mAnimAlphaOut;
	private Animation mAnimDownUpIn;
	private Animation mAnimUpDownIn;

	/**
	 * Last offset that recolored the title bar, so repeated scroll callbacks with the same offset
	 * skip the color work.
	 */
	private float mTitleBarScale;

	/**
	 * Set while the search panel is opening and cleared when the title-bar collapse ends; it
	 * blocks a second open and blocks cancel during that window.
	 */
	private boolean mIsSearchShowing;
	/**
	 * Set while the search panel is closing, so the cancel button and doDismissAll cannot start a
	 * second close.
	 */
	private boolean mIsSearchDismissing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Restored before super.onCreate, so the index is already set for anything the base class
		// runs during creation.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("current_page_index")) {
			mCurrentPageIndex = savedInstanceState.getInt("current_page_index");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the pager's real current page rather than the field, since swipes change the page
		// without writing mCurrentPageIndex.
		outState.putInt("current_page_index", mPager.getCurrentItem());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_home;
	}

	@Override
	protected void initViews() {
		MianApp.mIsAppLaunched = true;
		NotificationUtil.getInstance().setContextToStartChatActivity(
				mActivityThis);
		PushManager.getInstance().turnOnPush(getApplicationContext());

		setPageTitle(R.string.msg);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		mImgAvatar = getViewByIdWithVisible(R.id.but_title_bar_right_avatar,
				"doShowMenu", this);

		getImageButtonById(R.id.but_title_bar_right,
				R.drawable.selector_but_blacklist_add, "toAddFriend", this);

		MianUtil.displayImageAvatarRound(mImgAvatar,
				Session.getUserAvatarUrl());
		mImgAvatar.setBackgroundResource(R.drawable.img_avatar_bg_1);

		mContainerSearch = getViewById(R.id.container_contact_list_search);
		mTitleBar = getViewById(R.id.header);

		mTxtNewMsgCount = getViewById(R.id.txt_activity_msg_contact_list_msg_new_count);
		mTxtNewFriendCount = getViewById(R.id.txt_activity_msg_contact_list_new_friend_count);

		mMaskSearchResult = getViewById(
				R.id.mask_activity_msg_contact_list_menu_search_result,
				"doDismissMenuWithSearchResult", this);

		mEditSearch = getViewById(R.id.edit_view_contact_list_search_content);
		mTxtSearch = getViewById(R.id.txt_view_contact_list_search_content);
		mTxtSearchCancel = getViewById(R.id.txt_view_contact_list_search_cancel);
		mListViewSearchResult = getViewById(R.id.listview_contact_list_search_result);
		mListViewSearchResult.setPullRefreshEnable(false);
		mContactAdapterSearchResult = new ContactListAdapter(this);
		mListViewSearchResult.setAdapter(mContactAdapterSearchResult);

		mEditSearch.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable edit) {
				// Reads the cursor position and sets it again, which keeps the caret where it was
				// after the text change.
				int start = mEditSearch.getSelectionStart();

				mEditSearch.setSelection(start);

				// Every change starts from an empty, hidden result list; with empty text, or
				// before the full adapter is captured, the list stays hidden.
				mListSearchResult.clear();
				mListViewSearchResult.setVisibility(View.GONE);
				String content = edit.toString();
				if (!TextUtils.isEmpty(content) && mContactAdapterAll != null) {
					for (FriendBean bean : mContactAdapterAll.getData()) {
						// Case-sensitive substring match on name or phone; for example typing "13"
						// keeps every contact whose phone number contains "13" anywhere.
						if (bean.getName().contains(content)
								|| bean.getPhoneNumber().contains(content)) {
							mListSearchResult.add(bean);
						}
					}
					// With no match the list stays hidden and the result adapter keeps its old
					// rows, which are not visible.
					if (mListSearchResult.size() > 0) {
						mListViewSearchResult.setVisibility(View.VISIBLE);
						mContactAdapterSearchResult
								.clearAndAddData(mListSearchResult);
					}
				}
			}
		});

		getViewById(R.id.but_activity_msg_contact_list_msg, "doShowMsgList",
				this);
		getViewById(R.id.but_activity_msg_contact_list_contact,
				"doShowContactList", this);

		mImgMsgList = getViewById(R.id.img_activity_msg_contact_list_msg);
		mImgContactList = getViewById(R.id.img_activity_msg_contact_list_contact);

		mTxtMsgList = getViewById(R.id.txt_activity_msg_contact_list_msg);
		mTxtContactList = getViewById(R.id.txt_activity_msg_contact_list_contact);

		mMaskContact = getViewById(
				R.id.container_activity_msg_contact_list_menu_outer,
				"doDismissAll", this);

		mContainerMenu = getViewById(R.id.container_activity_msg_contact_list_menu);
		mContainerMenuChat = getViewById(R.id.container_activity_msg_contact_list_menu_chat);

		getViewById(R.id.txt_menu_item_0, "doCancel", this);

		getTextviewById(R.id.txt_menu_item_1, R.string.check_info,
				"doCheckProfile", this);

		getViewById(R.id.txt_menu_item_3, "doStartAnonymousChat", this);

		TextView txtHideFriend = getTextviewById(R.id.txt_menu_item_2,
				R.string.hide_friend, "doHideFriend", mActivityThis);

		View lineHideFriend = findViewById(R.id.line_menu_item_1);

		txtHideFriend.setVisibility(View.VISIBLE);
		lineHideFriend.setVisibility(View.VISIBLE);

		mListViewSearchResult
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// The row id, not the position, is used as the index into the result
						// adapter; a null item opens no menu.
						FriendBean bean = (FriendBean) mContactAdapterSearchResult
								.getItem((int) id);
						if (bean != null) {
							mCurrentContactBean = bean;
							doShowChatMenuWithSearchResult();
						}
					}
				});

		mPager = getViewById(R.id.pager_activity_msg_contact_list);

		mPager.setOnPageChangeListener(this);

		List<View> views = new ArrayList<View>();

		mConversationListView = new ConversationListView(this);
		views.add(mConversationListView.getView());

		mContactListView = new ContactListView(this);
		mContactListView
				.setOnContactMemberSelectedListener(new OnContactMemberSelectedListener() {
					@Override
					public void onContactMemberSelected(FriendBean friend) {
						mCurrentContactBean = friend;
						doShowChatMenu();
					}

					@Override
					public void onSearchClicked(
							ContactListAdapter contactAdapter) {
						// Only one open runs at a time; the flag is cleared in the title-bar
						// animator's end listener.
						if (!mIsSearchShowing) {
							mIsSearchShowing = true;
							// Only the first adapter passed in is kept; later clicks reuse it.
							if (mContactAdapterAll == null) {
								mContactAdapterAll = contactAdapter;
							}
							mContainerSearch.setVisibility(View.VISIBLE);
							MianUtil.showViewWithAnim(mMaskContact,
									mAnimAlphaIn);
							final ViewGroup.LayoutParams lpTitle = mTitleBar
									.getLayoutParams();
							final ViewGroup.LayoutParams lpSearch = mTxtSearchCancel
									.getLayoutParams();
							// The height is captured before the collapse, and the cancel handler
							// below animates back to this same value.
							final int originalHeight = mTitleBar.getHeight();

							// collapse the title bar while the search box is shown
							ValueAnimator animator = ValueAnimator.ofInt(
									originalHeight, 0).setDuration(0);
							animator.start();

							// Each update writes the animated height into the title bar's layout
							// params, so the header shrinks to zero and gives its space to the
							// search box.
							animator.addUpdateListener(new AnimatorUpdateListener() {
								public void onAnimationUpdate(
										ValueAnimator valueAnimator) {
									lpTitle.height = (Integer) valueAnimator
											.getAnimatedValue();
									mTitleBar.setLayoutParams(lpTitle);
								}
							});

							// When the collapse ends the placeholder text is swapped for the real
							// edit field, which takes focus and opens the keyboard, and the
							// opening flag is released.
							animator.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									mIsSearchShowing = false;
									mEditSearch
											.setVisibility(View.VISIBLE);
									mTxtSearch.setVisibility(View.GONE);

									mEditSearch.requestFocus();

									MianUtil.showInputManager(mEditSearch);
								}
							});

							MianApp.initScreenParams();

							// Cancel button width is 50 dp converted to pixels with the screen
							// density; for example a density of 2.0 gives 100 px, grown from 0
							// over 200 ms.
							final int originalWidth = (int) (50 * MianApp.mScreenDensity);
							ValueAnimator animatorSearch = ValueAnimator.ofInt(
									0, originalWidth).setDuration(200);
							animatorSearch.start();

							animatorSearch
									.addUpdateListener(new AnimatorUpdateListener() {
										public void onAnimationUpdate(
												ValueAnimator valueAnimator) {
											lpSearch.width = (Integer) valueAnimator
													.getAnimatedValue();

											Logger.e("", "" + lpSearch.width);

											mTxtSearchCancel
													.setLayoutParams(lpSearch);
										}
									});

							// The listener is set again on each open, so it always uses the height
							// and width captured for the current open.
							mTxtSearchCancel
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											// Ignored while an open or a close is still running,
											// which also keeps doDismissAll's performClick from
											// starting a second close.
											if (!mIsSearchDismissing
													&& !mIsSearchShowing) {
												mIsSearchDismissing = true;
												mListViewSearchResult
														.setVisibility(View.GONE);
												MianUtil.hideInputManager(mEditSearch);
												MianUtil.dismissViewWithAnim(
														mMaskContact,
														mAnimAlphaOut);
												mEditSearch
														.setVisibility(View.GONE);
												mTxtSearch
														.setVisibility(View.VISIBLE);
												// Clearing the text runs afterTextChanged with empty
												// content, which empties and hides the result list.
												mEditSearch.setText(null);

												// Restores the title bar from 0 back to the height
												// captured at open.
												ValueAnimator animator = ValueAnimator
														.ofInt(0,
																originalHeight)
														.setDuration(0);
												animator.start();

												animator.addUpdateListener(new AnimatorUpdateListener() {
													public void onAnimationUpdate(
															ValueAnimator valueAnimator) {
														lpTitle.height = (Integer) valueAnimator
																.getAnimatedValue();
														mTitleBar
																.setLayoutParams(lpTitle);
													}
												});

												animator.addListener(new AnimatorListenerAdapter() {
													@Override
													public void onAnimationEnd(
															Animator animation) {

														// The search container is hidden and the closing
														// flag released only after the title bar is back to
														// full height.
														mIsSearchDismissing = false;
														mContainerSearch
																.setVisibility(View.GONE);
													}
												});

												// Shrinks the cancel button from its full width back
												// to 0 over 200 ms, the reverse of the open.
												ValueAnimator animatorSearch = ValueAnimator
														.ofInt(originalWidth, 0)
														.setDuration(200);
												animatorSearch.start();

												animatorSearch
														.addUpdateListener(new AnimatorUpdateListener() {
															public void onAnimationUpdate(
																	ValueAnimator valueAnimator) {
																lpSearch.width = (Integer) valueAnimator
																		.getAnimatedValue();

																mTxtSearchCancel
																		.setLayoutParams(lpSearch);
															}
														});

											}

										}
									});
						}

					}
				});
		views.add(mContactListView.getView());

		mPager.setAdapter(new BasePagerAdapter(views));

		// Applies tab highlight, title and title color for the restored index; the pager listener
		// handles later changes.
		onPageSelected(mCurrentPageIndex);

		getViewById(R.id.txt_activity_msg_contact_list_chat_anonymous,
				"doChooseAnonymousChat", this);
		getViewById(R.id.txt_activity_msg_contact_list_my_profile,
				"doMyProfile", this);
		getViewById(R.id.txt_activity_msg_contact_list_setting, "doSetting",
				this);

		// The listeners above read these animation fields only when they fire, so loading them
		// here still works for those handlers.
		mAnimDownUpIn = AnimationUtils
				.loadAnimation(this, R.anim.anim_down_up_in);
		mAnimDownUpOut = AnimationUtils.loadAnimation(this,
				R.anim.anim_down_up_out);
		mAnimUpDownIn = AnimationUtils.loadAnimation(this, R.anim.anim_up_down_in);
		mAnimUpDownOut = AnimationUtils.loadAnimation(this,
				R.anim.anim_up_down_out);

		mAnimAlphaIn = AnimationUtils
				.loadAnimation(this, android.R.anim.fade_in);
		mAnimAlphaOut = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);

		// Both fades are set to 300 ms, whatever the platform resource defines.
		mAnimAlphaIn.setDuration(300);
		mAnimAlphaOut.setDuration(300);

		// Drops the kicked-offline finish action from the inherited list; this activity sends that
		// broadcast itself in the kicked-offline branch below.
		mGlobleReceiverActionList.remove("BC_FINISH_ACTIVITY_KICKED_OFFLINE");

		List<String> actions = new ArrayList<String>();
		actions.add("BC_FINISH_ACTIVITY_AFTER_LOGOUT");

		actions.add("BC_UPDATE_CONVERSATION_LIST_FOR_ACTIVITY");

		actions.add("BC_UPDATE_AFTER_ADD_BLACKLIST");
		actions.add("BC_UPDATE_CONTACT_AFTER_REMARK");
		actions.add("BC_UPDATE_AFTER_UPDATE_USER_PROFILE");
		actions.add("BC_UPDATE_AFTER_ADD_NEW_FRIEND");
		actions.add("BC_UPDATE_UNREAD_MSG_COUNT_TOTAL");

		actions.add("BC_REFRESH_UNREAD_MSG_COUNT");

		actions.add("BC_NEW_FRIENDS_COUNT");

		actions.add("BC_UPDATE_CONVERSATION_LIST_AFTER_INIT");

		actions.add("BC_NEW_FRIENDS_COUNT_RESET");

		actions.add("BC_FINISH_ACTIVITY_CHTAT_FROM_PROFILE");

		actions.add("BC_KICKED_OFFLINE_BY_OTHER_CLIENT");

		actions.add("BC_CLEAR_CHANGE_TELEPHONE_HINT");

		actions.add(ConnectivityManager.CONNECTIVITY_ACTION);

		actions.add("BC_UPDATE_AFTER_HIDE_FRIEND");

		// One receiver handles every action in the list by comparing the action string; intents
		// with no action are ignored.
		mReceiver = new BaseBroadcastReceiver(this, actions) {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null && intent.getAction() != null) {
					String action = intent.getAction();

					if (action
							.equals("BC_FINISH_ACTIVITY_AFTER_LOGOUT")) {
						finish();
					} else if (action
							.equals("BC_UPDATE_CONVERSATION_LIST_FOR_ACTIVITY")) {
						mConversationListView.refreshConversationList();
					} else if (action
							.equals("BC_UPDATE_CONVERSATION_LIST_AFTER_INIT")) {
						mConversationListView.refreshAfterInit();
					} else if (action.equals("BC_UPDATE_AFTER_ADD_BLACKLIST")) {
						mContactListView.initData(true);
					} else if (action.equals("BC_UPDATE_CONTACT_AFTER_REMARK")) {
						mContactListView.initData(true);
					} else if (action
							.equals("BC_UPDATE_AFTER_UPDATE_USER_PROFILE")) {
						// The avatar is reloaded only when the sender flags the avatar as changed;
						// other profile updates are ignored here.
						if (intent.getBooleanExtra("update_user_avatar", false)) {
							MianUtil.displayImageAvatarRound(mImgAvatar,
									Session.getUserAvatarUrl());
						}
					} else if (action.equals("BC_UPDATE_AFTER_ADD_NEW_FRIEND")) {
						mContactListView.initData(true);
					} else if (action.equals("BC_REFRESH_UNREAD_MSG_COUNT")) {
						mConversationListView.refreshNewMsgCount();
					} else if (action.equals("BC_UPDATE_UNREAD_MSG_COUNT_TOTAL")) {
						// The badge is capped at two digits: 7 shows "7", 99 shows "99+" only from
						// 100 upward, and 0 or a missing extra hides the badge.
						int count = intent.getIntExtra("unread_msg_count", 0);
						if (count > 0) {
							mTxtNewMsgCount.setVisibility(View.VISIBLE);
							mTxtNewMsgCount.setText(count < 100 ? String
									.valueOf(count) : "99+");
						} else {
							mTxtNewMsgCount.setVisibility(View.GONE);
						}
					} else if (action.equals("BC_NEW_FRIENDS_COUNT")) {
						// The new-friend badge has no cap; the same count goes to the contact
						// list, and 0 or a missing extra hides the badge.
						int count = intent.getIntExtra("new_friends_count", 0);
						if (count > 0) {
							mTxtNewFriendCount.setVisibility(View.VISIBLE);
							mTxtNewFriendCount.setText(String.valueOf(count));
						} else {
							mTxtNewFriendCount.setVisibility(View.GONE);
						}
						mContactListView.refreshNewFriendsCount(count);
					} else if (action.equals("BC_NEW_FRIENDS_COUNT_RESET")) {
						mContactListView.resetNewFriendsCount();
						mTxtNewFriendCount.setVisibility(View.GONE);
					} else if (action
							.equals("BC_FINISH_ACTIVITY_CHTAT_FROM_PROFILE")) {
						// Returns the pager to the conversation page.
						mPager.setCurrentItem(0);
					} else if (action.equals("BC_KICKED_OFFLINE_BY_OTHER_CLIENT")) {
						// Shows the kicked-offline dialog first, then tells other screens to
						// close, since this activity no longer registers for that finish action.
						showMyDialog(1036);

						sendBroadcast(new Intent(
								"BC_FINISH_ACTIVITY_KICKED_OFFLINE"));
					} else if (action.equals("BC_CLEAR_CHANGE_TELEPHONE_HINT")) {
						mContactListView.clearChangeTelephoneHint();
					} else if (action
							.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
						mConversationListView
								.refreshAfterNetConnectionStatusChanged();
					} else if (action.equals("BC_UPDATE_AFTER_HIDE_FRIEND")) {
						mContactListView.initData(true);
					}
				}
			}
		};

		checkUpdate();
		ShareSDK.initSDK(this, "YOUR_SHARESDK_APP_KEY");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Sent on both focus gain and focus loss; this activity's own receiver answers it by
		// refreshing the unread count in the conversation list.
		MianApp.getApp()
				.sendBroadcast(new Intent("BC_REFRESH_UNREAD_MSG_COUNT"));
	}

	public void toAddFriend() {
		// Menus are hidden at once, without animation, before leaving, so the screen is clean when
		// the user returns.
		doDismissAllNow();
		MianUtil.startActivity(mActivityThis, ActivityAddFriend.class);
	}

	public void doCancel() {
		// Closes the search-result menu if it is open, otherwise everything, so the same menu item
		// works from both places.
		if (mMaskSearchResult.getVisibility() == View.VISIBLE) {
			doDismissMenuWithSearchResult();
		} else {
			doDismissAll();
		}
	}

	private void doShowChatMenu() {
		// The mask's visibility stands for "menu open", so repeated taps do not restart the
		// slide-in.
		if (mMaskContact.getVisibility() != View.VISIBLE) {
			MianUtil.showViewWithAnim(mMaskContact, mAnimAlphaIn);
			MianUtil.showViewWithAnim(mContainerMenuChat,
					mAnimDownUpIn);
		}
	}

	private void doShowChatMenuWithSearchResult() {
		// Uses the separate mask over the search results and hides the keyboard so the chat menu
		// is not covered.
		if (mMaskSearchResult.getVisibility() != View.VISIBLE) {
			MianUtil.showViewWithAnim(mMaskSearchResult, mAnimAlphaIn);
			MianUtil.showViewWithAnim(mContainerMenuChat,
					mAnimDownUpIn);

			MianUtil.hideInputManager(mEditSearch);
		}
	}

	public void doDismissAll() {
		// The search-result menu is closed first; the rest runs only when the main mask is
		// showing.
		doDismissMenuWithSearchResult();
		if (mMaskContact.getVisibility() == View.VISIBLE) {
			if (mContainerSearch.getVisibility() == View.VISIBLE) {
				// Goes through the cancel button's listener, so an open or close already running
				// is not interrupted.
				mTxtSearchCancel.performClick();
			}
			MianUtil.dismissViewWithAnim(mContainerMenu, mAnimDownUpOut);
			MianUtil.dismissViewWithAnim(mMaskContact, mAnimAlphaOut);
			MianUtil.dismissViewWithAnim(
					mContainerMenuChat, mAnimUpDownOut);
		}
	}

	public void doHideFriend() {
		// Removal from the search results waits for the success callback; the menu closes at once,
		// whatever the outcome.
		mContactListView.hideFriend(mCurrentContactBean,
				new OnOperateListenerAdapter() {

					@Override
					public void onOperateSuccessed() {
						if (mContactAdapterSearchResult != null) {
							mContactAdapterSearchResult
									.removeData(mCurrentContactBean);
						}
					}
				});
		if (mMaskSearchResult.getVisibility() == View.VISIBLE) {
			doDismissMenuWithSearchResult();
		} else {
			doDismissAll();
		}
	}

	public void doCheckTaGroupList() {
		// Does nothing when no friend has been chosen yet.
		if (mCurrentContactBean != null) {
			MianUtil.startActivityCheckTaGroupList(mActivityThis,
					mCurrentContactBean);

			doDismissAllNow();
		}
	}

	public void doDismissMenuWithSearchResult() {
		// Only animates when the search-result mask is showing, so calling it when closed does
		// nothing.
		if (mMaskSearchResult.getVisibility() == View.VISIBLE) {
			MianUtil.dismissViewWithAnim(mMaskSearchResult, mAnimAlphaOut);
			MianUtil.dismissViewWithAnim(
					mContainerMenuChat, mAnimUpDownOut);
		}
	}

	/**
	 * Hides all four overlay views at once, with no animation, for use just before another
	 * activity starts.
	 */
	public void doDismissAllNow() {
		mContainerMenu.setVisibility(View.GONE);
		mMaskContact.setVisibility(View.GONE);
		mContainerMenuChat.setVisibility(View.GONE);
		mMaskSearchResult.setVisibility(View.GONE);
	}

	public void doShowMenu() {
		// The avatar button toggles the main menu, using the mask's visibility as the open state.
		if (mMaskContact.getVisibility() == View.VISIBLE) {
			doDismissAll();
		} else {
			MianUtil.showViewWithAnim(mMaskContact, mAnimAlphaIn);
			MianUtil.showViewWithAnim(mContainerMenu,
					mAnimUpDownIn);
		}
	}

	public void doCheckProfile() {
		// Opens the user's own profile screen when the chosen friend's phone equals the logged-in
		// user's phone, otherwise that friend's profile.
		if (mCurrentContactBean.getPhoneNumber().equals(Session.getUserPhone())) {
			MianUtil.startActivity(mActivityThis, ActivityUserInfoMy.class);
		} else {
			MianUtil.startActivityToCheckTaProfile(this, mCurrentContactBean);
		}
		doDismissAllNow();
	}

	public void doShowMsgList() {
		// The icon's selected state marks the current tab, so tapping the tab already shown does
		// nothing.
		if (!mImgMsgList.isSelected()) {
			mPager.setCurrentItem(0);
		}
	}

	public void doShowContactList() {
		if (!mImgContactList.isSelected()) {
			mPager.setCurrentItem(1);
		}
	}

	public void doChooseAnonymousChat() {
		MianUtil.startActivity(this, ActivityChooseAnonymousChat.class);
		doDismissAllNow();
	}

	public void doStartAnonymousChat() {
		MianUtil.startActivityChat(mActivityThis, mCurrentContactBean, true,
				true);
		doDismissAllNow();
	}

	public void doMyProfile() {
		MianUtil.startActivity(this, ActivityUserInfoMy.class);
		doDismissAllNow();
	}

	public void doSetting() {
		MianUtil.startActivity(this, ActivitySetting.class);
		doDismissAllNow();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Only the offset is used; with two pages it runs from 0 to 1 while swiping between them.
		refreshTitleColor(positionOffset);
	}

	private void refreshTitleColor(float positionOffset) {
		// Offset 0 means the pager has settled, so onPageSelected sets the final color; an
		// unchanged offset is skipped.
		if (mTitleBarScale != positionOffset && positionOffset != 0) {
			// Blends each ARGB channel linearly between the two constants; for example an offset
			// of 0.25 gives a color a quarter of the way from the first to the second.
			int color = (Integer) mTitleBarColorEvaluator.evaluate(positionOffset,
					0xff6ce4cd, 0xfff7d225);
			setTitleBarBgColor(color);
			mTitleBarScale = positionOffset;
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The selected flags keep this from running twice for the same page; page 0 is messages,
		// and any other index is contacts.
		if (position == 0) {
			if (!mImgMsgList.isSelected()) {
				mImgMsgList.setSelected(true);
				mImgContactList.setSelected(false);
				mTxtMsgList.setSelected(true);
				mTxtContactList.setSelected(false);
				setTitleBarBgColor(getResources().getColor(
						R.color.title_color_msg));
				setPageTitle(R.string.msg);
			}
		} else {
			if (!mImgContactList.isSelected()) {
				// The contact list runs its check on each switch to the contacts tab, before the
				// tab state changes.
				mContactListView.check();
				mImgMsgList.setSelected(false);
				mImgContactList.setSelected(true);
				mTxtMsgList.setSelected(false);
				mTxtContactList.setSelected(true);
				setPageTitle(R.string.contact_list);
				setTitleBarBgColor(getResources().getColor(R.color.login_normal));
			}
		}
	}

	@Override
	protected Dialog createDialog(int id) {
		// Dialogs the base class knows come first; this switch builds one only when the base
		// returns null, and unknown ids give null.
		Dialog dialog = super.createDialog(id);
		if (dialog == null) {
			switch (id) {
			case 1036:
				BaseDialogView base = new BaseDialogView(this,
						getString(R.string.kicked_offline_hint), false, false);

				base.setTitleText(R.string.reminder);

				// Both buttons dismiss and send the same finish broadcast; only re-login also logs
				// out and opens the login screen.
				base.setCancelButton(R.string.exit, new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissMyDialog(1036);

						sendBroadcast(new Intent(
								"BC_FINISH_ACTIVITY_AFTER_CANCEL_FORCE_UPDATE"));
					}
				});

				base.setOkButton(R.string.re_login, new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissMyDialog(1036);

						sendBroadcast(new Intent(
								"BC_FINISH_ACTIVITY_AFTER_CANCEL_FORCE_UPDATE"));
						Session.logout();
						MianUtil.startActivity(mActivityThis,
								ActivityLogin.class);
					}
				});

				dialog = base.getDialog();
				break;
			case 1027:
				base = new BaseDialogView(this,
						R.string.reminder_no_user_first);

				// The OK button starts loading the phone's local contacts.
				base.setOkButtonClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissMyDialog(1027);
						mContactListView.getLocalContact();
					}
				});

				dialog = base.getDialog();
				break;
			case 1037:
				base = new BaseDialogView(this,
						getString(R.string.changed_telephone_hint), false,
						false);

				base.setOkButton(R.string.import_, new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The status 1 for import and -1 for refuse is stored on the app, and the
						// changed-telephone flag is cleared before the contact list goes on.
						MianApp.mAllowImportNewPhoneContactStatus = 1;

						Session.getLoginUser().setIs_change_telephone(false);
						dismissMyDialog(1037);
						mContactListView
								.getContactWhenChangedTelephoneWithOk();
					}
				});

				base.setCancelButton(R.string.not_import, new OnClickListener() {
					@Override
					public void onClick(View v) {
						MianApp.mAllowImportNewPhoneContactStatus = -1;
						Session.getLoginUser().setIs_change_telephone(false);
						dismissMyDialog(1037);
						mContactListView
								.getContactWhenChangedTelephoneWithRefused();
					}
				});

				dialog = base.getDialog();
				break;
			case 1033:
				// This dialog uses a custom two-action view whose actions work on the conversation
				// list, so the standard buttons are hidden.
				View view = mInflater.inflate(
						R.layout.view_dialog_delete_conversation, null);

				view.findViewById(R.id.txt_view_dialog_conversation_more_care)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dismissMyDialog(1033);
								mConversationListView
										.archivedConversationToCare();
							}
						});

				view.findViewById(R.id.txt_view_dialog_conversation_more_delete)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dismissMyDialog(1033);
								mConversationListView.deleteConversation();
							}
						});
				base = new BaseDialogView(this, view);
				base.setButtonVisibility(false);
				base.setTitleText(R.string.operation);
				dialog = base.getDialog();
				break;
			default:
				break;
			}
		}
		return dialog;
	}

	@Override
	public void onBackPressed() {
		// Back closes the innermost layer first: search-result menu, then search panel, then main
		// menu.
		if (mMaskSearchResult.getVisibility() == View.VISIBLE) {
			doDismissMenuWithSearchResult();
		} else if (mContainerSearch.getVisibility() == View.VISIBLE) {
			mTxtSearchCancel.performClick();
		} else if (mMaskContact.getVisibility() == View.VISIBLE) {
			doDismissAll();
		} else {
			// With nothing open, back sends the task to the background instead of finishing, so
			// the home screen stays alive.
			moveTaskToBack(true);
		}
	}
}
