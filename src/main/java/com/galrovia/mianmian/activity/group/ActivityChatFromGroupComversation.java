/*
 * Runs a group (discussion) chat screen on top of the shared conversation activity: it loads this
 * user's anonymous role in the group, renders group messages, sends new ones and offers share
 * invitations. The role (mMyGroupRole) is the shared state everything waits on: sending,
 * transforming and opening group info are refused, with a toast, until it has loaded. Sending goes
 * local list first, then file upload for audio and images, then a save on the app server, then
 * delivery through the IM client, and finally update() either keeps the row or removes it. Older
 * history is paged from the local database and, when that is exhausted, from the server.
 */
package com.galrovia.mianmian.activity.group;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.activity.ActivityChatFromConversationList;
import com.galrovia.mianmian.base.BaseListAdapter;
import com.galrovia.mianmian.bean.GroupBean;
import com.galrovia.mianmian.bean.GroupMemberBean;
import com.galrovia.mianmian.bean.GroupMessageBean;
import com.galrovia.mianmian.bean.MessageBean;
import com.galrovia.mianmian.bean.MyGroupRole;
import com.galrovia.mianmian.bean.SaveMessageResultBean;
import com.galrovia.mianmian.database.ConversationDBHelper;
import com.galrovia.mianmian.database.GroupMemberDBHelper;
import com.galrovia.mianmian.database.GroupMessageDBHelper;
import com.galrovia.mianmian.impl.OnScrollListenerAdapter;
import com.galrovia.mianmian.impl.UploadListenerAdapter;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.BaseBroadcastReceiver;
import com.galrovia.mianmian.util.Logger;
import com.galrovia.mianmian.util.MediaPlayerUtil;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.ViewHolder;
import com.galrovia.mianmian.util.rongyun.RongYunController;
import com.galrovia.mianmian.util.upyun.UploadManager;
import com.galrovia.mianmian.view.conversation.MessageManager;
import com.galrovia.mianmian.view.gif.GifLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imlib.RongIMClient;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ActivityChatFromGroupComversation extends ActivityChatFromConversationList implements PlatformActionListener {

	/**
	 * Built in initSelf from the conversation's avatar, title and discussion id; its group id
	 * stays empty until handleMyGroupRole copies it from the loaded role, and invite() does
	 * nothing while it is empty.
	 */
	protected GroupBean mGroupBean;
	/**
	 * Null until a role is loaded from preferences or the server; checkMyGroupRole and
	 * sendVoiceMessage treat null as "not ready", and getPendingSendMessageBean and doTransform
	 * dereference it without a check.
	 */
	protected MyGroupRole mMyGroupRole;
	/**
	 * Guards initMyGroupRole against starting a second load while one is in flight; cleared when
	 * the load finishes, whether or not it succeeded.
	 */
	private boolean mIsInitMyGroupRole;

	/**
	 * Transform button views, bound in initChat; handleMyGroupRole writes to them, so they must be
	 * bound before a role is handled.
	 */
	private View mContainerTransform;
	private ImageView mImgTransformAvatar;
	private TextView mTxtTransformName;

	@Override
	protected boolean initSelf() {
		// Succeeds only when the intent carries a conversation with a non-empty id; that id serves
		// as both the target and the conversation id, and is the discussion id of the group.
		boolean result = false;
		mConversationBean = MianUtil.getConversationBeanFromIntentBundle(getIntent());
		if (mConversationBean != null) {
			// Opening the chat counts as reading it, so a positive unread count is zeroed and the
			// conversation list is flagged for refresh.
			if (mConversationBean.getUnread_cont() > 0) {
				mIsNeedUpdateConversationList = true;
				mConversationBean.setUnread_cont(0);
			}
			mTargetUserId = mConversationBean.getConversation_id();
			if (!TextUtils.isEmpty(mTargetUserId)) {
				setPageTitle(mConversationBean.getConversation_title());
				mConversationId = mTargetUserId;
				mGroupBean = new GroupBean();
				mGroupBean.setGroup_head_image(mConversationBean.getConversation_avatar_url());
				mGroupBean.setGroup_name(mConversationBean.getConversation_title());
				mGroupBean.setGroup_rongyun_group_id(mConversationId);
				result = true;
			}
		}
		return result;
	}

	protected void initMyGroupRole() {
		// The flag makes repeated calls (from the send guards, for example) a no-op while a load
		// is already running.
		if (!mIsInitMyGroupRole) {
			mIsInitMyGroupRole = true;
			MyGroupRole role = MyGroupRole.getInfoFromSP(mConversationId);
			// The cached role is reused only when it exists, has a group id, and its stored time
			// equals MianUtil.getTimeDate() now; otherwise a fresh role is fetched from the server
			// in the background.
			if (role == null || !role.getTime().equals(MianUtil.getTimeDate()) || TextUtils.isEmpty(role.getGroup_id())) {
				new SimpleTask<MyGroupRole>() {
					@Override
					protected MyGroupRole doInBackGround() {
						return MianApp.getApi().initMyGroupRole(mConversationId);
					}

					protected void onPostExcute(MyGroupRole t) {
						// Only a successful response is applied and written back to preferences;
						// on failure the role stays null and the next guarded action retries.
						if (t != null && t.getState()) {
							handleMyGroupRole(t);
							t.putInfoToSP();
						}
						mIsInitMyGroupRole = false;
					}
				};
			} else {
				// The cached path runs synchronously, so the transform views from initChat must
				// already be bound when this is reached.
				handleMyGroupRole(role);
				mIsInitMyGroupRole = false;
			}
		}
	}

	private void handleMyGroupRole(MyGroupRole role) {
		mMyGroupRole = role;
		// Copies the server group id into mGroupBean (needed by invites and sendMessage), then
		// rebuilds the message extras so outgoing messages carry this role's chat name and avatar.
		mGroupBean.setGroup_id(mMyGroupRole.getGroup_id());
		mExtras = buildExtras();
		mContainerTransform.setVisibility(View.VISIBLE);
		String status = role.getTransform_status();
		// Three labels: an empty status shows one transform label, "0" a second, and any other
		// value the restore label; doTransform uses the same "1"/other split afterwards.
		if (TextUtils.isEmpty(status)) {
			mTxtTransformName.setText("变身x1");
		} else {
			if (status.equals("0")) {
				mTxtTransformName.setText("变身x0");
			} else {
				mTxtTransformName.setText("还原");
			}
		}
		MianUtil.displayImageAvatarRound(mImgTransformAvatar, mMyGroupRole.getChat_head_image());
	}

	protected void initViewsInSubclass() {
		super.initViewsInSubclass();
		mListView.setPullRefreshEnable(true);
		mButMore = getViewById(R.id.but_title_bar_right, "doCheckGroupInfo", this);
		mButMore.setVisibility(View.VISIBLE);
		mButMore.setImageResource(R.drawable.selector_but_check_group_info);
		mListView.setOnScrollListener(new OnScrollListenerAdapter() {
			boolean isScrolling;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any state other than idle counts as scrolling; the adapter only redraws when the
				// value flips.
				isScrolling = scrollState != SCROLL_STATE_IDLE;
				((GroupChatAdapter) mAdapter).setScrolling(isScrolling);
			}
		});

		// Starting the role load here lets it usually finish before the user first tries to send.
		initMyGroupRole();

		List<String> actions = new ArrayList<String>();
		actions.add("BC_UPDATE_AFTER_RENAME_GROUP");
		actions.add("BC_UPDATE_AFTER_EDIT_GROUP");
		// Listens for two app broadcasts: a group rename, which retitles the page, and a group
		// edit, which appends a notification row to this chat.
		mReceiver = new BaseBroadcastReceiver(mActivityThis, actions) {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Both branches only act when the broadcast's group id matches this conversation,
				// so events for other groups are ignored.
				if (intent != null && intent.getAction() != null) {
					String action = intent.getAction();
					if (action.equals("BC_UPDATE_AFTER_RENAME_GROUP")) {
						String id = intent.getStringExtra("group_id");
						if (!TextUtils.isEmpty(id)) {
							// 如果是自己的讨论组
							if (id.equals(mConversationId)) {
								String name = intent.getStringExtra("group_name");
								// 更新title
								setPageTitle(name);
							}
						}
					} else if (action.equals("BC_UPDATE_AFTER_EDIT_GROUP")) {
						String discussionId = intent.getStringExtra("group_id");
						String content = intent.getStringExtra("notification_content");
						if (MianUtil.isAllNotEmpty(discussionId, mConversationId, content)) {
							// 如果是自己讨论组的消息
							if (discussionId.equals(mConversationId)) {
								// Type 20 marks a local notification row: getItemViewType renders
								// it with the hint layout, and getDataFromDb skips it, together
								// with msg_id -1, when choosing a server cursor.
								GroupMessageBean msg = new GroupMessageBean();
								msg.setType(20);
								msg.setMsg_id(-1);
								msg.setConversation_id(discussionId);
								msg.setTime("" + System.currentTimeMillis());
								msg.setContent(content);
								mAdapter.addData(msg);
								// Only for that exact notification text: the conversation is
								// marked not launched by this user, in memory and in the database,
								// the invite header is removed, and member rows with an empty user
								// id for this group are deleted.
								if (content.equals("你已退出本群")) {
									mConversationBean.setIs_my_launched(0);
									ContentValues values = new ContentValues();
									values.put("is_my_launched", 0);
									ConversationDBHelper.getInstance().updateMy(values, "conversation_id=?", mConversationId);
									mListView.removeHeaderView(mHeaderView);
									GroupMemberDBHelper.getInstance().deleteMy("group_id=? AND user_id=?", mConversationId, "");
								}
							}
						}
					}
				}
			}
		};
		// Tapping the dimmed background closes the invite menu.
		setOnViewClickListener(mContainerMenuBg, "doCancel", mActivityThis);
		mAnimDownUpIn = AnimationUtils.loadAnimation(this, R.anim.anim_down_up_in);
		mAnimUpDownOut = AnimationUtils.loadAnimation(this, R.anim.anim_up_down_out);

		// Each share row is paired with the name of one of the public invite methods below; the
		// cancel row closes the menu.
		getViewById(R.id.txt_group_invite_sns_friend_cancel, "doCancel", mActivityThis);
		getViewById(R.id.txt_group_invite_sns_qq, "inviteFromQQ", mActivityThis);
		getViewById(R.id.txt_group_invite_sns_space, "inviteFromQZone", mActivityThis);
		getViewById(R.id.txt_group_invite_sns_wx, "inviteFromWx", mActivityThis);
		getViewById(R.id.txt_group_invite_sns_friend, "inviteFromWxFriend", mActivityThis);
		mContainerInviteSns = getViewById(R.id.container_activity_group_info_invite_sns);
	}

	/**
	 * Slide-in and slide-out animations for the invite menu, loaded in initViewsInSubclass;
	 * showInviteMenu and doCancel use them.
	 */
	private Animation mAnimDownUpIn;
	private Animation mAnimUpDownOut;

	private View mContainerInviteSns;

	/**
	 * The four entry points differ only in the platform name passed to invite().
	 */
	public void inviteFromQQ() {
		invite(QQ.NAME);
	}

	public void inviteFromQZone() {
		invite(QZone.NAME);
	}

	public void inviteFromWx() {
		invite(Wechat.NAME);
	}

	public void inviteFromWxFriend() {
		invite(WechatMoments.NAME);
	}

	private void invite(String platName) {
		// The menu is closed first, so it disappears even when no share follows.
		doCancel();
		if (!TextUtils.isEmpty(platName)) {
			String gid = mGroupBean.getGroup_id();
			// The group id comes from the loaded role, so no invite is possible until
			// handleMyGroupRole has run.
			if (!TextUtils.isEmpty(gid)) {
				Platform plat = ShareSDK.getPlatform(platName);
				// A stored, valid account is removed before each share, and SSO is turned off
				// below.
				if (plat.isValid()) {
					plat.removeAccount();
				}
				Platform.ShareParams sp = new Platform.ShareParams();
				sp.setTitle("匿名群聊");
				sp.setText("您的好友邀请您加入匿名群聊"
						+ (TextUtils.isEmpty(mGroupBean.getGroup_name()) ? "" : mGroupBean.getGroup_name()));
				sp.setImageUrl(TextUtils.isEmpty(mGroupBean.getGroup_head_image())
						? "http://img.chat-app.example/default/group_head_image/group_head_image_default.jpg"
						: mGroupBean.getGroup_head_image());
				// Both WeChat targets share a web page whose link ends in the group id; for
				// Moments the invite sentence is also used as the title. QQ and QZone instead get
				// a title link and site fields.
				if (platName.equals(Wechat.NAME) || platName.equals(WechatMoments.NAME)) {
					sp.setShareType(Platform.SHARE_WEBPAGE);
					if (platName.equals(WechatMoments.NAME)) {
						sp.setTitle("您的好友邀请您加入匿名群聊"
								+ (TextUtils.isEmpty(mGroupBean.getGroup_name()) ? "" : mGroupBean.getGroup_name()));
					}
					sp.setUrl((MianApp.mIsTest ? "http://203.0.113.10/G/" : "http://share.chat-app.example/G/") + gid);
				} else {
					sp.setTitleUrl((MianApp.mIsTest ? "http://203.0.113.10/G/" : "http://share.chat-app.example/G/") + gid);
					sp.setSite("面面");
					sp.setSiteUrl("http://www.chat-app.example");
				}
				// The share callbacks at the end of this class are empty, so share results are
				// ignored.
				plat.setPlatformActionListener(this);
				plat.SSOSetting(false);
				plat.share(sp);
			}
		}
	}

	public void doCancel() {
		// Both the menu panel and its background are animated out, and only when the menu is
		// actually showing, so repeated calls are harmless.
		if (mContainerInviteSns.getVisibility() == View.VISIBLE) {
			MianUtil.dismissViewWithAnim(mContainerInviteSns, mAnimUpDownOut);
			MianUtil.dismissViewWithAnim(mContainerMenuBg, mAnimAlphaOut);
		}
	}

	public void showInviteMenu() {
		// Mirror of doCancel: showing is skipped when the menu is already visible.
		if (mContainerInviteSns.getVisibility() != View.VISIBLE) {
			MianUtil.showViewWithAnim(mContainerInviteSns, mAnimDownUpIn);
			MianUtil.showViewWithAnim(mContainerMenuBg, mAnimAlphaIn);
		}
	}

	/**
	 * Invite link inside the list header; setHeaderText makes it visible only when member names
	 * are shown.
	 */
	private View mTxtInvite;

	@Override
	protected void initHeaderView() {
		// The header starts attached to the list; setHeaderText either fills its hint or detaches
		// it again.
		mHeaderView = mInflater.inflate(R.layout.view_header_group_chat, null);
		mTxtHeaderHint = MianUtil.getViewById(mHeaderView, R.id.txt_view_header_group_chat_hint);
		mTxtInvite = MianUtil.getViewById(mHeaderView, R.id.txt_view_header_group_chat_invite);
		setOnViewClickListener(mTxtInvite, "showInviteMenu", mActivityThis);
		if (mHeaderView != null) {
			mListView.addHeaderView(mHeaderView);
		}
	}

	/**
	 * Back first closes an open invite menu and only leaves the screen when no menu is showing.
	 */
	public void onBackPressed() {
		if (mContainerInviteSns.getVisibility() == View.VISIBLE) {
			doCancel();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The hint text is prefix + names + suffix; the prefix length is where the coloured name span
	 * starts.
	 */
	private static String sInvitePrefix = "已发送短信邀请您的好友";
	private static String sInviteSuffix = "加入面面群聊。";

	@Override
	protected void setHeaderText() {
		new SimpleTask<List<GroupMemberBean>>() {
			@Override
			protected List<GroupMemberBean> doInBackGround() {
				// Looks up member rows of this group whose user id is empty, newest row first.
				return GroupMemberDBHelper.getInstance().findMy("group_id=? AND user_id=?",
						new String[] { mGroupBean.getGroup_rongyun_group_id(), "" }, "_id DESC", null);
			}

			@Override
			protected void onPostExcute(List<GroupMemberBean> t) {
				// With no rows the header is removed entirely rather than left blank.
				if (t != null && t.size() > 0) {
					StringBuffer sb = new StringBuffer();
					sb.append(sInvitePrefix);
					int startPos = sInvitePrefix.length();
					int endPos;
					int size = t.size();
					// At most ten names are listed; above ten, a count follows the names. For 12
					// rows: ten names joined by the separator, the trailing separator dropped,
					// endPos marked after the last name, then the count 12 appended.
					if (size > 10) {
						for (GroupMemberBean mem : t.subList(0, 10)) {
							sb.append(mem.getUser_mark_name()).append("、");
						}
						// Removes the separator appended after the last name, so endPos falls
						// right after a name.
						sb.deleteCharAt(sb.length() - 1);
						endPos = sb.length();
						sb.append("等" + size + "人");
					} else {
						for (GroupMemberBean mem : t) {
							sb.append(mem.getUser_mark_name()).append("、");
						}
						sb.deleteCharAt(sb.length() - 1);
						endPos = sb.length();
					}
					sb.append(sInviteSuffix);
					SpannableStringBuilder builder = new SpannableStringBuilder(sb);
					ForegroundColorSpan normalSpan = new ForegroundColorSpan(Color.WHITE);
					ForegroundColorSpan nameSpan = new ForegroundColorSpan(0xFF4CBDCC);
					// Text before startPos and from endPos on (the count and suffix) is white;
					// only the names in between get the accent colour.
					builder.setSpan(normalSpan, 0, startPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.setSpan(nameSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.setSpan(normalSpan, endPos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mTxtHeaderHint.setText(builder);
					mTxtHeaderHint.setVisibility(View.VISIBLE);
					mTxtInvite.setVisibility(View.VISIBLE);
				} else {
					if (mHeaderView != null) {
						mListView.removeHeaderView(mHeaderView);
					}
				}
			}
		};
	}

	protected void initChat() {
		// The parent's chat setup runs first, then the transform button is bound; its click relies
		// on a role already being loaded, since the button is only made visible by
		// handleMyGroupRole.
		super.initChat();
		mContainerTransform = getViewById(R.id.container_activity_chat_group_transform);
		mImgTransformAvatar = getViewById(R.id.img_activity_chat_group_transform_avatar);
		mTxtTransformName = getViewById(R.id.txt_activity_chat_group_transform);
		mContainerTransform.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doTransform();
			}
		});
	}

	private void doTransform() {
		// The role switches its own name, avatar and status; the label, the extras for later
		// messages and the avatar shown are refreshed from it.
		mMyGroupRole.transform();
		mTxtTransformName.setText(mMyGroupRole.getTransform_status().equals("1") ? "还原" : "变身x0");
		mExtras = buildExtras();
		MianUtil.displayImageAvatarRound(mImgTransformAvatar, mMyGroupRole.getChat_head_image());
	}

	public void doCheckGroupInfo() {
		// Blocked until the role is loaded; the group counts as this user's own when the
		// conversation's is_my_launched is 1.
		if (!checkMyGroupRole()) {
			boolean isMyGroup = false;
			if (mConversationBean != null) {
				isMyGroup = mConversationBean.getIs_my_launched() == 1;
			}
			MianUtil.startActivityCheckGroup(mActivityThis, mGroupBean, isMyGroup);
		}
	}

	protected void initAdapter() {
		mAdapter = new GroupChatAdapter(this);
	}

	/**
	 * List adapter for group messages with three row layouts: own messages, others' messages, and
	 * notification rows of type 20.
	 */
	public static class GroupChatAdapter extends BaseListAdapter<GroupMessageBean> {

		private static final int VIEW_TYPE_MINE = 0;

		private static final int VIEW_TYPE_OTHER = 1;

		private static final int VIEW_TYPE_NOTIFICATION = 2;

		/**
		 * Created in the constructor; nothing in this adapter reads or fills it.
		 */
		private SparseArray<StateListDrawable> mBgSelectors;

		/**
		 * Width bounds for audio bubbles in pixels, derived from the screen in
		 * initAudioContainerLength and used by getAudioContainerLength.
		 */
		protected int mMaxAudioContainerLength;
		protected int mMinAudioContainerLength;
		protected int mAudioContainerIncreaseStep;

		public GroupChatAdapter(Activity activity) {
			super(activity);
			mBgSelectors = new SparseArray<StateListDrawable>();
			initAudioContainerLength();
		}

		private void initAudioContainerLength() {
			// Example on a 1080 px wide screen at density 3: max = 1080 - 390 - 5 = 685, min =
			// 360, step = (685 - 360) / 10 = 32 after integer division.
			mMaxAudioContainerLength = (int) (MianApp.mScreenWidth - 130 * MianApp.mScreenDensity - 5);
			mMinAudioContainerLength = (int) (120 * MianApp.mScreenDensity);
			mAudioContainerIncreaseStep = (mMaxAudioContainerLength - mMinAudioContainerLength) / 10;
		}

		/**
		 * Starts true so GIFs are loaded in scrolling mode until the first load ends;
		 * getDataFromDb clears it 100 ms later.
		 */
		private boolean mIsScrolling = true;

		private void setScrolling(boolean scrolling) {
			// Redraws only on a real change, so the many scroll-state callbacks do not rebuild
			// every row.
			if (mIsScrolling != scrolling) {
				mIsScrolling = scrolling;
				notifyDataSetChanged();
			}
		}

		/**
		 * Number of newly added messages, used to shift the every-twenty-rows timestamp rule in
		 * getView.
		 */
		private int mNewCount;

		public void addNewCount() {
			mNewCount++;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			// A recycled view already has the layout for this type, because getViewTypeCount
			// reports all three types to the list.
			if (convertView == null) {
				switch (type) {
				case VIEW_TYPE_MINE:
					convertView = mInflater.inflate(R.layout.item_chat_right_group, null);
					break;
				case VIEW_TYPE_OTHER:
					convertView = mInflater.inflate(R.layout.item_chat_left_group, null);
					break;
				case VIEW_TYPE_NOTIFICATION:
					convertView = mInflater.inflate(R.layout.view_header_anonymous_hint, null);
					break;
				}
			}

			final GroupMessageBean bean = mData.get(position);
			if (type == VIEW_TYPE_NOTIFICATION) {
				ViewHolder.getTextViewById(convertView, R.id.txt_view_header_anonymous_hint, bean.getContent());
			} else {
				TextView txtTime = ViewHolder.getTextViewById(convertView, R.id.txt_item_chat_time);
				TextView txtContent = ViewHolder.getViewById(convertView, R.id.txt_item_chat_content);
				TextView txtName = ViewHolder.getViewById(convertView, R.id.txt_item_chat_name);
				ImageView imgAvatar = ViewHolder.getViewById(convertView, R.id.img_item_chat_avatar);
				ProgressBar pBarSending = ViewHolder.getViewById(convertView, R.id.progressbar_item_chat_sending);
				ImageView gifFace = ViewHolder.getViewById(convertView, R.id.img_item_chat_content_face);
				ImageView imgContent = ViewHolder.getViewById(convertView, R.id.img_item_chat_content);
				View containerAudio = ViewHolder.getViewById(convertView, R.id.container_item_chat_audio);
				TextView txtAudioLength = ViewHolder.getViewById(convertView, R.id.txt_item_chat_audio_length);
				final ImageView imgAudioDrawable = ViewHolder.getViewById(convertView, R.id.img_item_chat_audio_drawable);
				final View viewAudioNewIndicator = ViewHolder.getViewById(convertView, R.id.img_item_chat_audio_new_indicator);

				// Recycled rows may hold any message kind, so all four content views are hidden
				// before the one for this message type is shown.
				txtContent.setVisibility(View.GONE);
				gifFace.setVisibility(View.GONE);
				imgContent.setVisibility(View.GONE);
				containerAudio.setVisibility(View.GONE);

				String content = bean.getContent();
				int msgType = bean.getType();
				// Message types: 0 text (long press copies), 2 animated face, 3 image, 4 audio;
				// any other type shows no content view.
				if (msgType == 0) {
					txtContent.setVisibility(View.VISIBLE);
					txtContent.setText(content);
					MianUtil.setOnLongClickToCopy(txtContent);
				} else if (msgType == 2) {
					gifFace.setVisibility(View.VISIBLE);
					GifLoader.getInstance().disPlayGif(gifFace, content, mIsScrolling);
				} else if (msgType == 3) {
					imgContent.setVisibility(View.VISIBLE);
					String thumUri;
					final String url;
					// Image content is normally JSON with thum_uri and remote_uri; if it yields an
					// empty map, the raw content is used both as thumbnail and as full-size url.
					Map<String, String> map = MianUtil.getMapFromJsonStr(content);
					if (map.size() > 0) {
						thumUri = map.get("thum_uri");
						url = map.get("remote_uri");
					} else {
						url = thumUri = content;
					}
					ImageLoader.getInstance().displayImage(thumUri, imgContent, MianApp.getOptionsDefault());
					imgContent.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MianUtil.startActivityCheckBigPic(mActivity, url);
						}
					});
				} else if (msgType == 4) {
					containerAudio.setVisibility(View.VISIBLE);
					Map<String, String> map = MianUtil.getMapFromJsonStr(content);
					// Audio content is JSON holding the length in seconds and the audio uri; the
					// unread dot follows is_msg_read.
					final int audioLength = MianUtil.getInt(map.get("audio_msg_length"));
					txtAudioLength.setText(audioLength + "''");
					final boolean isUnread = MianUtil.getBoolean(bean.getIs_msg_read());
					viewAudioNewIndicator.setVisibility(isUnread ? View.VISIBLE : View.GONE);
					final Uri uri = Uri.parse(map.get("audio_msg_uri"));

					if (type == VIEW_TYPE_MINE) {
						imgAudioDrawable.setImageResource(R.drawable.drawable_progressbar_audio_play_indicator_my_anonymous);
					} else {
						imgAudioDrawable.setImageResource(R.drawable.drawable_progressbar_audio_play_indicator_ta_anonymous);
					}
					// The indicator drawable is an animation that only runs while this message is
					// marked playing; otherwise it is swapped for a static frame matching the row
					// side.
					AnimationDrawable animationDrawable = (AnimationDrawable) imgAudioDrawable.getDrawable();

					if (bean.isAudioPlaying()) {
						animationDrawable.start();
					} else {
						if (type == VIEW_TYPE_MINE) {
							imgAudioDrawable.setImageResource(R.drawable.img_chat_play_indicator_2);
						} else {
							imgAudioDrawable.setImageResource(R.drawable.img_chat_audio_play_ta_anonymous_2);
						}
					}
					ViewGroup.LayoutParams lp = containerAudio.getLayoutParams();
					// Width grows with the recorded length; see getAudioContainerLength.
					lp.width = getAudioContainerLength(audioLength);
					containerAudio.setLayoutParams(lp);
					containerAudio.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The first tap marks the message read both in memory and in the
							// database (is_msg_read 0), and hides the dot at once.
							if (isUnread) {
								bean.setIs_msg_read(0);
								viewAudioNewIndicator.setVisibility(View.GONE);
								ContentValues values = new ContentValues();
								values.put("is_msg_read", 0);
								GroupMessageDBHelper.getInstance().updateMy(values, "_id=?", bean.getId());
							}
							// Only one message may show as playing: every flag is cleared, and
							// switchPlay's result decides whether this one is marked again, so
							// tapping a playing message stops it.
							for (MessageBean msg : mData) {
								if (msg.isAudioPlaying()) {
									msg.setAudioPlaying(false);
								}
							}
							boolean isPlaying = MediaPlayerUtil.getInstance().switchPlay(uri);
							if (isPlaying) {
								bean.setAudioPlaying(true);
							}
							notifyDataSetChanged();
							// The completion listener is replaced on each tap, so only the last
							// tapped message is reset when playback ends.
							MediaPlayerUtil.getInstance().setOnCompleteListener(new MediaPlayerUtil.OnAudioPlayCompleteListener() {
								@Override
								public void onComplete() {
									bean.setAudioPlaying(false);
									notifyDataSetChanged();
								}
							});
						}
					});
				}
				MianUtil.displayImageAvatarRound(imgAvatar, bean.getChat_head_image());
				txtName.setText(bean.getChat_name());
				String time = bean.getTime();
				// A time is always shown on the first and last rows and every twentieth row
				// aligned to (size - mNewCount); e.g. size 45 with 5 new gives 40 % 20 = 0, so
				// rows 0, 20, 40 and 44 show it.
				if (position == 0 || position == mData.size() - 1 || (position % 20 == (mData.size() - mNewCount) % 20)) {
					txtTime.setVisibility(View.VISIBLE);
					txtTime.setText(MianUtil.getTimeString(time));
				} else {
					String lastTime = mData.get(position - 1).getTime();
					// Elsewhere a time is shown only when this message is more than 60 000 ms
					// after the one above it.
					if (MianUtil.getLong(time) - MianUtil.getLong(lastTime) > 1000 * 60) {
						txtTime.setVisibility(View.VISIBLE);
						txtTime.setText(MianUtil.getTimeString(time));
					} else {
						txtTime.setVisibility(View.GONE);
					}
				}
				pBarSending.setVisibility(bean.isIs_sending() ? View.VISIBLE : View.GONE);
			}
			return convertView;
		}

		private int getAudioContainerLength(int length) {
			int containerLength;
			// Up to 5 s gives the minimum; 6 to 10 s add one step per second; above 10 s one step
			// per started ten seconds on top of the 10 s width, capped at the maximum. With min
			// 360, step 32, max 685: 8 s gives 456, 25 s gives 360 + 160 + 64 = 584, 70 s would be
			// 712 and is capped to 685.
			if (length <= 5) {
				containerLength = mMinAudioContainerLength;
			} else if (length <= 10) {
				containerLength = mMinAudioContainerLength + mAudioContainerIncreaseStep * (length - 5);
			} else {
				containerLength = getAudioContainerLength(10) + mAudioContainerIncreaseStep * ((length - 1) / 10);
				if (containerLength > mMaxAudioContainerLength) {
					containerLength = mMaxAudioContainerLength;
				}
			}
			return containerLength;
		}

		@Override
		public int getItemViewType(int position) {
			GroupMessageBean msg = mData.get(position);
			// Notifications come first; otherwise the sender id is compared with the logged-in
			// user to pick the right or left layout.
			return msg.getType() == 20 ? VIEW_TYPE_NOTIFICATION : (msg.getSender_user_id().equals(Session
					.getUserId()) ? VIEW_TYPE_MINE : VIEW_TYPE_OTHER);
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}
	}

	/**
	 * These overrides only delegate to the parent unchanged.
	 */
	@Override
	public void doChatAudio() {
		super.doChatAudio();
	}

	@Override
	public void doChatFace() {
		super.doChatFace();
	}

	@Override
	public void doChatMore() {
		super.doChatMore();
	}

	@Override
	protected void onReceivedRCMessage(RongIMClient.Message msg, final MessageBean bean) {
		// Only discussion messages that were turned into group beans are considered, and only
		// those whose target id is this group are appended.
		if (msg != null && msg.getContent() != null && msg.getConversationType() == RongIMClient.ConversationType.DISCUSSION && bean != null && bean instanceof GroupMessageBean) {
			String senderId = msg.getTargetId();
			// 如果是自己的讨论组
			if (senderId.equals(mTargetUserId)) {
				// 添加消息
				mAdapter.addData((GroupMessageBean) bean);
			}
		}
	}

	/**
	 * Builds an optimistic outgoing row stamped with this user's id and the current role's chat
	 * name and avatar; callers must have a loaded role, which the send guards ensure.
	 */
	protected GroupMessageBean getPendingSendMessageBean(String content) {
		GroupMessageBean bean = new GroupMessageBean();
		bean.setContent(content);
		bean.setConversation_id(mConversationId);
		bean.setTime("" + System.currentTimeMillis());
		bean.setIs_sending(true);
		bean.setSender_user_id(Session.getUserId());
		bean.setChat_name(mMyGroupRole.getChat_name());
		bean.setChat_head_image(mMyGroupRole.getChat_head_image());
		return bean;
	}

	protected void sendMessage(final MessageBean bean, final RongIMClient.MessageContent messageContent, final boolean isReSend) {
		// The row is added and the list scrolled to the end before any network work, so the user
		// sees it at once with its sending indicator.
		mAdapter.addData(bean);
		final GroupMessageBean gMsg = (GroupMessageBean) bean;
		mListView.setSelection(mAdapter.getCount());
		new SimpleTask<Void>() {
			@Override
			protected Void doInBackGround() {
				// Every request carries the server group id and the role's chat name and avatar,
				// as they were when the message was sent.
				final Map<String, String> params = new HashMap<String, String>();
				params.put("group_id", mGroupBean.getGroup_id());
				params.put("group_user_chat_name", mMyGroupRole.getChat_name());
				params.put("group_user_chat_head_image", mMyGroupRole.getChat_head_image());
				int type = bean.getType();
				String content = bean.getContent();
				// Audio and images are uploaded first; the local path in the content is replaced
				// by the uploaded url before the save, and an upload failure removes the row
				// through update(false).
				if (type == 4) {
					final Map<String, String> map = MianUtil.getMapFromJsonStr(content);
					String audioPath = map.get("audio_msg_uri");
					UploadManager.getInstance().uploadDirectly(UploadManager.FileType.TYPE_AUDIO, audioPath, new UploadListenerAdapter() {
						@Override
						public void onUploadFinished(String url) {
							map.put("audio_msg_uri", url);
							params.put("group_chat_message_content", new JSONObject(map).toString());
							params.put("group_chat_message_type", "4");
							saveMessageToMianmianServer(params, gMsg, messageContent);
						}

						@Override
						public void onUploadFailed() {
							update(gMsg, false);
						}
					});
				} else if (type == 3) {
					String imagePath = MianUtil.getMapFromJsonStr(content).get("remote_uri");
					UploadManager.getInstance().uploadDirectly(UploadManager.FileType.TYPE_IMAGE, imagePath, new UploadListenerAdapter() {
						@Override
						public void onUploadFinished(String url) {
							params.put("group_chat_message_content", url);
							params.put("group_chat_message_type", "3");
							saveMessageToMianmianServer(params, gMsg, messageContent);
						}

						@Override
						public void onUploadFailed() {
							update(gMsg, false);
						}
					});
				} else if (type == 0) {
					params.put("group_chat_message_content", bean.getContent());
					params.put("group_chat_message_type", "0");
					saveMessageToMianmianServer(params, gMsg, messageContent);
				} else if (type == 2) {
					params.put("group_chat_message_content", bean.getContent());
					params.put("group_chat_message_type", "2");
					saveMessageToMianmianServer(params, gMsg, messageContent);
				}
				// The real completion comes later through update(); this task's own result is not
				// used.
				return super.doInBackGround();
			}
		};
	}

	private void update(final GroupMessageBean bean, final boolean isSuccessed) {
		// Once the activity is finishing, a successful message is only persisted and failures are
		// dropped, since the list is no longer shown.
		if (isFinishing()) {
			Logger.i("isFinishing---->true");
			if (isSuccessed) {
				GroupMessageDBHelper.getInstance().addMy(bean);
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isSuccessed) {
						bean.setIs_sending(false);
						// On success the time is restamped to the confirmation moment, the row
						// persisted and the conversation list entry updated; on failure the
						// optimistic row is removed and a toast shown.
						bean.setTime("" + System.currentTimeMillis());
						mAdapter.notifyDataSetChanged();
						GroupMessageDBHelper.getInstance().addMy(bean);
						updateConversationAfterReceivedMessage(bean, false);
					} else {
						mAdapter.removeData(bean);
						MianUtil.showToast(R.string.msg_send_failed);
					}
				}
			});
		}
	}

	private void saveMessageToMianmianServer(final Map<String, String> map, final GroupMessageBean bean,
			final RongIMClient.MessageContent messageContent) {
		// A blocking server call, so this runs on the background path started by sendMessage. Only
		// after the server assigns a message id is the IM message sent.
		SaveMessageResultBean result = MianApp.getApi().saveOneChatMessage(map);
		if (result.getState()) {
			bean.setMsg_id(MianUtil.getInt(result.getMsgId(), -1));
			Map<String, String> mapExtra = MessageManager.getExtras(messageContent);
			// The server id is added to the message's extras as group_msg_id and written back onto
			// the concrete text, image or voice content.
			mapExtra.put("group_msg_id", result.getMsgId());
			String extra = new JSONObject(mapExtra).toString();
			if (messageContent instanceof TextMessage) {
				((TextMessage) messageContent).setExtra(extra);
			} else if (messageContent instanceof ImageMessage) {
				((ImageMessage) messageContent).setExtra(extra);
			} else if (messageContent instanceof VoiceMessage) {
				((VoiceMessage) messageContent).setExtra(extra);
			}
			// While the IM client is still initialising the send is treated as failed instead of
			// being queued.
			if (RongYunController.getInstance().isInitingRongImClient()) {
				update(bean, false);
			} else {
				RongYunController.getInstance().getRongImClient()
						.sendMessage(RongIMClient.ConversationType.DISCUSSION, mTargetUserId, messageContent, new RongIMClient.SendMessageCallback() {
							@Override
							public void onSuccess(int messageId) {
								update(bean, true);
								Logger.e("", "sendSuccess" + messageId);
							}

							@Override
							public void onProgress(int messageId, int percent) {
							}

							@Override
							public void onError(int messageId, RongIMClient.SendMessageCallback.ErrorCode errorCode) {
								update(bean, false);
							}
						});
			}
		} else {
			update(bean, false);
		}
	}

	@Override
	protected void sendTextMessage(String content) {
		// Each send path is blocked while the role is unloaded; the check also starts the load and
		// shows a toast.
		if (!checkMyGroupRole()) {
			super.sendTextMessage(content);
		}
	}

	@Override
	protected void sendFaceMessage(int index) {
		if (!checkMyGroupRole()) {
			super.sendFaceMessage(index);
		}
	}

	@Override
	protected void sendImageMessage(Uri uri) {
		if (!checkMyGroupRole()) {
			super.sendImageMessage(uri);
		}
	}

	/**
	 * Returns true when sending must be refused, that is while mMyGroupRole is null.
	 */
	private boolean checkMyGroupRole() {
		boolean result = false;
		if (mMyGroupRole == null) {
			initMyGroupRole();
			MianUtil.showToast(R.string.initing_group_role);
			result = true;
		}
		return result;
	}

	@Override
	protected void sendVoiceMessage(int duration, Uri uri) {
		// Same guard as checkMyGroupRole, written out inline.
		if (mMyGroupRole == null) {
			initMyGroupRole();
			MianUtil.showToast(R.string.initing_group_role);
		} else {
			super.sendVoiceMessage(duration, uri);
		}
	}

	/**
	 * Extras JSON carrying group image, group name and the role's chat name and avatar; null until
	 * a role is loaded, and rebuilt whenever the role changes.
	 */
	protected String buildExtras() {
		String extras;
		if (mMyGroupRole == null) {
			extras = null;
		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("group_head_image", mGroupBean.getGroup_head_image());
			map.put("group_name", mGroupBean.getGroup_name());
			map.put("group_chat_name", mMyGroupRole.getChat_name());
			map.put("group_chat_head_image", mMyGroupRole.getChat_head_image());
			JSONObject obj = new JSONObject(map);
			extras = obj.toString();
		}
		return extras;
	}

	protected String buildFaceMessageExtra(int index) {
		String extras;
		if (mMyGroupRole == null) {
			extras = null;
		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			// Face extras also name the GIF file from mFaceNames, so index must be within that
			// array.
			map.put("text", mFaceNames[index] + ".gif");
			map.put("group_head_image", mGroupBean.getGroup_head_image());
			map.put("group_name", mGroupBean.getGroup_name());
			map.put("group_chat_name", mMyGroupRole.getChat_name());
			map.put("group_chat_head_image", mMyGroupRole.getChat_head_image());
			JSONObject obj = new JSONObject(map);
			extras = obj.toString();
		}
		return extras;
	}

	@Override
	protected void getMoreData() {
		// The oldest shown row's local id is the paging cursor; the flags stop overlapping loads
		// and stop paging after the end is reached.
		if (!mIsLoadingMore && !mIsNoMoreMessage) {
			String id = ((GroupMessageBean) mAdapter.getFirst()).getId();
			getDataFromDb(id);
		}
	}

	@Override
	public void onRefresh() {
		getMoreData();
	}

	@Override
	protected void getDataFromDb(final String id) {
		if (!TextUtils.isEmpty(mConversationId)) {
			mIsLoadingMore = true;
			new SimpleTask<List<GroupMessageBean>>() {
				@Override
				protected List<GroupMessageBean> doInBackGround() {
					final long start = System.currentTimeMillis();
					// Pages older rows from the local database: ids below the cursor, newest
					// first, limited to one page.
					String whereClause = "_id<? AND conversation_id=?";
					String[] args = { id, mConversationId };
					List<GroupMessageBean> list = GroupMessageDBHelper.getInstance().findMy(whereClause, args, "_id DESC", LIMIT_CLAUSE);
					if (list == null || list.size() == 0) {
						// When the database has nothing older, the server is asked instead,
						// starting from the first row that can serve as a server cursor; with no
						// such row the original id is used.
						String fromId = id;
						if (mAdapter.getCount() > 0) {
							int size = mAdapter.getCount();
							for (int i = 0; i < size; i++) {
								GroupMessageBean msg = (GroupMessageBean) mAdapter.getItem(i);
								// Local notification rows (type 20) and messages without a server
								// id (msg_id -1, such as the broadcast notifications) are skipped,
								// so the server is asked for history starting from a message it
								// knows: its server id, held in msg_id where _id is a local one.
								if (msg.getType() != 20 && msg.getMsg_id() > -1) {
									fromId = msg.getMsg_id() > 0 ? String.valueOf(msg.getMsg_id()) : msg.getId();
									break;
								}
							}
						}
						list = MianApp.getApi().loadChatMessage(mConversationId, fromId);
						if (list != null && list.size() > 0) {
							mIsNeedUpdateConversationList = true;
							mConversationBean.setLast_time(System.currentTimeMillis());
							// When the list was empty, the newest server message also becomes the
							// conversation's last content, with a placeholder for face, image and
							// voice messages.
							if (mAdapter.getCount() == 0) {
								GroupMessageBean gMsg = list.get(0);
								int type = gMsg.getType();
								switch (type) {
								case 0:
									mConversationBean.setLast_content(gMsg.getContent());
									break;
								case 2:
									mConversationBean.setLast_content("[表情]");
									break;
								case 3:
									mConversationBean.setLast_content("[图片]");
									break;
								case 4:
									mConversationBean.setLast_content("[语音]");
									break;
								default:
									break;
								}
							}
						}
					}
					// 非首次加载时至少等待1秒再返回，保证下拉刷新效果完整显示
					if (list != null && list.size() > 0) {
						// Results come newest first and are reversed so they can be prepended in
						// display order.
						Collections.reverse(list);
						// Later loads wait until at least 1000 ms have passed since the start; if
						// 300 ms elapsed, the thread sleeps another 700 ms.
						if (!mIsFirst) {
							long duration = System.currentTimeMillis() - start;
							if (duration < 1000L) {
								try {
									Thread.sleep(1000L - duration);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
					return list;
				}

				@Override
				protected void onPostExcute(List<GroupMessageBean> t) {
					// A short or missing page means history is exhausted, so pull-to-refresh is
					// turned off.
					if (t == null || t.size() < LIMIT_COUNT) {
						mIsNoMoreMessage = true;
						mListView.setPullRefreshEnable(false);
						mListView.stopRefresh();
					}
					mAdapter.addDataBefore(t);
					if (t != null) {
						mConversationBean.setTotal_count(mAdapter.getCount());
						// The first load jumps to the newest message and leaves GIF scrolling mode
						// 100 ms later.
						if (mIsFirst) {
							mIsFirst = false;
							mListView.setSelection(mAdapter.getCount());
							mListView.postDelayed(new Runnable() {
								@Override
								public void run() {
									((GroupChatAdapter) mAdapter).setScrolling(false);
								}
							}, 100);
						} else {
							// Later loads keep the view steady: the row that was on top before
							// sits after the new rows and headers, offset by the refresh header
							// height plus the group header when more than one header is attached.
							int headerCount = mListView.getHeaderViewsCount();
							int height = mListView.stopRefreshRightNow()
									+ (headerCount > 1 ? mHeaderView.getHeight() : 0);
							mListView.setSelectionFromTop(t.size() + headerCount, height);
						}
					}
					mIsLoadingMore = false;
				}
			};
		}
	}

	@Override
	public void doTakePhoto() {
		super.doTakePhoto();
	}

	@Override
	public void doSelectPicture() {
		super.doSelectPicture();
	}

	/**
	 * Required by the share listener that invite() registers; share results are not acted on.
	 */
	@Override
	public void onCancel(Platform platform, int action) {
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
	}
}
