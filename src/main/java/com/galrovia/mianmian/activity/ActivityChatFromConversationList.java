/*
 * Runs a one-to-one chat screen and its message list adapter. On create, initSelf reads the
 * ConversationBean from the intent, and a conversation id beginning with "phone_" and no usable
 * target user id is treated as an anonymous chat with a bare phone number. Messages are loaded
 * from MessageDBHelper twenty at a time, newest page first, and pulling down prepends older pages.
 * Every outgoing text, face, image or voice message is added to the list at once and then sent by
 * one of four routes in sendMessage: the server SMS API, a fake delayed success when the other
 * side has shielded us, an immediate failure while the IM client is initialising, or the RongIM
 * client. update then records the result in the database and the conversation summary. ChatAdapter
 * draws each MessageBean as a left or right bubble, styled by whether either side is anonymous.
 */
package com.galrovia.mianmian.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.MianConstant;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseDialogView;
import com.galrovia.mianmian.base.BaseListAdapter;
import com.galrovia.mianmian.base.BaseListviewActivity;
import com.galrovia.mianmian.base.BasePagerAdapter;
import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.bean.MessageBean;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.database.ConversationDBHelper;
import com.galrovia.mianmian.database.FriendDBHelper;
import com.galrovia.mianmian.database.MessageDBHelper;
import com.galrovia.mianmian.impl.OnPageChangeListenerAdapter;
import com.galrovia.mianmian.impl.OnReceiveMessageListenerAdapter;
import com.galrovia.mianmian.impl.OnScrollListenerAdapter;
import com.galrovia.mianmian.impl.TextWatcherAdapter;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.BaseBroadcastReceiver;
import com.galrovia.mianmian.util.Logger;
import com.galrovia.mianmian.util.MediaPlayerUtil;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.NotificationUtil;
import com.galrovia.mianmian.util.RecorderUtil;
import com.galrovia.mianmian.util.ViewHolder;
import com.galrovia.mianmian.util.rongyun.CommandUtil;
import com.galrovia.mianmian.util.rongyun.RongYunController;
import com.galrovia.mianmian.view.XListView;
import com.galrovia.mianmian.view.XListViewHeader;
import com.galrovia.mianmian.view.conversation.ConversationManager;
import com.galrovia.mianmian.view.conversation.MessageManager;
import com.galrovia.mianmian.view.gif.GifLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imlib.RongIMClient;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Chat activity built on the base list activity; it also serves as the XListView pull listener,
 * using pull-down to load older history.
 */
public class ActivityChatFromConversationList extends BaseListviewActivity implements XListView.IXListViewListener {
	/**
	 * Guards doShield against sending a second shield command while one is outstanding; the
	 * command's onFinished callback clears it.
	 */
	private boolean mIsDoingShield;
	private OnReceiveMessageListenerAdapter mReceiveMessageListener;
	/**
	 * Face names whose positions match the drawable array in initChat, so a tapped button's index
	 * picks both the picture and this name; a face message stores the name as its content, and
	 * getIndexFromFaceMsgName maps it back on resend.
	 */
	protected String[] mFaceNames = { "section0_emotion0", "section0_emotion1",
			"section0_emotion2", "section0_emotion3", "section0_emotion4",
			"section0_emotion5", "section0_emotion6", "section0_emotion7",
			"section0_emotion8", "section0_emotion9", "section0_emotion10",
			"section0_emotion11", "section0_emotion12", "section0_emotion13",
			"section0_emotion14", "section0_emotion15", "section0_emotion16",
			"section0_emotion17", "section0_emotion18", "section0_emotion19",
			"section0_emotion20", "section0_emotion21", "section0_emotion22",
			"section0_emotion23", "section0_emotion24", "section0_emotion25",
			"section0_emotion26" };
	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
	 */
	private final int REQUEST_TAKE_PHOTO = 1;
	private final int REQUEST_SELECT_PIC = 2;
	protected ConversationManager mConversationManager;
	boolean mIsAddingBlack;
	protected Animation mAnimAlphaIn;
	protected Animation mAnimAlphaOut;
	protected View mContainerMenuBg;
	private Animation mAnimUpDownIn;
	private Animation mAnimDownUpOut;
	private View mContainerMenu;
	protected ImageButton mButMore;
	protected TextView mTxtShield;
	/**
	 * When true, sendMessage sends nothing over the network and reports success after 800 ms. It
	 * is set from the conversation bean in checkSendEnabled, from the shield broadcast, and from
	 * every received message.
	 */
	protected boolean mIsShieldByOpposite;

	private EditText mEditContent;
	private TextView mTxtSend;
	private ImageButton mButChatAudio;
	private ImageButton mButChatMore;
	private TextView mTxtAudio;
	private View mContainerChatPicture;
	private View mContainerChatFace;
	private ViewPager mPagerChatFace;
	private LinearLayout mContainerChatPagerIndicator;
	/**
	 * File the camera app is told to write to. onSaveInstanceState stores it and onCreate restores
	 * it, so a photo taken while the activity was recreated can still be sent.
	 */
	private Uri mCurrentChatPicturePhotoUri;
	/**
	 * Page size for history loads; a page with fewer rows than this means the start of the
	 * conversation has been reached.
	 */
	protected static final int LIMIT_COUNT = 20;
	/**
	 * SQL LIMIT text "0,20": offset 0, at most 20 rows. The offset stays 0 because paging is done
	 * by the _id upper bound instead.
	 */
	protected static final String LIMIT_CLAUSE = 0 + "," + LIMIT_COUNT;
	protected FriendBean mFriendBean;

	protected String mTargetUserTelephone;
	protected String mTargetUserId;
	/**
	 * Starts empty; initSelf overwrites it with the conversation's id, and getDataFromDb does
	 * nothing while it is empty.
	 */
	protected String mConversationId = "";
	/**
	 * JSON extra attached to outgoing text, image and voice messages; buildExtras rebuilds it
	 * after each successful shield toggle.
	 */
	protected String mExtras;

	/**
	 * Set when the conversation had new or unread state on entry, or when a message was shown
	 * through scrollPosition; onPause then pushes the bean to ConversationManager.
	 */
	protected boolean mIsNeedUpdateConversationList;
	/**
	 * Identifies this activity instance. When opened from a notification, initSelf broadcasts this
	 * value, and every chat activity holding a different flag finishes.
	 */
	private long mFlag = System.nanoTime();
	protected ConversationBean mConversationBean;

	protected boolean mIsAnonymous;
	/**
	 * Set once a page comes back short; getMoreData then stops querying and pull-to-refresh is
	 * switched off.
	 */
	protected boolean mIsNoMoreMessage;

	protected TextView mTxtHeaderHint;
	protected View mHeaderView;

	/**
	 * True from the start of getDataFromDb until its result is applied, so a second pull cannot
	 * start an overlapping query.
	 */
	protected boolean mIsLoadingMore;

	/**
	 * The first load jumps straight to the newest message. Later loads are padded to at least one
	 * second and keep the reading position.
	 */
	protected boolean mIsFirst = true;

	/**
	 * Set while a report request is in flight, so doReport does not reopen the confirmation
	 * dialog.
	 */
	private boolean mIsReporting;

	private ImageView mImgAudioIndicator;

	private TextView mTxtAudioHint;

	private View mContainerAudio;

	/**
	 * True while the finger is over the recording overlay. updateAmpDisplay then leaves the cancel
	 * image alone, and onSecondsLeft shows no countdown.
	 */
	private boolean mIsInCancelRegion;

	/**
	 * True once the countdown hint is shown; moving out of the cancel region then keeps the
	 * countdown instead of restoring the normal hint.
	 */
	private boolean mIsInTimeLeftMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Restores the pending camera output uri saved by onSaveInstanceState; an empty or missing
		// value leaves the field null.
		if (savedInstanceState != null) {
			if (savedInstanceState
					.containsKey("current_chat_picture_photo_uri")) {
				String uriStr = savedInstanceState
						.getString("current_chat_picture_photo_uri");
				if (!TextUtils.isEmpty(uriStr)) {
					mCurrentChatPicturePhotoUri = Uri.parse(uriStr);
				}
			}
		}
		super.onCreate(savedInstanceState);

	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_chat;
	}

	/**
	 * Order matters: initSelf needs mConversationManager, buildExtras needs the bean that initSelf
	 * loads, and the phone branch may rewrite the target before listeners, initChat, the header
	 * text and checkSendEnabled read it. If initSelf fails, the screen finishes before anything
	 * else is set up.
	 */
	protected void initViewsInSubclass() {
		setLeftButDefaultListener();

		setPageTitle(R.string.chat);

		mListView.setSelector(R.drawable.selector_transparent);
		mListView.setDividerHeight(0);
		// Pulling up does nothing; pulling down calls onRefresh, which loads older history.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		mListView.setListViewType(XListViewHeader.ListViewType.TYPE_CHAT);
		// Touching the list hides the keyboard and any open panel or menu. Returning false lets
		// the list still scroll and click.
		mListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					MianUtil.hideInputManager(mEditContent);
					dismissChatMore();
				}
				return false;
			}
		});

		mTxtSend = getViewById(R.id.txt_activity_chat_send);
		mEditContent = getViewById(R.id.edit_activity_chat_content);
		// Keeps exactly one of the send text and the more button visible, based on the trimmed
		// input.
		mEditContent.addTextChangedListener(new TextWatcherAdapter() {

			@Override
			public void afterTextChanged(Editable s) {
				String content = s.toString();
				if (TextUtils.isEmpty(content)
						|| TextUtils.isEmpty(content.trim())) {
					// The send button shows only when the trimmed text is
					// non-empty. Otherwise the "more" button takes its place.
					if (mTxtSend.getVisibility() == View.VISIBLE) {
						mTxtSend.setVisibility(View.INVISIBLE);
						mButChatMore.setVisibility(View.VISIBLE);
					}
				} else {
					if (mTxtSend.getVisibility() != View.VISIBLE) {
						mTxtSend.setVisibility(View.VISIBLE);
						mButChatMore.setVisibility(View.INVISIBLE);
					}
				}
			}
		});

		// Must be fetched before initSelf, which uses it to look up the target's phone by user id.
		mConversationManager = RongYunController.getInstance()
				.getConversationManager();

		// initSelf returns false when the intent carries no ConversationBean.
		if (!initSelf()) {
			finish();
			MianUtil.showToast(R.string.wrong_data);
			return;
		}

		// Reads mConversationBean, so it can only run after initSelf succeeded.
		mExtras = buildExtras();

		// Anonymous phone chat: no real target user, or the "robot" id, with a "phone_"
		// conversation id. The 11 characters after the six-character prefix are taken as the other
		// party's phone number.
		if ((TextUtils.isEmpty(mTargetUserId)
				|| mTargetUserId.equals("robot"))
				&& mConversationId.startsWith("phone_")) {
			// 匿名电话号码聊天 特殊处理
			mTargetUserId = "";
			mTargetUserTelephone = mConversationId.substring(6, 17);

			// If that number is our own, the conversation was started by the other side, and the
			// third underscore-separated part holds their number. The screen finishes when that
			// part is missing or not a valid phone number.
			if (mTargetUserTelephone.equals(Session.getUserPhone())) {
				String[] res = mConversationId.split("_");
				if (res.length == 3
						&& MianUtil.isValidPhoneNum(res[2]) == true) {
					mTargetUserTelephone = res[2];
				} else {
					// 号码无效，关闭页面
					finish();
					MianUtil.showToast(R.string.wrong_data);
					return;
				}
			}
		} else {
			// 正常
			mButMore = getViewById(R.id.but_title_bar_right,
					"doMore", this);
			mButMore.setVisibility(View.VISIBLE);

			mContainerMenuBg = getViewById(
					R.id.container_activity_chat_menu_bg, "doCancel", this);

			mTxtShield = getTextviewById(
					R.id.txt_activity_chat_menu_shield,
					R.string.shield, "doShield", this);
			// The label reads "cancel shield" when the conversation is already shielded by us, and
			// "shield" otherwise.
			if (mConversationBean != null
					&& mConversationBean.getIs_shield() != 0) {
				mTxtShield.setSelected(true);
				mTxtShield.setText(R.string.shield_cancel);
			} else {
				mTxtShield.setSelected(false);
				mTxtShield.setText(R.string.shield);
			}

			mContainerMenu = getViewById(R.id.container_activity_chat_menu);
			getViewById(R.id.txt_activity_chat_menu_report, "doReport", this);

			// Menu slides in from the top and out upward while the dim background fades in 300 ms.
			mAnimUpDownIn = AnimationUtils.loadAnimation(this, R.anim.anim_up_down_in);
			mAnimDownUpOut = AnimationUtils.loadAnimation(this, R.anim.anim_down_up_out);
			mAnimAlphaIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			mAnimAlphaOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			mAnimDownUpOut = AnimationUtils.loadAnimation(this, R.anim.anim_down_up_out);
			mAnimUpDownIn = AnimationUtils.loadAnimation(this, R.anim.anim_up_down_in);
			mAnimAlphaIn.setDuration(300);
			mAnimAlphaOut.setDuration(300);

		}

		mTxtSend.setOnClickListener(this);

		// Registered with the controller for every incoming message; the work is posted to the UI
		// thread because onReceivedRCMessage changes the adapter and the list.
		mReceiveMessageListener = new OnReceiveMessageListenerAdapter() {

			@Override
			public void onReceived(final RongIMClient.Message msg, final int left,
			final MessageBean bean) {
				Logger.e("", "onSuccess" + left);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onReceivedRCMessage(msg, bean);
					}
				});
			}
		};

		RongYunController.getInstance().addReceiveMessageListener(
				mReceiveMessageListener);

		// Tells the adapter when scrolling starts and stops, so GIF faces are not animated during
		// a fling.
		mListView.setOnScrollListener(new OnScrollListenerAdapter() {
			boolean isScrolling = false;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any state other than SCROLL_STATE_IDLE counts as scrolling. The adapter
				// forwards the flag to GifLoader and redraws only when the flag changes.
				isScrolling = scrollState != SCROLL_STATE_IDLE;
				((ChatAdapter) mAdapter).setScrolling(isScrolling);
			}
		});

		// The receiver listens for remark changes, notification-launch handoff and the other
		// side's shield changes.
		List<String> actions = new ArrayList<String>();
		actions.add("BC_UPDATE_CONTACT_AFTER_REMARK");
		actions.add("BC_FINISH_ACTIVITY_WHEN_LAUNCH_CHAT_FROM_NOTIFICATION");
		actions.add("BC_UPDATE_CONVERSATION_AFTER_SHIELD_BY_OPPOSITE");

		mReceiver = new BaseBroadcastReceiver(mActivityThis, actions) {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent == null || intent.getAction() == null) {
					return;
				}

				String action = intent.getAction();
				if (action
						.equals("BC_FINISH_ACTIVITY_WHEN_LAUNCH_CHAT_FROM_NOTIFICATION")) {
					// Every chat activity whose mFlag differs from the broadcast value finishes,
					// so only the screen just opened from the notification stays open.
					long flag = intent.getLongExtra("chat_activity_flag", -1);
					if (flag != mFlag) {
						// 通知栏点击传递过来的flag不是本Activity的flag
						finish();
						return;
					}

				} else if (action
						.equals("BC_UPDATE_CONTACT_AFTER_REMARK")) {
					// 仅仅更新 标题
					boolean isNeedUpdateTitle = false;
					if (mFriendBean != null) {
						isNeedUpdateTitle = true;
					} else {
						if (mConversationBean != null
								&& (mConversationBean.getIs_my_launched() == 1 || mConversationBean
										.getType() == 0)) {
							isNeedUpdateTitle = true;
						}
					}

					if (isNeedUpdateTitle) {
						List<FriendBean> friends = FriendDBHelper.getInstance()
								.findAllAddressAndBlack();
						if (friends != null && friends.size() > 0) {
							for (final FriendBean friend : friends) {
								String phone = friend.getPhoneNumber();
								if (!TextUtils.isEmpty(phone)
										&& phone.equals(mTargetUserTelephone)) {
									setPageTitle(friend.getName());
									break;
								}
							}
						}
					}

				} else if (action
						.equals("BC_UPDATE_CONVERSATION_AFTER_SHIELD_BY_OPPOSITE")) {
					// Without the extra, getBooleanExtra would report false and silently clear the
					// shield, so such broadcasts are ignored.
					if (!intent.hasExtra("set_conversation_shield")) {
						return;
					}

					String cid = intent.getStringExtra("conversation_id");
					boolean isShield = intent.getBooleanExtra(
							"set_conversation_shield", false);

					// Applies only when both ids are non-empty and equal, so shield changes for
					// other conversations are ignored.
					if (mConversationBean == null
							|| !MianUtil.isAllNotEmpty(cid, mConversationId)
							|| !mConversationId.equals(cid)) {
						return;
					}

					if (mConversationBean != null) {
						mConversationBean.setIs_shield_by_opposite(isShield ? 1
								: 0);
					}

					// Later sends consult this flag directly in sendMessage.
					mIsShieldByOpposite = isShield;
				}
			}
		};

		// initChat sets up panels and recording, setHeaderText needs mTargetUserId in its final
		// form, and checkSendEnabled then takes the opposite-shield flag from the bean.
		initChat();
		setHeaderText();
		setTitleBarBgColor(getResources().getColor(R.color.title_color_chat));
		checkSendEnabled();
	}

	/**
	 * For a registered target, copies the opposite-shield state from the bean. Anonymous phone
	 * chats keep the field's default false.
	 */
	private void checkSendEnabled() {
		if (!TextUtils.isEmpty(mTargetUserId) && mConversationBean != null) {
			mIsShieldByOpposite = mConversationBean
					.getIs_shield_by_opposite() == 1;
		}
	}

	/**
	 * Closes at most one thing per call, in this order: menu, face panel, picture panel. It
	 * returns true if something was closed, which lets onBackPressed consume the back key for
	 * that.
	 */
	private boolean dismissChatMore() {
		if (mContainerMenuBg != null
				&& mContainerMenuBg.getVisibility() == View.VISIBLE) {
			doCancel();
			return true;
		}

		if (mContainerChatFace.getVisibility() == View.VISIBLE) {
			mContainerChatFace.setVisibility(View.GONE);
			return true;
		}
		if (mContainerChatPicture.getVisibility() == View.VISIBLE) {
			mContainerChatPicture.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	protected void initChat() {
		mTxtAudio = getViewById(R.id.txt_activity_chat_audio);
		mButChatAudio = getViewById(
				R.id.but_activity_chat_audio,
				"doChatAudio", this);
		getViewById(R.id.but_activity_chat_face, "doChatFace", this);
		mButChatMore = getViewById(R.id.but_activity_chat_more,
				"doChatMore", this);
		getViewById(R.id.but_activity_chat_picture_camera,
				"doTakePhoto", this);
		getViewById(R.id.but_activity_chat_picture_local,
				"doSelectPicture", this);
		mPagerChatFace = getViewById(R.id.pager_activity_chat_face);
		mContainerChatPagerIndicator = getViewById(R.id.container_activity_chat_face_indicator);
		mContainerChatFace = getViewById(R.id.container_activity_chat_face);
		mContainerChatPicture = getViewById(R.id.container_activity_chat_picture);
		// On finger up, closes panels and, 100 ms later, jumps to the last row, so the newest
		// message is shown once the input area has changed.
		mEditContent.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					dismissChatMore();
					mEditContent.postDelayed(new Runnable() {

						@Override
						public void run() {
							mListView.setSelection(mAdapter.getCount());
						}
					}, 100);
				}
				return false;
			}
		});

		// Must stay in the same order and length as mFaceNames, because one index selects both.
		int[] res = { R.drawable.img_chat_emotion_static_0,
				R.drawable.img_chat_emotion_static_1,
				R.drawable.img_chat_emotion_static_2,
				R.drawable.img_chat_emotion_static_3,
				R.drawable.img_chat_emotion_static_4,
				R.drawable.img_chat_emotion_static_5,
				R.drawable.img_chat_emotion_static_6,
				R.drawable.img_chat_emotion_static_7,
				R.drawable.img_chat_emotion_static_8,
				R.drawable.img_chat_emotion_static_9,
				R.drawable.img_chat_emotion_static_10,
				R.drawable.img_chat_emotion_static_11,
				R.drawable.img_chat_emotion_static_12,
				R.drawable.img_chat_emotion_static_13,
				R.drawable.img_chat_emotion_static_14,
				R.drawable.img_chat_emotion_static_15,
				R.drawable.img_chat_emotion_static_16,
				R.drawable.img_chat_emotion_static_17,
				R.drawable.img_chat_emotion_static_18,
				R.drawable.img_chat_emotion_static_19,
				R.drawable.img_chat_emotion_static_20,
				R.drawable.img_chat_emotion_static_21,
				R.drawable.img_chat_emotion_static_22,
				R.drawable.img_chat_emotion_static_23,
				R.drawable.img_chat_emotion_static_24,
				R.drawable.img_chat_emotion_static_25,
				R.drawable.img_chat_emotion_static_26 };

		List<View> views = new ArrayList<View>();
		// Five density-independent pixels converted to pixels, with 8 px used if the density gives
		// 0.
		int padding = (int) (5 * MianApp.mScreenDensity);
		if (padding == 0) {
			padding = 8;
		}
		// Four columns share the screen width minus the grid's side padding; for example a width
		// of 1080 at density 3 gives padding 15 and cells (1080 - 30) / 4 = 262 px square.
		int signWidth = (MianApp.mScreenWidth - 2 * padding) / 4;
		int visibleCount = res.length;
		// Ceiling of 27 faces over 8 per page: 27 / 8 = 3 plus 1 for the remainder, so 4 pages,
		// the last holding 3 faces.
		final int pageCount = visibleCount / 8
				+ (visibleCount % 8 == 0 ? 0 : 1);
		for (int i = 0; i < pageCount; i++) {
			GridLayout grid = new GridLayout(mActivityThis);
			grid.setColumnCount(4);
			grid.setRowCount(2);
			grid.setPadding(padding, padding, padding, padding);
			for (int j = 0; j < 8; j++) {
				// Slot j on page i maps to face i * 8 + j, row j / 4 and column j % 4; on page 3,
				// j = 2 is face 26 at row 0, column 2, and j = 3 gives 27, which stops the loop.
				final int index = i * 8 + j;
				if (index >= visibleCount) {
					break;
				}
				ImageButton but = new ImageButton(mActivityThis);
				GridLayout.Spec rowSpec = GridLayout.spec(j / 4);
				GridLayout.Spec columnSpec = GridLayout.spec(j % 4);
				GridLayout.LayoutParams lp = new GridLayout.LayoutParams(rowSpec, columnSpec);
				lp.width = signWidth;
				lp.height = signWidth;
				lp.setGravity(Gravity.CENTER);
				but.setLayoutParams(lp);
				but.setBackgroundColor(Color.TRANSPARENT);
				but.setScaleType(ImageView.ScaleType.FIT_CENTER);
				but.setPadding(padding, padding, padding, padding);
				but.setImageResource(res[index]);
				but.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// index is final per button, so each click sends its own face.
						sendFaceMessage(index);
					}
				});

				grid.addView(but);
			}
			views.add(grid);
			// Adds one indicator dot per page; the dots are children 0 to pageCount - 1 of the
			// indicator container.
			ImageView img = new ImageView(mActivityThis);
			img.setPadding(5, 5, 5, 5);
			img.setImageResource(R.drawable.selector_guide_indicator);
			mContainerChatPagerIndicator.addView(img);
		}

		// Starts with the first dot selected; the page listener then marks exactly the dot for the
		// shown page.
		mContainerChatPagerIndicator.getChildAt(0).setSelected(true);
		mPagerChatFace
				.setOnPageChangeListener(new OnPageChangeListenerAdapter() {

					@Override
					public void onPageSelected(int position) {
						for (int i = 0; i < pageCount; i++) {
							mContainerChatPagerIndicator.getChildAt(i)
									.setSelected(position == i);
						}
					}
				});

		initAudioChat();
		BasePagerAdapter adapter = new BasePagerAdapter(views);
		mPagerChatFace.setAdapter(adapter);
	}

	/**
	 * Hold-to-talk: pressing starts RecorderUtil, moving over the overlay arms cancel, and
	 * releasing either cancels or stops. The recorder listener drives the overlay and sends on
	 * stop.
	 */
	private void initAudioChat() {
		mContainerAudio = getViewById(R.id.container_activity_chat_audio);
		mImgAudioIndicator = getViewById(R.id.img_activity_chat_audio_indicator);
		mTxtAudioHint = getViewById(R.id.txt_activity_chat_audio_hint);

		mTxtAudio.setOnTouchListener(new View.OnTouchListener() {
			// Screen rectangle of the overlay, reused between events and refreshed only on
			// ACTION_MOVE; before the first move it is empty, so a release is treated as a stop.
			private Rect mRectContainerAudio = new Rect();

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					dismissChatMore();

					// Unregistered targets cannot get voice messages, so recording never starts;
					// the later events check the same condition and skip the recorder.
					if (TextUtils.isEmpty(mTargetUserId)) {
						MianUtil.showToast(R.string.no_register_can_not_send_voice);
					} else {
						RecorderUtil.getInstance().start();
					}
					break;

				case MotionEvent.ACTION_UP:
					if (!TextUtils.isEmpty(mTargetUserId)) {
						int x = (int) event.getRawX();
						int y = (int) event.getRawY();

						// Raw screen coordinates are compared with the global rect: releasing over
						// the overlay cancels, releasing anywhere else stops, and onRecordStop
						// then sends.
						if (mRectContainerAudio.contains(x, y)) {
							RecorderUtil.getInstance().cancel();
						} else {
							RecorderUtil.getInstance().stop();
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					// A cancelled gesture (a parent took it over) drops the recording.
					if (!TextUtils.isEmpty(mTargetUserId)) {
						RecorderUtil.getInstance().cancel();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (!TextUtils.isEmpty(mTargetUserId)) {
						// getGlobalVisibleRect is in screen coordinates, matching getRawX and
						// getRawY.
						mContainerAudio
								.getGlobalVisibleRect(mRectContainerAudio);
						int x = (int) event.getRawX();
						int y = (int) event.getRawY();

						if (mRectContainerAudio.contains(x, y)) {
							mIsInCancelRegion = true;
							mTxtAudioHint
									.setBackgroundResource(R.drawable.shape_bg_red_translucent_corner_0_0_20_20);
							mTxtAudioHint
									.setText(R.string.chat_audio_release_finger_cancel_send);
							mImgAudioIndicator
									.setImageResource(R.drawable.img_chat_audio_cancel);
							mTxtAudio
									.setText(R.string.chat_audio_release_cancel);
						} else {
							mIsInCancelRegion = false;
							// While the countdown is showing, leaving the cancel region keeps the
							// countdown text and background.
							if (!mIsInTimeLeftMode) {
								mTxtAudioHint.setBackgroundColor(Color.TRANSPARENT);
								mTxtAudioHint
										.setText(R.string.chat_audio_finger_up_cancel_send);

								mTxtAudio
										.setText(R.string.chat_audio_release_send);
							}
						}
					}
					break;

				default:
					break;
				}
				return false;
			}
		});

		RecorderUtil.getInstance().setOnRecorderListener(
				new RecorderUtil.OnRecorderListener() {
					// Last uri sent; a repeated stop callback with the same uri is ignored, so one
					// recording is sent once.
					private Uri lastUri;

					@Override
					public void onUpdateAmpDisplay(int amp) {
						updateAmpDisplay(amp);
					}

					@Override
					public void onShortDuration() {
						mTxtAudioHint
								.setBackgroundResource(R.drawable.shape_bg_red_translucent_corner_0_0_20_20);
						mTxtAudioHint.setText(R.string.audio_msg_too_short_can_not_send);
						mImgAudioIndicator
								.setImageResource(R.drawable.img_chat_audio_short_time);
						mTxtAudio.setText(R.string.chat_audio_press_start);
						mTxtAudio.setEnabled(false);
						mTxtAudio.postDelayed(new Runnable() {

							@Override
							public void run() {
								mContainerAudio.setVisibility(View.GONE);
								mTxtAudio.setEnabled(true);
							}
						}, 500);
					}

					@Override
					public void onRecordStop(int duration, Uri uri) {
						if (lastUri == null || !lastUri.equals(uri)) {
							lastUri = uri;
							mContainerAudio.setVisibility(View.GONE);
							mTxtAudio
									.setText(R.string.chat_audio_press_start);
							mIsInCancelRegion = false;
							mIsInTimeLeftMode = false;
							sendVoiceMessage(duration, uri);
						}
					}

					@Override
					public void onError() {
						mTxtAudioHint
								.setBackgroundResource(R.drawable.shape_bg_red_translucent_corner_0_0_20_20);
						mTxtAudioHint.setText(R.string.audio_msg_record_failed_pls_retry);
						mImgAudioIndicator
								.setImageResource(R.drawable.img_chat_audio_short_time);
						mTxtAudio.setText(R.string.chat_audio_press_start);
						mTxtAudio.setEnabled(false);
						mTxtAudio.postDelayed(new Runnable() {

							@Override
							public void run() {
								mContainerAudio.setVisibility(View.GONE);
								mTxtAudio.setEnabled(true);
							}
						}, 500);

						mIsInCancelRegion = false;
						mIsInTimeLeftMode = false;
					}

					@Override
					public void onSecondsLeft(int seconds) {
						// The countdown does not replace the cancel prompt while the finger is in
						// the cancel region.
						if (!mIsInCancelRegion) {
							mIsInTimeLeftMode = true;
							mTxtAudioHint
									.setBackgroundResource(R.drawable.shape_bg_red_translucent_corner_0_0_20_20);
							mTxtAudioHint.setText("还能说" + seconds + "秒");
						}
					}

					@Override
					public void onStart() {
						mTxtAudioHint.setBackgroundColor(Color.TRANSPARENT);
						mTxtAudioHint
								.setText(R.string.chat_audio_finger_up_cancel_send);
						mTxtAudio.setText(R.string.chat_audio_release_send);
						mContainerAudio.setVisibility(View.VISIBLE);
					}

					@Override
					public void onCancel() {
						mTxtAudio.setText(R.string.chat_audio_press_start);
						mContainerAudio.setVisibility(View.GONE);
						mIsInCancelRegion = false;
						mIsInTimeLeftMode = false;
					}
				});
	}

	/**
	 * Maps the recorder level to seven indicator images, two levels per image: 0–1 to image 1, 2–3
	 * to image 2, and so on up to 10–11 to image 6. Any other value, such as 12 or above, or a
	 * negative, shows image 7. Nothing changes while the cancel image is showing.
	 */
	private void updateAmpDisplay(int amp) {
		if (mIsInCancelRegion) {
			return;
		}
		switch (amp) {
		case 0:
		case 1:
			mImgAudioIndicator
					.setImageResource(R.drawable.img_chat_audio_indicator_1);
			break;
		case 2:
		case 3:
			mImgAudioIndicator
					.setImageResource(R.drawable.img_chat_audio_indicator_2);
			break;
		case 4:
		case 5:
			mImgAudioIndicator
					.setImageResource(R.drawable.img_chat_audio_indicator_3);
			break;
		case 6:
		case 7:
			mImgAudioIndicator
					.setImageResource(R.drawable.img_chat_audio_indicator_4);
			break;
		case 8:
		case 9:
			mImgAudioIndicator
					.setImageResource(R.drawable.img_chat_audio_indicator_5);
			break;
		case 10:
		case 11:
			mImgAudioIndicator
					.setImageResource(R.drawable.img_chat_audio_indicator_6);
			break;

		default:
			mImgAudioIndicator
					.setImageResource(R.drawable.img_chat_audio_indicator_7);
			break;
		}
	}

	/**
	 * Same fields as buildExtras plus "text", the face name with ".gif" appended. is_anonymous is
	 * 1 only when we launched the conversation and it is anonymous.
	 */
	protected String buildFaceMessageExtra(final int index) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (mConversationBean.getIs_my_launched() == 1) {
			map.put("is_anonymous", mIsAnonymous ? 1 : 0);
		} else {
			map.put("is_anonymous", 0);
		}
		map.put("is_shield",
				mConversationBean.getIs_shield() == 1);
		map.put("mianmianTelephone", Session.getUserPhone());
		map.put("mianmianNickname", Session.getUserMianmianId());
		map.put("conversation_id", mConversationId);
		map.put("user_avatar", Session.getUserAvatarUrl());
		map.put("text", mFaceNames[index] + ".gif");
		JSONObject obj = new JSONObject(map);
		return obj.toString();
	}

	/**
	 * The local bean keeps the face name as its content with type 2. On the wire it is a
	 * TextMessage with a fixed placeholder text, and the GIF name travels in the extra.
	 */
	protected void sendFaceMessage(final int index) {
		if (TextUtils.isEmpty(mTargetUserId)) {
			MianUtil.showToast(R.string.no_register_can_not_send_face);
			return;
		}
		final String content = mFaceNames[index];
		final MessageBean bean = getPendingSendMessageBean(content);
		bean.setType(2);

		final String extra = buildFaceMessageExtra(index);
		final TextMessage txtMsg = TextMessage.obtain("[表情]");
		txtMsg.setExtra(extra);
		sendMessage(bean, txtMsg, false);
	}

	/**
	 * Each of the three uri steps ends the send with the same failure toast when it yields null.
	 * The content JSON keeps both uris so reSendMessage and the adapter can rebuild the image.
	 */
	protected void sendImageMessage(Uri uri) {
		if (uri == null) {
			MianUtil.showToast(R.string.image_msg_send_failed);
			return;
		}

		final Uri localUri = MianUtil.getUriForChatPicture(uri);
		if (localUri == null) {
			MianUtil.showToast(R.string.image_msg_send_failed);
			return;
		}

		final Uri thumUri = MianUtil.getUriForChatPictureThum(uri);
		if (thumUri == null) {
			MianUtil.showToast(R.string.image_msg_send_failed);
			return;
		} else {
			Logger.e("image_message_uri", uri.toString());
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("remote_uri", localUri.toString());
		map.put("thum_uri", thumUri.toString());
		final String content = new JSONObject(map).toString();
		final MessageBean bean = getPendingSendMessageBean(content);
		bean.setType(3);
		// 缩略图
		final ImageMessage imgMsg = ImageMessage
				.obtain(thumUri, localUri);
		imgMsg.setExtra(mExtras);
		sendMessage(bean, imgMsg, false);
	}

	/**
	 * Stores length and uri as JSON with type 4; reSendMessage and ChatAdapter read these same
	 * keys back.
	 */
	protected void sendVoiceMessage(int duration, Uri uri) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("audio_msg_length", duration);
		map.put("audio_msg_uri", uri.toString());
		final String content = new JSONObject(map).toString();

		final MessageBean bean = getPendingSendMessageBean(content);
		bean.setType(4);

		final VoiceMessage voiceMsg = VoiceMessage.obtain(uri, duration);
		voiceMsg.setExtra(mExtras);
		sendMessage(bean, voiceMsg, false);
	}

	protected void sendTextMessage(final String content) {
		final MessageBean bean = getPendingSendMessageBean(content);
		bean.setType(0);
		// Plain text is stored as type 0 with the raw string as content.
		final TextMessage txtMessage = new TextMessage(content);
		txtMessage.setExtra(mExtras);
		sendMessage(bean, txtMessage, false);
	}

	/**
	 * Fresh outgoing bean with no database id yet; update assigns one after inserting it.
	 * is_sending makes the adapter show the progress bar.
	 */
	protected MessageBean getPendingSendMessageBean(String content) {
		final MessageBean bean = new MessageBean();
		bean.setContent(content);
		bean.setConversation_id(mConversationId);
		bean.setTime(System.currentTimeMillis() + "");
		bean.setIs_sending(true);
		bean.setSender_user_id(Session.getUserId());
		return bean;
	}

	/**
	 * Linear search over the face names; returns -1 when the name is not one of them.
	 */
	private int getIndexFromFaceMsgName(String name) {
		for (int i = 0, l = mFaceNames.length; i < l; i++) {
			String s = mFaceNames[i];
			if (s.equals(name)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Resends a failed bean: the old row is removed from the list and, if it has an id, from the
	 * database, so only one copy remains. The send time is reset and the platform message is
	 * rebuilt from the stored content by type. Only types 0, 2, 3 and 4 are rebuilt, and isReSend
	 * keeps the adapter's new-message count unchanged.
	 */
	public void reSendMessage(MessageBean bean) {
		if (bean == null) {
			return;
		}

		// 首先删除这条 然后再添加 确保就一条
		mAdapter.removeData(bean);

		String id = bean.getId();
		if (!TextUtils.isEmpty(id)) {
			MessageDBHelper.getInstance().deleteMy("_id=?", id);
		}

		bean.setIs_sending(true);
		bean.setTime(System.currentTimeMillis() + "");
		int type = bean.getType();
		String content = bean.getContent();
		switch (type) {
		case 0:
			final TextMessage txtMessage = new TextMessage(content);
			txtMessage.setExtra(mExtras);
			sendMessage(bean, txtMessage, true);
			break;

		case 2:
			final int index = getIndexFromFaceMsgName(content);
			final String extra = buildFaceMessageExtra(index);
			final TextMessage txtMsg = TextMessage.obtain("[表情]");
			txtMsg.setExtra(extra);
			sendMessage(bean, txtMsg, true);
			break;

		case 3:
			// Image content is the JSON written by sendImageMessage; the thumbnail and full uris
			// are parsed back into an ImageMessage.
			final JSONObject obj = MianUtil.getJsonObject(content);
			final Uri thumUri = Uri.parse(obj.optString("thum_uri"));
			final Uri localUri = Uri.parse(obj.optString("remote_uri"));
			final ImageMessage imgMsg = ImageMessage
					.obtain(thumUri, localUri);
			imgMsg.setExtra(mExtras);
			sendMessage(bean, imgMsg, true);
			break;

		case 4:
			// Voice content is the JSON written by sendVoiceMessage; optInt yields 0 if the length
			// key is absent.
			final JSONObject audioObj = MianUtil.getJsonObject(content);
			final Uri uri = Uri.parse(audioObj.optString("audio_msg_uri"));
			int duration = audioObj.optInt("audio_msg_length");
			VoiceMessage voiceMsg = VoiceMessage.obtain(uri, duration);
			voiceMsg.setExtra(mExtras);
			sendMessage(bean, voiceMsg, true);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Send is visible only when the trimmed text is non-empty. Clearing the field makes the
		// watcher swap the send text back to the more button.
		if (v == mTxtSend) {
			String content = mEditContent.getText().toString().trim();
			mEditContent.setText(null);
			sendTextMessage(content);
		}
	}

	/**
	 * The bean is shown at the bottom at once, then sent by one route. A missing target user id
	 * means SMS through the server. A shield by the other side means a fake success after 800 ms.
	 * An initialising IM client means an immediate failure. Otherwise the message goes through
	 * RongIM. Every route ends in update, which sets the sending state and saves the row.
	 */
	protected void sendMessage(final MessageBean bean,
			final RongIMClient.MessageContent messageContent, final boolean isReSend) {
		mAdapter.addData(bean);
		mListView.setSelection(mAdapter.getCount());

		// No registered user id, so the server relays the bean's content by SMS to
		// mTargetUserTelephone, and the row is marked as sent by text.
		if (TextUtils.isEmpty(mTargetUserId)) {
			// 使用短信发送
			bean.setIs_send_by_sms(1);
			final String content = bean.getContent();
			new SimpleTask<NormalResultBean>() {

				@Override
				protected NormalResultBean doInBackGround() {
					return MianApp.getApi().sendToUnregister(
							mTargetUserTelephone, content);
				}

				@Override
				protected void onPostExcute(NormalResultBean result) {
					// State true means the SMS was accepted.
					if (result.getState()) {
						update(bean, true, isReSend);
					} else if (result.getStateInt() == 2
							&& !TextUtils.isEmpty(result.getMsg())) {

						// State 2 with a message means the phone now belongs to a registered user
						// whose id is in msg. The id is written to the conversation and friend
						// tables, a broadcast is sent, and sendMessage is called again. With a
						// non-empty id, that call takes the RongIM route instead of SMS.
						mTargetUserId = result.getMsg();
						if (mConversationBean != null
								&& TextUtils.isEmpty(mConversationBean
										.getTarget_user_id())) {
							mTxtHeaderHint
									.setText(R.string.chat_hint_anonymous_address);
							mConversationBean.setTarget_user_id(mTargetUserId);
							ContentValues values = new ContentValues();
							values.put("target_user_id", mTargetUserId);
							ConversationDBHelper.getInstance().updateMy(
									values, "conversation_id=?", mConversationId);

							// 此处更新friend的addressBook表
							values.clear();
							values.put("user_id", mTargetUserId);
							FriendDBHelper.getInstance().updateMy(values,
									"user_telephone=?", mTargetUserTelephone);

							MianApp.getApp()
									.sendBroadcast(
											new Intent(
													"BC_UPDATE_AFTER_ADD_NEW_FRIEND"));
						}

						if (mFriendBean != null
								&& TextUtils.isEmpty(mFriendBean.getUserId())) {
							mTxtHeaderHint
									.setText(R.string.chat_hint_anonymous_address);

							ContentValues values = new ContentValues();
							values.put("user_id", mTargetUserId);
							FriendDBHelper.getInstance().updateMy(values,
									"user_telephone=?", mTargetUserTelephone);

							MianApp.getApp()
									.sendBroadcast(
											new Intent(
													"BC_UPDATE_AFTER_ADD_NEW_FRIEND"));
						}

						// Removed first because the recursive sendMessage adds the same bean
						// again; the SMS flag is cleared so the row no longer shows the text-send
						// label.
						mAdapter.removeData(bean);
						bean.setIs_send_by_sms(0);
						sendMessage(bean, messageContent, isReSend);
					} else {
						update(bean, false, isReSend);
					}
				}
			};
		} else {
			// 对方屏蔽时不实际发送，延迟后按发送成功处理
			if (mIsShieldByOpposite) {
				mListView
						.postDelayed(new Runnable() {

							@Override
							public void run() {
								update(bean, true, isReSend);
							}
						},
								800);
				return;
			}

			// 使用融云发送
			if (RongYunController.getInstance().isInitingRongImClient()) {
				update(bean, false, isReSend);
			} else {
				new SimpleTask<Void>() {

					@Override
					protected Void doInBackGround() {
						RongYunController
								.getInstance()
								.getRongImClient()
								.sendMessage(
										RongIMClient.ConversationType.PRIVATE,
										mTargetUserId,
										messageContent,
										new RongIMClient.SendMessageCallback() {

											@Override
											public void onProgress(int messageId,
													int percent) {
											}

											@Override
											public void onError(
													int messageId,
													RongIMClient.SendMessageCallback.ErrorCode errorCode) {
												// On timeout, getRongImClient is called with true
												// before the send is marked failed.
												if (errorCode == RongIMClient.SendMessageCallback.ErrorCode.TIMEOUT) {
													RongYunController
															.getInstance()
															.getRongImClient(
																	true);
													update(bean, false,
															isReSend);
												} else if (errorCode == RongIMClient.SendMessageCallback.ErrorCode.REJECTED_BY_BLACKLIST) {
													update(bean, true,
															isReSend);
												} else {
													update(bean, false,
															isReSend);
												}
											}

											@Override
											public void onSuccess(int messageId) {
												update(bean, true, isReSend);
												Logger.e("", "sendSuccess"
														+ messageId);
											}
										});
						return super.doInBackGround();
					}
				};
			}
		}
	}

	/**
	 * Toggles between keyboard text entry and the hold-to-talk bar. INVISIBLE keeps the hidden
	 * view's space, so the bar does not change height.
	 */
	public void doChatAudio() {
		if (mEditContent.getVisibility() == View.VISIBLE) {
			MianUtil.hideInputManager(mEditContent);
			mButChatAudio.setImageResource(R.drawable.selector_but_chat_text);
			mEditContent.setVisibility(View.INVISIBLE);
			mTxtAudio.setVisibility(View.VISIBLE);
		} else {
			mButChatAudio.setImageResource(R.drawable.selector_but_chat_audio);
			mEditContent.setVisibility(View.VISIBLE);
			mTxtAudio.setVisibility(View.INVISIBLE);
		}

		dismissChatMore();
	}

	/**
	 * The face and picture panels are mutually exclusive: opening one closes the other, and
	 * pressing the same button again closes it.
	 */
	public void doChatFace() {
		MianUtil.hideInputManager(mEditContent);

		if (mContainerChatFace.getVisibility() != View.VISIBLE) {
			if (mContainerChatPicture.getVisibility() == View.VISIBLE) {
				mContainerChatPicture.setVisibility(View.GONE);
			}
			mContainerChatFace.setVisibility(View.VISIBLE);
		} else {
			mContainerChatFace.setVisibility(View.GONE);
		}
	}

	public void doChatMore() {
		MianUtil.hideInputManager(mEditContent);

		if (mContainerChatPicture.getVisibility() != View.VISIBLE) {
			if (mContainerChatFace.getVisibility() == View.VISIBLE) {
				mContainerChatFace.setVisibility(View.GONE);
			}
			mContainerChatPicture.setVisibility(View.VISIBLE);
		} else {
			mContainerChatPicture.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCurrentChatPicturePhotoUri != null) {
			outState.putString("current_chat_picture_photo_uri",
					mCurrentChatPicturePhotoUri.toString());
		}
	}

	/**
	 * Images need a registered target. The camera writes a random UUID-named file in the image
	 * cache, and that uri is kept for onActivityResult.
	 */
	public void doTakePhoto() {
		if (TextUtils.isEmpty(mTargetUserId)) {
			MianUtil.showToast(R.string.no_register_can_not_send_image);
			return;
		}
		// 调用系统相机
		final Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		mCurrentChatPicturePhotoUri = Uri.fromFile(new File(
				MianConstant.f_image_cache, UUID.randomUUID().toString()));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentChatPicturePhotoUri);
		try {
			startActivityForResult(intent, REQUEST_TAKE_PHOTO);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			MianUtil.showToast(R.string.no_camera_app);
		} catch (Exception e) {
			MianUtil.showToast(R.string.take_photo_error);
		}
	}

	/**
	 * Opens any app that returns an image through ACTION_GET_CONTENT; the chosen uri arrives as
	 * the result data.
	 */
	public void doSelectPicture() {
		if (TextUtils.isEmpty(mTargetUserId)) {
			MianUtil.showToast(R.string.no_register_can_not_send_image);
			return;
		}

		// 调用相册
		final Intent pickIntent = new Intent();
		pickIntent.setType("image/*");
		pickIntent.setAction(Intent.ACTION_GET_CONTENT);
		try {
			startActivityForResult(pickIntent, REQUEST_SELECT_PIC);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			MianUtil.showToast(R.string.no_picture_library_app);
		} catch (Exception e) {
			MianUtil.showToast(R.string.take_photo_error);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks send nothing.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case REQUEST_TAKE_PHOTO:
			// The camera result's data is not read; the uri chosen in doTakePhoto is sent.
			sendImageMessage(mCurrentChatPicturePhotoUri);
			break;

		case REQUEST_SELECT_PIC:
			if (data != null) {
				Uri uri = data.getData();
				sendImageMessage(uri);
			}
			break;
		}
	}

	/**
	 * The listener receives every incoming message. Only those from "robot" or the current target
	 * update the opposite-shield flag, and only those whose conversation id matches this one are
	 * shown.
	 */
	protected void onReceivedRCMessage(RongIMClient.Message msg,
			final MessageBean bean) {
		if (msg == null || msg.getContent() == null) {
			return;
		}

		String senderId = msg.getSenderUserId();
		if (senderId.equals("robot")
				|| senderId.equals(mTargetUserId)) {
			mIsShieldByOpposite = bean.is_shield_by_opposite();
			String conversationId = MessageManager.getConversationId(msg);
			if (conversationId.equals(mConversationId)) {
				mAdapter.addData(bean);
				scrollPosition();
			}
		}
	}

	/**
	 * Also sets the flag that makes onPause update the conversation list. limit is one past the
	 * last row including headers; for 30 messages and 1 header it is 32. If the last visible
	 * position is within four of it, say 29, then 33 > 32 and the list scrolls smoothly; at 20 it
	 * jumps straight there.
	 */
	protected void scrollPosition() {
		mIsNeedUpdateConversationList = true;
		int position = mListView.getLastVisiblePosition();
		int limit = mAdapter.getCount() + mListView.getHeaderViewsCount() + 1;
		if (position + 4 > limit) {
			mListView.smoothScrollToPosition(limit);
		} else {
			mListView.setSelection(limit);
		}
	}

	/**
	 * Inflates the hint banner shown at the top of the list; setHeaderText later sets its text or
	 * removes it.
	 */
	protected void initHeaderView() {
		mHeaderView = mInflater.inflate(R.layout.view_header_anonymous_hint,
				null);
		mTxtHeaderHint = (TextView) mHeaderView
				.findViewById(R.id.txt_view_header_anonymous_hint);
		if (mHeaderView != null) {
			mListView.addHeaderView(mHeaderView);
		}
	}

	/**
	 * Anonymous phone chat without a registered user: hint about text messages. No bean: banner
	 * removed. Type 1: address-book anonymous hint. Type 2: non-address-book hint. Any other type:
	 * banner removed.
	 */
	protected void setHeaderText() {
		if (mConversationId.startsWith("phone_")
				&& TextUtils.isEmpty(mTargetUserId)) {
			mTxtHeaderHint
					.setText(R.string.chat_hint_anonymous_with_text);
		} else if (mConversationBean == null) {
			if (mHeaderView != null) {
				mListView.removeHeaderView(mHeaderView);
			}
		} else {
			int type = mConversationBean.getType();
			if (type == 1) {
				mTxtHeaderHint
						.setText(R.string.chat_hint_anonymous_address);
			} else if (type == 2) {
				mTxtHeaderHint
						.setText(R.string.chat_hint_anonymous_not_address);

			} else {
				if (mHeaderView != null) {
					mListView.removeHeaderView(mHeaderView);
				}
			}
		}
	}

	/**
	 * Loads the conversation from the intent and fills the title, target id, conversation id and
	 * anonymous flag. Returns false only when no bean is present.
	 */
	protected boolean initSelf() {
		mConversationBean = MianUtil
				.getConversationBeanFromIntentBundle(getIntent());
		if (mConversationBean == null) {
			return false;
		}

		setPageTitle(mConversationBean.getConversation_title());
		mTargetUserId = mConversationBean.getTarget_user_id();
		mConversationId = mConversationBean.getConversation_id();
		// Any positive conversation type is anonymous; type 0 is a real-name chat.
		if (mConversationBean.getType() > 0) {
			mIsAnonymous = true;
		}
		// New or unread state is cleared on the in-memory bean, and the flag makes onPause push
		// the cleared state to ConversationManager.
		if (mConversationBean.getIs_new() == 1) {
			mIsNeedUpdateConversationList = true;
			mConversationBean.setIs_new(0);
		}

		if (mConversationBean.getUnread_cont() > 0) {
			mIsNeedUpdateConversationList = true;
			mConversationBean.setUnread_cont(0);
		}

		int nid = MianUtil.getIntFromIntentBundle(getIntent(),
				"notification_id", -1);
		// A notification id of 0 or more means the screen was opened from a notification: that
		// notification is cleared and the flag broadcast closes other chat screens.
		if (nid > -1) {
			NotificationUtil.getInstance().clearNotification(nid);
			Intent intent = new Intent(
					"BC_FINISH_ACTIVITY_WHEN_LAUNCH_CHAT_FROM_NOTIFICATION");
			intent.putExtra("chat_activity_flag", mFlag);
			sendBroadcast(intent);
		}

		// May be replaced later by the phone branch in initViewsInSubclass.
		mTargetUserTelephone = mConversationManager
				.getPhoneByUserId(mTargetUserId);
		return true;
	}

	/**
	 * Extra JSON attached to text, image and voice messages. It is built in initViewsInSubclass
	 * and again when the shield is toggled, so the is_shield value is the current one.
	 */
	protected String buildExtras() {
		// is_anonymous is 1 only when we launched the conversation and it is anonymous; a
		// conversation started by the other side always sends 0.
		Map<String, Object> map = new HashMap<String, Object>();
		if (mConversationBean.getIs_my_launched() == 1) {
			map.put("is_anonymous", mIsAnonymous ? 1 : 0);
		} else {
			map.put("is_anonymous", 0);
		}
		map.put("is_shield",
				mConversationBean.getIs_shield() == 1);
		map.put("mianmianTelephone", Session.getUserPhone());
		map.put("mianmianNickname", Session.getUserMianmianId());
		map.put("conversation_id", mConversationId);
		map.put("user_avatar", Session.getUserAvatarUrl());
		JSONObject obj = new JSONObject(map);
		return obj.toString();
	}

	@Override
	protected Dialog createDialog(int id) {
		// The base class is asked first; id 1030 is built here only when the base returns null.
		Dialog dialog = super.createDialog(id);
		if (dialog == null) {
			switch (id) {
			// Report confirmation; its OK button calls report.
			case 1030:
				BaseDialogView base = new BaseDialogView(mActivityThis,
						R.string.are_u_sure_u_want_to_report);
				base.setOkButton(R.string.report, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						report();
					}
				});
				dialog = base.getDialog();
				break;
			}
		}
		return dialog;
	}

	/**
	 * Closes the dialog and asks the server to report the target. The toast shows a fixed success
	 * text or the server's message, and the in-flight flag is then cleared.
	 */
	private void report() {
		mIsReporting = true;
		dismissMyDialog(1030);
		new SimpleTask<NormalResultBean>() {

			@Override
			protected NormalResultBean doInBackGround() {
				return MianApp.getApi().reportUser(mTargetUserId);
			}

			@Override
			protected void onPostExcute(NormalResultBean t) {
				MianUtil.showToast(t.getState() ? "举报成功" : t.getMsg());
				mIsReporting = false;
			}
		};
	}

	/**
	 * Closes the menu first. Without a target id there is no one to report, so only a failure
	 * toast is shown.
	 */
	public void doReport() {
		doCancel();

		if (TextUtils.isEmpty(mTargetUserId)) {
			MianUtil.showToast(R.string.reprot_failed);
			return;
		}

		if (!mIsReporting) {
			showMyDialog(1030);
		}
	}

	/**
	 * Sends a "set_conversation_shield" command for the opposite of the current state, with the
	 * conversation id in JSON. The bean, extras, ConversationManager and label change only in the
	 * success callback, run on the UI thread. A failure leaves everything as it was and shows a
	 * toast.
	 */
	public void doShield() {
		doCancel();
		if (mConversationBean == null) {
			MianUtil.showToast(R.string.conversation_not_satrt_no_shield);
			return;
		}

		if (mIsDoingShield) {
			return;
		}

		mIsDoingShield = true;
		final CommandUtil.CommandEntity entity = new CommandUtil.CommandEntity();
		entity.type = RongIMClient.ConversationType.PRIVATE;
		entity.name = "set_conversation_shield";
		entity.targetId = mTargetUserId;

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("conversation_id", mConversationId);
		// is_shield 0 means we have not shielded the other side, so the command asks to shield;
		// any other value asks to unshield.
		if (mConversationBean.getIs_shield() == 0) {
			// 需要 进行屏蔽处理
			map.put("set_conversation_shield", true);
			entity.listener = new CommandUtil.OnFinishedListener() {

				@Override
				public void onFinished(final boolean success) {
					mIsDoingShield = false;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (success) {
								// 成功屏蔽对方
								mConversationBean.setIs_shield(1);
								// Rebuilt so later messages carry the new is_shield value.
								mExtras = buildExtras();
								mConversationManager.setConversationShieled(
										mConversationBean, true);
								mTxtShield.setSelected(true);
								mTxtShield.setText(R.string.shield_cancel);
								MianUtil.showToast(R.string.conversation_has_been_shielded_can_not_receive);
							} else {
								MianUtil.showToast(R.string.conversation_shielded_failed);
							}
						}
					});
				}
			};
		} else {
			// 需要取消屏蔽对方
			map.put("set_conversation_shield", false);
			entity.listener = new CommandUtil.OnFinishedListener() {

				@Override
				public void onFinished(final boolean success) {
					mIsDoingShield = false;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (success) {
								// 成功取消屏蔽对方
								mConversationBean.setIs_shield(0);
								mExtras = buildExtras();
								mConversationManager.setConversationShieled(
										mConversationBean, false);
								mTxtShield.setSelected(false);
								mTxtShield.setText(R.string.shield);
							} else {
								MianUtil.showToast(R.string.conversation_cancel_shielded_failed);
							}
						}
					});
				}
			};

		}

		JSONObject obj = new JSONObject(map);
		entity.content = obj.toString();

		CommandUtil.getInstance().sendCommand(entity);

	}

	@Override
	protected void initAdapter() {
		// Uses the conversation bean loaded by initSelf. The resend icon in each failed row calls
		// back into reSendMessage.
		mAdapter = new ChatAdapter(this, mConversationBean);
		((ChatAdapter) mAdapter).setTargetTelephone(mTargetUserTelephone);
		((ChatAdapter) mAdapter)
				.setOnReSendClickedListener(new OnReSendClickedListener() {

					@Override
					public void onReSend(MessageBean bean) {
						reSendMessage(bean);
					}
				});
	}

	/**
	 * Toggles the dropdown menu together with its dimmed background. Both exist only outside the
	 * anonymous phone branch.
	 */
	public void doMore() {
		if (mContainerMenuBg.getVisibility() == View.VISIBLE) {
			MianUtil.dismissViewWithAnim(mContainerMenu, mAnimDownUpOut);
			MianUtil.dismissViewWithAnim(mContainerMenuBg, mAnimAlphaOut);

		} else {
			MianUtil.showViewWithAnim(mContainerMenu, mAnimUpDownIn);
			MianUtil.showViewWithAnim(mContainerMenuBg, mAnimAlphaIn);
		}
	}

	/**
	 * Hides the menu and background only if they are showing, so it is harmless to call when
	 * closed.
	 */
	protected void doCancel() {
		if (mContainerMenuBg.getVisibility() == View.VISIBLE) {
			MianUtil.dismissViewWithAnim(mContainerMenu, mAnimDownUpOut);
			MianUtil.dismissViewWithAnim(mContainerMenuBg, mAnimAlphaOut);
		}
	}

	@Override
	protected void getData() {
		// Integer.MAX_VALUE as the exclusive upper _id bound makes the first query return the
		// newest page.
		final String id = Integer.MAX_VALUE + "";
		getDataFromDb(id);
	}

	/**
	 * The oldest loaded row's id becomes the next upper bound. Nothing happens while a load is
	 * running or after the start of the conversation has been reached.
	 */
	protected void getMoreData() {
		if (!mIsLoadingMore && !mIsNoMoreMessage) {
			final String id = ((MessageBean) mAdapter.getFirst()).getId();
			getDataFromDb(id);
		}
	}

	/**
	 * Left empty because pull-up loading is disabled in initViewsInSubclass.
	 */
	@Override
	public void onLoadMore() {

	}

	@Override
	public void onRefresh() {
		getMoreData();
	}

	/**
	 * Fetches up to 20 rows with _id below the given id, newest first, and reverses them to
	 * oldest-first for display. Loads after the first are padded to at least one second; a query
	 * taking 200 ms sleeps 800 ms.
	 */
	protected void getDataFromDb(final String id) {
		if (TextUtils.isEmpty(mConversationId)) {
			return;
		}

		mIsLoadingMore = true;
		new SimpleTask<List<MessageBean>>() {

			@Override
			protected List<MessageBean> doInBackGround() {
				long startTime = System.currentTimeMillis();

				String whereClause = "_id<? AND conversation_id=?";
				String[] args = { id, mConversationId };
				List<MessageBean> list = MessageDBHelper.getInstance().findMy(
						whereClause, args, "_id DESC", LIMIT_CLAUSE);
				if (list != null && list.size() > 0) {
					Collections.reverse(list);

					if (!mIsFirst) {
						// 缓解刷新
						long timeCost = System.currentTimeMillis() - startTime;
						if (timeCost < 1000) {
							try {
								Thread.sleep(1000 - timeCost);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				return list;
			}

			@Override
			protected void onPostExcute(List<MessageBean> list) {
				// A short or missing page means there is nothing older, so pull-to-refresh is
				// switched off.
				if (list == null || list.size() < LIMIT_COUNT) {
					// 没有更多消息
					mIsNoMoreMessage = true;
					mListView.setPullRefreshEnable(false);
				}

				// Older rows are prepended above the rows already shown.
				mAdapter.addDataBefore(list);

				if (list != null) {
					if (mIsFirst) {
						// The first load jumps to the newest message, then 100 ms later ends the
						// adapter's initial scrolling state so GIF faces start animating.
						mIsFirst = false;
						mListView.setSelection(mAdapter.getCount());
						mListView.postDelayed(new Runnable() {

							@Override
							public void run() {
								((ChatAdapter) mAdapter).setScrolling(false);
							}
						}, 100);
					} else {
						// Keeps the row that was at the top in place: its new position is the
						// header count plus the number of prepended rows, offset by the refresh
						// header's remaining height and, with more than one header, the banner
						// height.
						int count = mListView.getHeaderViewsCount();
						int itemCount = list.size();
						int offset = mListView.stopRefreshRightNow();
						if (count > 1) {
							offset += mHeaderView.getHeight();
						}
						mListView.setSelectionFromTop(count + itemCount, offset);
					}
				}

				mIsLoadingMore = false;
			}
		};
	}

	/**
	 * Finishes a send: clears sending, records success or failure, and stores the bean. While the
	 * activity is finishing, only successful messages are inserted and nothing is drawn. Otherwise
	 * the time is reset to completion, the list is redrawn, the row id is kept for a later resend
	 * delete, and the conversation summary is updated.
	 */
	private void update(final MessageBean bean, final boolean isSuccessed,
			final boolean isReSend) {
		bean.setIs_sending(false);
		bean.setIs_send_success(isSuccessed ? 1 : 0);

		if (isFinishing()) {
			Logger.i("isFinishing---->true");
			if (isSuccessed) {
				MessageDBHelper.getInstance().addMy(bean);
			}
		} else {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					bean.setTime(System.currentTimeMillis() + "");
					mAdapter.notifyDataSetChanged();
					long rowId = MessageDBHelper.getInstance().addMy(bean);
					if (rowId > -1) {
						bean.setId(String.valueOf(rowId));
					}

					updateConversationAfterReceivedMessage(bean, isReSend);
				}
			});
		}
	}

	/**
	 * Updates the conversation summary after a send: last time, a placeholder content for face,
	 * voice and image, and the total count. Unless it is a resend, the adapter's new count is
	 * increased. The conversation is added to ConversationManager and the database only if the
	 * manager does not yet hold it.
	 */
	protected void updateConversationAfterReceivedMessage(
			final MessageBean bean, final boolean isReSend) {
		if (bean != null) {
			// 更新conversation的时间和内容
			mConversationBean.setLast_time(System.currentTimeMillis());
			String content = bean.getContent();
			int type = bean.getType();
			if (type == 2) {
				content = "[表情]";
			} else if (type == 4) {
				content = "[语音]";
			} else if (type == 3) {
				content = "[图片]";
			}

			mConversationBean.setLast_content(content);
			mConversationBean.setTotal_count(mConversationBean.getTotal_count() + 1);
			// The new count shifts the adapter's time-label grid; a resent message was already
			// counted.
			if (mAdapter instanceof ChatAdapter && !isReSend) {
				((ChatAdapter) mAdapter).addNewCount();
			}
			scrollPosition();

			// 更新conversationManager的map
			if (mConversationManager.getConversation(mConversationId) == null) {
				mConversationManager.add(mConversationBean);
				// 保存Conversation到数据库
				ConversationDBHelper helper = ConversationDBHelper.getInstance();
				helper.addMy(mConversationBean);
			}
		}
	}

	@Override
	protected void onPause() {
		// Only when leaving for good: the receive listener is removed and voice playback is
		// released; a plain pause keeps both.
		if (isFinishing()) {
			// 注销融云消息
			RongYunController.getInstance().removeReceiveMessageListener(
					mReceiveMessageListener);
			// 释放语音播放
			MediaPlayerUtil.getInstance().release();
		}
		// Writes back a cleared new and unread state whenever this visit read or showed messages.
		if (mConversationBean != null && mIsNeedUpdateConversationList) {
			mConversationBean.setIs_new(0);
			mConversationBean.setUnread_cont(0);
			mConversationManager.updateConversation(mConversationBean);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A screen destroyed without finishing (rotation) unregisters its listener here.
		RongYunController.getInstance().removeReceiveMessageListener(
				mReceiveMessageListener);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first closes the menu or a panel and only leaves the screen when nothing was open.
		if (!dismissChatMore()) {
			super.onBackPressed();
		}
	}

	/**
	 * List adapter that draws each message as a right bubble for our own messages or a left bubble
	 * for the other side, choosing avatar, bubble colours and voice icons by display type. It
	 * shows time labels by position and time gap, and routes avatar, image, voice and resend
	 * clicks to small listener classes.
	 */
	public static class ChatAdapter extends BaseListAdapter<MessageBean> {
		String mTargetTelephone;

		protected int mMaxAudioContainerLength;
		protected int mMinAudioContainerLength;
		private static final int VIEW_TYPE_MINE = 0;
		private static final int VIEW_TYPE_OTHER = 1;
		private String mCurrentUserAvatar = Session.getUserAvatarUrl();
		/**
		 * Starts true so GIFs stay static until the first load ends and the activity sets it to
		 * false.
		 */
		private boolean mIsScrolling = true;
		private boolean mLastScrollStatus = true;
		/**
		 * REAL unless a constructor picks one of the anonymous display styles.
		 */
		private ConversationDisplayType mDisplayType = ConversationDisplayType.REAL;
		@SuppressWarnings("unused")
		private boolean mIsAnonymous;
		private boolean mIsAquaintance;
		ConversationBean mConversationBean;
		OnReSendClickedListener mOnReSendClickedListener;
		FriendBean mFriendBean;
		private String mTheOtherUserAvatar;
		/**
		 * Messages sent during this session (resends excluded); getView subtracts it when placing
		 * periodic time labels.
		 */
		private int mNewCount;

		private enum ConversationDisplayType {
			REAL, MY_ANONYMOUS, TA_ANONYMOUS_AQUAINTANCE, TA_ANONYMOUS_STRANGER;
		}

		public void setOnReSendClickedListener(OnReSendClickedListener l) {
			mOnReSendClickedListener = l;
		}

		/**
		 * Redraws only when the value actually changes, so the scroll listener's repeated calls
		 * cost nothing.
		 */
		private void setScrolling(boolean scrolling) {
			if (mIsScrolling != scrolling) {
				mIsScrolling = scrolling;
				notifyDataSetChanged();
			}
		}

		public void setTargetTelephone(String phone) {
			mTargetTelephone = phone;
		}

		/**
		 * Type above 0 is anonymous, and type 2 is a stranger. Anonymous chats we launched use
		 * MY_ANONYMOUS; anonymous chats started by the other side use the acquaintance or stranger
		 * style; everything else stays REAL.
		 */
		public ChatAdapter(Activity activity, ConversationBean conversation) {
			super(activity);

			int type = conversation.getType();
			mIsAnonymous = type > 0;
			mIsAquaintance = (type != 2);

			if (conversation.getIs_my_launched() == 1) {
				if (mIsAnonymous) {
					mDisplayType = ConversationDisplayType.MY_ANONYMOUS;
				}
			} else {
				if (mIsAnonymous) {
					if (mIsAquaintance) {
						mDisplayType = ConversationDisplayType.TA_ANONYMOUS_AQUAINTANCE;
					} else {
						mDisplayType = ConversationDisplayType.TA_ANONYMOUS_STRANGER;
					}
				}
			}

			mConversationBean = conversation;
			mTheOtherUserAvatar = conversation.getConversation_avatar_url();

			initAudioContainerLength();
		}

		/**
		 * Voice bubble widths in pixels. At width 1080 and density 3: max 1080 - 390 - 5 = 685,
		 * min 360, and the step is (685 - 360) / 10 = 32 after integer division.
		 */
		private void initAudioContainerLength() {
			mMaxAudioContainerLength = (int) (MianApp.mScreenWidth
					- 130 * MianApp.mScreenDensity - 5);
			mMinAudioContainerLength = (int) (120 * MianApp.mScreenDensity);
			mAudioContainerIncreaseStep = (mMaxAudioContainerLength
					- mMinAudioContainerLength) / 10;
		}

		/**
		 * Friend-based variant: anonymous means our side is anonymous, and no conversation bean is
		 * stored.
		 */
		public ChatAdapter(Activity activity, boolean isAnonymous,
				boolean isAquaintance, FriendBean friend) {
			super(activity);
			mIsAnonymous = isAnonymous;
			mIsAquaintance = isAquaintance;

			if (mIsAnonymous) {
				mDisplayType = ConversationDisplayType.MY_ANONYMOUS;
			}

			mFriendBean = friend;

			initAudioContainerLength();
		}

		protected int mAudioContainerIncreaseStep;

		public void setTheOtherUserAvatar(String avatarUrl) {
			mTheOtherUserAvatar = avatarUrl;
		}

		public void addNewCount() {
			mNewCount++;
		}

		/**
		 * Inflates the left or right layout by view type, hides every content view, then shows and
		 * fills only the one for this message type. Each field is reset on every call because rows
		 * are recycled.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			int type = getItemViewType(position);
			if (convertView == null) {
				switch (type) {
				case VIEW_TYPE_MINE:
					convertView = mInflater
							.inflate(R.layout.item_chat_right, null);
					break;

				case VIEW_TYPE_OTHER:
					convertView = mInflater
							.inflate(R.layout.item_chat_left, null);
					break;
				}
			}

			final MessageBean bean = mData.get(position);
			final TextView txtTime = ViewHolder
					.getTextViewById(convertView,
							R.id.txt_item_chat_time);
			TextView txtContent = ViewHolder.getViewById(
					convertView, R.id.txt_item_chat_content);

			ImageView imgAvatar = ViewHolder.getViewById(
					convertView, R.id.img_item_chat_avatar);
			final ProgressBar pBarSending = ViewHolder
					.getViewById(convertView,
							R.id.progressbar_item_chat_sending);
			final TextView txtSendByText = ViewHolder
					.getViewById(convertView,
							R.id.txt_item_chat_send_by_text);
			ImageView gifFace = ViewHolder.getViewById(
					convertView,
					R.id.img_item_chat_content_face);
			ImageView imgContent = ViewHolder.getViewById(
					convertView, R.id.img_item_chat_content);
			final ImageView imgSendFailed = ViewHolder
					.getViewById(convertView,
							R.id.img_item_chat_send_failed);
			View containerAudio = ViewHolder
					.getViewById(convertView,
							R.id.container_item_chat_audio);
			TextView txtAudioLength = ViewHolder.getViewById(
					convertView,
					R.id.txt_item_chat_audio_length);
			final ImageView imgAudioDrawable = ViewHolder
					.getViewById(convertView,
							R.id.img_item_chat_audio_drawable);
			final View viewAudioNewIndicator = ViewHolder
					.getViewById(convertView,
							R.id.img_item_chat_audio_new_indicator);

			txtContent.setVisibility(View.GONE);
			gifFace.setVisibility(View.GONE);
			imgContent.setVisibility(View.GONE);
			containerAudio.setVisibility(View.GONE);
			if (imgSendFailed != null) {
				imgSendFailed.setVisibility(View.GONE);
			}
			// Voice style code: 0 our real, 1 our anonymous, 2 their real, 3 their anonymous
			// acquaintance, 4 their anonymous stranger.
			int audioPlayType = 0;
			switch (type) {
			case VIEW_TYPE_MINE:
				if (mDisplayType == ConversationDisplayType.MY_ANONYMOUS) {
					audioPlayType = 1;
					txtContent.setTextColor(Color.WHITE);
					imgAvatar.setImageResource(R.drawable.img_avatar_acquaintane);
					txtContent
							.setBackgroundResource(R.drawable.selector_bg_chat_item_anonymous_acquaintance);
				} else {
					txtContent.setTextColor(0xff333333);
					txtContent.setBackgroundResource(R.drawable.selector_bg_chat_item_real_my);
					MianUtil.displayImageAvatarRound(imgAvatar, mCurrentUserAvatar);
					imgAvatar.setOnClickListener(new ChatAdapterMyInfoClickListener(this));
				}

				// The failure icon is shown only once sending has finished without success; the
				// null check allows layouts without it.
				if (imgSendFailed != null && !bean.isIs_sending()) {

					imgSendFailed.setVisibility(bean.getIs_send_success() == 1 ? View.GONE
							: View.VISIBLE);
					imgSendFailed
							.setOnClickListener(new ChatAdapterResendClickListener(this, bean));
				}
				break;

			case VIEW_TYPE_OTHER:
				txtContent.setTextColor(Color.WHITE);
				if (mDisplayType == ConversationDisplayType.TA_ANONYMOUS_AQUAINTANCE) {
					audioPlayType = 3;
					imgAvatar
							.setImageResource(R.drawable.img_avatar_acquaintane);
					txtContent
							.setBackgroundResource(R.drawable.selector_bg_chat_item_anonymous_acquaintance);
				} else if (mDisplayType == ConversationDisplayType.TA_ANONYMOUS_STRANGER) {
					audioPlayType = 4;
					imgAvatar
							.setImageResource(R.drawable.img_avatar_anonymous);
					txtContent
							.setBackgroundResource(R.drawable.selector_bg_chat_item_anonymous_stranger);
				} else {
					audioPlayType = 2;
					txtContent
							.setBackgroundResource(R.drawable.selector_bg_chat_item_real_ta);
					MianUtil.displayImageAvatarRound(imgAvatar,
							mTheOtherUserAvatar);
					
					imgAvatar.setOnClickListener(new ChatAdapterTaProfileClickListener(this));
				}
				break;
			}

			final String content = bean.getContent();
			int msgType = bean.getType();
			if (msgType == 0) {
				txtContent.setVisibility(View.VISIBLE);
				txtContent.setText(content);
				MianUtil.setOnLongClickToCopy(txtContent);
			} else if (msgType == 2) {
				gifFace.setVisibility(View.VISIBLE);
				// GIFs are drawn with the scrolling flag so they are not animated while the list
				// moves.
				GifLoader.getInstance().disPlayGif(gifFace, content,
						mIsScrolling);
			} else if (msgType == 3) {
				imgContent.setVisibility(View.VISIBLE);

				// Image content is the JSON from sendImageMessage: the thumbnail is shown in the
				// row, and the full uri is opened on click.
				Map<String, String> map = MianUtil.getMapFromJsonStr(content);

				final String thumUri = map.get("thum_uri");
				final String url = map.get("remote_uri");

				ImageLoader.getInstance().displayImage(thumUri,
						imgContent, MianApp.getOptionsDefault());
				imgContent.setOnClickListener(new ChatAdapterBigPicClickListener(this, url));
			} else if (msgType == 4) {
				containerAudio.setVisibility(View.VISIBLE);
				Map<String, String> map = MianUtil.getMapFromJsonStr(content);
				// Shows the length as seconds followed by two apostrophes; the new dot shows while
				// the message is marked unread.
				final int audioLength = MianUtil.getInt(map
						.get("audio_msg_length"));
				txtAudioLength.setText(new StringBuilder().append(audioLength)
						.append("''").toString());

				boolean isUnread = MianUtil.getBoolean(bean.getIs_msg_read());
				viewAudioNewIndicator.setVisibility(isUnread ? View.VISIBLE
						: View.GONE);

				final Uri uri = Uri.parse(map.get("audio_msg_uri"));
				switch (audioPlayType) {
				case 0:
					txtAudioLength.setTextColor(0xff333333);
					containerAudio
							.setBackgroundResource(R.drawable.selector_bg_chat_item_real_my);
					imgAudioDrawable
							.setImageResource(R.drawable.drawable_progressbar_audio_play_indicator_my_anonymous);
					break;
				case 1:
					txtAudioLength.setTextColor(Color.WHITE);
					containerAudio
							.setBackgroundResource(R.drawable.selector_bg_chat_item_anonymous_acquaintance);
					imgAudioDrawable
							.setImageResource(R.drawable.drawable_progressbar_audio_play_indicator_my);
					break;
				case 2:
					txtAudioLength.setTextColor(Color.WHITE);
					containerAudio
							.setBackgroundResource(R.drawable.selector_bg_chat_item_real_ta);
					imgAudioDrawable
							.setImageResource(R.drawable.drawable_progressbar_audio_play_indicator_ta_anonymous);
					break;
				case 3:
					txtAudioLength.setTextColor(Color.WHITE);
					containerAudio
							.setBackgroundResource(R.drawable.selector_bg_chat_item_anonymous_acquaintance);
					imgAudioDrawable
							.setImageResource(R.drawable.drawable_progressbar_audio_play_indicator_ta_anonymous);
					break;
				case 4:
					txtAudioLength.setTextColor(Color.WHITE);
					containerAudio
							.setBackgroundResource(R.drawable.selector_bg_chat_item_anonymous_stranger);
					imgAudioDrawable
							.setImageResource(R.drawable.drawable_progressbar_audio_play_indicator_ta_anonymous);
					break;
				}

				// The drawable set just above for the current style is an animation; it runs while
				// this message is playing, otherwise a static frame for the style replaces it.
				AnimationDrawable animationDrawable = (AnimationDrawable) imgAudioDrawable
						.getDrawable();
				if (bean.isAudioPlaying()) {
					animationDrawable.start();
				} else {
					switch (audioPlayType) {
					case 0:
						imgAudioDrawable
								.setImageResource(R.drawable.img_chat_play_indicator_2);
						break;
					case 1:
						imgAudioDrawable
								.setImageResource(R.drawable.img_chat_audio_play_my_2);
						break;
					case 2:
					case 3:
					case 4:
						imgAudioDrawable
								.setImageResource(R.drawable.img_chat_audio_play_ta_anonymous_2);
						break;
					}
				}

				ViewGroup.LayoutParams lp = containerAudio.getLayoutParams();
				// Bubble width grows with the recording length through getAudioContainerLength.
				lp.width = getAudioContainerLength(audioLength);
				containerAudio.setLayoutParams(lp);

				containerAudio.setOnClickListener(new ChatAdapterAudioClickListener(this,
						isUnread, bean, viewAudioNewIndicator, uri));
			}

			final String time = bean.getTime();
			// A time label appears on the first and last rows, on every twentieth row counted from
			// (size - newCount), and after any gap above 60 s. With 45 rows and 5 new ones, rows
			// 0, 20, 40 and 44 always show it.
			if (position == 0
					|| position == mData.size() - 1
					|| position % 20 == (mData.size() - mNewCount) % 20) {
				txtTime.setVisibility(View.VISIBLE);
				txtTime.setText(MianUtil.getTimeString(time));
			} else {
				String lastTime;
				lastTime = mData.get(position - 1).getTime();
				// Times are stored as millisecond strings; 60000 ms is the one-minute gap.
				if (MianUtil.getLong(time) - MianUtil.getLong(lastTime) > 60000L) {
					// 如果后一条消息和前一条消息的发送时间间隔>60秒
					txtTime.setVisibility(View.VISIBLE);
					txtTime.setText(MianUtil.getTimeString(time));
				} else {
					txtTime.setVisibility(View.GONE);
				}
			}

			// While sending, the spinner shows. Afterwards, the "sent by text" label shows only
			// for SMS-sent rows.
			boolean isSending = bean.isIs_sending();
			if (isSending) {
				pBarSending.setVisibility(View.VISIBLE);
				txtSendByText.setVisibility(View.GONE);
			} else {
				pBarSending.setVisibility(View.GONE);
				txtSendByText.setVisibility(bean.getIs_send_by_sms() == 1 ? View.VISIBLE
						: View.GONE);
			}
			return convertView;
		}

		/**
		 * Width by seconds: up to 5 gets the minimum, 6 to 10 add one step per second over 5, and
		 * longer ones add a step per started ten seconds to the 10-second width, capped at the
		 * maximum. With min 360 and step 32: 3 s gives 360, 8 s gives 456, 25 s gives 520 + 32 × 2
		 * = 584, and 60 s gives 680.
		 */
		private int getAudioContainerLength(int totalSeconds) {
			int length = mMinAudioContainerLength;
			if (totalSeconds <= 5) {
				length = mMinAudioContainerLength;
			} else if (totalSeconds <= 10) {
				length = mMinAudioContainerLength + mAudioContainerIncreaseStep
						* (totalSeconds - 5);
			} else {
				length = getAudioContainerLength(10) + mAudioContainerIncreaseStep
						* ((totalSeconds - 1) / 10);
				if (length > mMaxAudioContainerLength) {
					length = mMaxAudioContainerLength;
				}
			}
			return length;
		}

		@Override
		public int getItemViewType(int position) {
			final MessageBean bean = mData.get(position);
			String senderId = bean.getSender_user_id();
			int type = senderId.equals(Session.getUserId()) ? VIEW_TYPE_MINE
					: VIEW_TYPE_OTHER;
			return type;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
	}

	/**
	 * Callback from the adapter's resend icon; the activity forwards it to reSendMessage.
	 */
	public static interface OnReSendClickedListener {
		void onReSend(MessageBean bean);
	}
}
