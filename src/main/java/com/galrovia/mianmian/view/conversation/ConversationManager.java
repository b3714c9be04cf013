/*
 * Keeps the app's conversation list in memory and in step with the conversation database: one full
 * list ordered newest first, plus cared, shielded and normal sublists that share the same
 * ConversationBean objects, and a friend list used to fill in names, avatars and blacklist checks.
 * initConversationList loads everything off the main thread and broadcasts when done. Incoming
 * private and group messages go through updateConversation, which creates or updates a bean, moves
 * it to the top of each list holding it and persists it. Every change that the screen should show
 * ends with a BC_UPDATE_CONVERSATION_LIST_FOR_ACTIVITY broadcast, and care, shield and delete
 * changes also send BC_REFRESH_UNREAD_MSG_COUNT.
 */
package com.galrovia.mianmian.view.conversation;

import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.database.ConversationDBHelper;
import com.galrovia.mianmian.database.FriendDBHelper;
import com.galrovia.mianmian.database.MessageDBHelper;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.Logger;
import com.galrovia.mianmian.util.MianUtil;

import io.rong.imlib.RongIMClient;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The getters hand out the live list objects held in the fields, so anything a caller adds or
 * removes changes this manager's state directly.
 */
public class ConversationManager {

	/**
	 * Singleton helper used both for the background load and for every write made by this class.
	 */
	private ConversationDBHelper mConversationDbHelper;

	/**
	 * Full list, newest first, kept that way by inserting at index 0. The sublists hold the same
	 * bean objects, so a setter call on a bean shows in every list that contains it.
	 */
	private volatile List<ConversationBean> mConversationList;
	/**
	 * 已关心列表
	 */
	private volatile List<ConversationBean> mConversationListCared;
	/**
	 * 已屏蔽列表
	 */
	private volatile List<ConversationBean> mConversationListSheiled;
	/**
	 * 未屏蔽列表
	 */
	private volatile List<ConversationBean> mConversationListNormal;
	/**
	 * Filled on load and refilled by setFriendList. Each lookup below scans it from the start and
	 * returns the first match.
	 */
	private volatile List<FriendBean> mFriendList;

	/**
	 * Set before the task is created and cleared only at the end of doInBackGround, so a second
	 * call during a load does nothing.
	 */
	private boolean mIsLoading;

	/**
	 * The load starts at once. Lists fetched before it finishes are replaced by new objects when
	 * it completes, so callers should fetch them again after
	 * BC_UPDATE_CONVERSATION_LIST_AFTER_INIT.
	 */
	public ConversationManager() {
		mConversationDbHelper = ConversationDBHelper.getInstance();
		initConversationList();
	}

	public void initConversationList() {
		// 子线程加载数据库，加载中不重复加载
		if (!mIsLoading) {
			mIsLoading = true;
			new SimpleTask<Void>() {

				@Override
				protected Void doInBackGround() {
					List<ConversationBean> dbList = mConversationDbHelper.findMyAllByTimeDesc();
					// Each load builds new lists from the database, empty or not, and the three
					// sublists below from it; they replace the shared ones only once complete, so
					// readers on other threads never meet them cleared or half built.
					List<ConversationBean> conversationList = new ArrayList<>();
					if (!MianUtil.isListEmpty(dbList)) {
						conversationList.addAll(dbList);
					}
					List<ConversationBean> caredList = new ArrayList<>();
					List<ConversationBean> sheiledList = new ArrayList<>();
					List<ConversationBean> normalList = new ArrayList<>();
					for (ConversationBean conversationBean : conversationList) {
						// Cared wins over shielded: a bean with is_cared 1 and is_shield 1 goes
						// only into the cared list, and a bean with neither flag goes into the
						// normal list.
						if (conversationBean.getIs_cared() == 1) {
							caredList.add(conversationBean);
						} else if (conversationBean.getIs_shield() == 1) {
							sheiledList.add(conversationBean);
						} else {
							normalList.add(conversationBean);
						}
					}
					// Friends are loaded in the same background pass, so the friend list and the
					// conversations appear together.
					List<FriendBean> listAddress = FriendDBHelper.getInstance().findAllAddressAndBlack();
					List<FriendBean> friendList = new ArrayList<FriendBean>();
					if (!MianUtil.isListEmpty(listAddress)) {
						friendList.addAll(listAddress);
					}
					mConversationListCared = caredList;
					mConversationListSheiled = sheiledList;
					mConversationListNormal = normalList;
					mConversationList = conversationList;
					mFriendList = friendList;
					mIsLoading = false;
					// Sent only after all five fields are assigned, so receivers read the
					// completed lists.
					MianApp.getApp().sendBroadcast(new Intent("BC_UPDATE_CONVERSATION_LIST_AFTER_INIT"));
					return null;
				}
			};
		}
	}

	public List<FriendBean> getFriendList() {
		// Lazily creates an empty list, so callers never get null. The load later replaces it with
		// a new object.
		if (mFriendList == null) {
			mFriendList = new ArrayList<>();
		}
		return mFriendList;
	}

	public List<ConversationBean> getConversationList() {
		if (mConversationList == null) {
			mConversationList = new ArrayList<>();
		}
		return mConversationList;
	}

	/**
	 * Inserts at the top of the full and normal lists only. There is no duplicate check, no
	 * database write and no broadcast here.
	 */
	public void add(ConversationBean bean) {
		getConversationList().add(0, bean);
		if (mConversationListNormal == null) {
			mConversationListNormal = new ArrayList<>();
		}
		mConversationListNormal.add(0, bean);
	}

	/**
	 * 获取正常（未屏蔽）的会话列表
	 *
	 * @return
	 */
	public List<ConversationBean> getCurrentConversationList() {
		if (mConversationListNormal == null) {
			mConversationListNormal = new ArrayList<>();
		}
		return mConversationListNormal;
	}

	/**
	 * 获取屏蔽列表
	 */
	public List<ConversationBean> getShieldConversationList() {
		if (mConversationListSheiled == null) {
			mConversationListSheiled = new ArrayList<>();
		}
		return mConversationListSheiled;
	}

	/**
	 * 获取已关心列表
	 */
	public List<ConversationBean> getCaredConversationList() {
		if (mConversationListCared == null) {
			mConversationListCared = new ArrayList<>();
		}
		return mConversationListCared;
	}

	public void setFriendList(List<FriendBean> list) {
		// A null argument is ignored. Otherwise the existing list object is cleared and refilled,
		// so references from getFriendList see the new contents, and then the conversations are
		// checked against the friends.
		if (list != null) {
			if (mFriendList != null) {
				mFriendList.clear();
			} else {
				mFriendList = new ArrayList<>();
			}
			mFriendList.addAll(list);
			updateConversationListAfterFriendUpdate();
		}
	}

	/**
	 * 更新联系人后，同时检查更新会话列表
	 */
	private void updateConversationListAfterFriendUpdate() {
		// Nothing to reconcile without both conversations and friends.
		if (mConversationList == null || mConversationList.size() <= 0 || mFriendList == null || mFriendList.size() <= 0) {
			return;
		}
		boolean isNeedUpdateConversationList = false;
		int size = mConversationList.size();
		for (int i = 0; i < size; i++) {
			ConversationBean bean = mConversationList.get(i);
			int type = bean.getType();
			// 群会话不处理
			if (type == 3) {
				continue;
			}
			if (bean.getIs_my_launched() != 1 && type != 0 && type != 2) {
				continue;
			}
			boolean isNeedUpdate = false;
			String targetUserId = bean.getTarget_user_id();
			String originalPhoto = bean.getConversation_avatar_url();
			String originalName = bean.getConversation_title();
			// Friends are matched on the conversation's target user id.
			FriendBean currentBean = getFriendBeanByUserId(targetUserId);
			if (currentBean != null) {
				String currentPhoto = currentBean.getPhotoUri();
				if (!TextUtils.isEmpty(currentPhoto) && (bean.getIs_my_launched() == 1 || type == 0) &&
					(TextUtils.isEmpty(originalPhoto) || !originalPhoto.equals(currentPhoto))) {
					// 联系人好友的头像url发生变更后
					isNeedUpdate = true;
					bean.setConversation_avatar_url(currentPhoto);
				}
				String currentName = currentBean.getName();
				if (!TextUtils.isEmpty(currentName) && (bean.getIs_my_launched() == 1 || type == 0) &&
					(TextUtils.isEmpty(originalName) || !originalName.equals(currentName))) {
					// 联系人好友的名称发生变更后
					isNeedUpdate = true;
					bean.setConversation_title(currentName);
				}
				// An incoming type 2 bean whose target is now a friend becomes type 1 with a fixed
				// title. Because its type is now 1, later passes skip it at the launch/type check.
				if (bean.getIs_my_launched() == 0 && type == 2) {
					// 从匿名生人加入联系人后，更新昵称为：匿名熟人
					isNeedUpdate = true;
					bean.setType(1);
					bean.setConversation_title("匿名熟人");
				}
				if (isNeedUpdate) {
					// Only changed beans are written, and the write runs on the calling thread,
					// unlike refreshDb. The list broadcast goes out once after the loop, not once
					// per bean.
					mConversationDbHelper.updateMy(bean, "conversation_id=?",
						new String[]{bean.getConversation_id()});
					isNeedUpdateConversationList = true;
				}
			}
		}
		if (isNeedUpdateConversationList) {
			MianApp.getApp().sendBroadcast(new Intent("BC_UPDATE_CONVERSATION_LIST_FOR_ACTIVITY"));
		}
	}

	private FriendBean getFriendBeanByUserId(String targetUserId) {
		// Null friend entries and empty user ids are skipped. Unlike findFriend, a user id stored
		// as the text "null" is not rejected here.
		if (TextUtils.isEmpty(targetUserId) || mFriendList == null || mFriendList.size() == 0) {
			return null;
		}
		for (FriendBean friendBean : mFriendList) {
			if (friendBean == null) {
				continue;
			}
			String userId = friendBean.getUserId();
			if (!TextUtils.isEmpty(userId) && userId.equals(targetUserId)) {
				return friendBean;
			}
		}
		return null;
	}

	/**
	 * 根据会话Id，获取会话
	 *
	 * @param conversationId
	 * @return
	 */
	public ConversationBean getConversation(String conversationId) {
		// Searches only the full list and returns the first bean with an equal id. It returns null
		// when there is no match or the load has not created the list yet.
		if (mConversationList != null) {
			for (ConversationBean bean : mConversationList) {
				if (bean.getConversation_id().equals(conversationId)) {
					return bean;
				}
			}
		}
		return null;
	}

	/**
	 * 删除会话
	 *
	 * @param bean
	 */
	public void deleteConversation(ConversationBean bean) {
		if (bean != null) {
			String conversationId = bean.getConversation_id();
			// A bean with an empty id is left untouched in memory and in the database.
			if (!TextUtils.isEmpty(conversationId)) {
				//删除内存中的数据
				if (mConversationList != null) {
					mConversationList.remove(bean);
				}
				//删除数据库的数据
				ConversationDBHelper.getInstance().deleteMy("conversation_id=?", conversationId);
				MessageDBHelper.getInstance().deleteMy("conversation_id=?", conversationId);

				mConversationList.remove(bean);
				// The sublists are used without null checks, so this relies on the load having
				// created them. remove(Object) matches by equals.
				mConversationListNormal.remove(bean);
				mConversationListCared.remove(bean);
				mConversationListSheiled.remove(bean);
				//刷新未读消息数
				MianApp.getApp().sendBroadcast(new Intent("BC_REFRESH_UNREAD_MSG_COUNT"));
				MianApp.getApp().sendBroadcast(new Intent("BC_UPDATE_CONVERSATION_LIST_FOR_ACTIVITY"));
			}
		}
	}

	/**
	 * 将会话归档为已关心
	 *
	 * @param bean
	 * @param isCare true为关心，false为取消关心。
	 */
	public void archivedConversationToCare(ConversationBean bean, boolean isCare) {
		if (bean != null) {
			String conversationId = bean.getConversation_id();
			if (!TextUtils.isEmpty(conversationId)) {
				// Caring for a bean already in the cared list only takes it out of the normal list
				// and refreshes the screen, with no database write.
				if (getCaredConversationList().contains(bean) && isCare) {
					//重复归档
					mConversationListNormal.remove(bean);
					MianApp.getApp().sendBroadcast(new Intent("BC_UPDATE_CONVERSATION_LIST_FOR_ACTIVITY"));
				} else {
					//更新DB
					ContentValues values = new ContentValues();
					// The flag is stored as the text "1" or "0". The lists and the bean change
					// only if updateMy reports success, so a failed write leaves memory as it was.
					values.put("is_cared", isCare ? "1" : "0");
					boolean isSuc = ConversationDBHelper.getInstance().updateMy(values, "conversation_id" +
							"=?",
						conversationId);
					if (isSuc) {
						if (isCare) {
							// Caring moves the bean to the top of the cared list, and uncaring
							// puts it back at the top of the normal list.
							mConversationListNormal.remove(bean);
							mConversationListCared.add(0, bean);
							bean.setIs_cared(1);
						} else {
							mConversationListNormal.add(0, bean);
							mConversationListCared.remove(bean);
							bean.setIs_cared(0);
						}
						MianApp.getApp().sendBroadcast(new Intent("BC_UPDATE_CONVERSATION_LIST_FOR_ACTIVITY"));
						//刷新未读消息数
						MianApp.getApp().sendBroadcast(new Intent("BC_REFRESH_UNREAD_MSG_COUNT"));
					}
				}
			}
		}
	}

	/**
	 * Builds a bean for a message from an unknown conversation without storing it. The extras map
	 * is read without a null check. For example, is_anonymous true with a sender not in the friend
	 * list gives type 2 and the title 匿名陌生人 with is_new 1. A non-anonymous unknown sender gives
	 * type 0, titled with the mianmianTelephone extra and using the user_avatar extra as avatar.
	 */
	private ConversationBean createNewConversation(String targetUserId, Map<String, String> extras) {
		boolean isAnonymous = MianUtil.getBoolean(extras.get("is_anonymous"));
		String conversationId = MianUtil.getString(extras.get("conversation_id"));
		String mianmianTelephone = MianUtil.getString(extras.get("mianmianTelephone"));
		String avatarUrl = MianUtil.getString(extras.get("user_avatar"));
		ConversationBean conversationBean = new ConversationBean();
		int type = 0;
		conversationBean.setConversation_id(conversationId);
		conversationBean.setTarget_user_id(targetUserId);
		String name;
		FriendBean friendBean = findFriend(targetUserId);
		if (isAnonymous) {
			//匿名
			if (friendBean == null) {
				type = 2;
				name = "匿名陌生人";
			} else {
				type = 1;
				name = "匿名熟人";
			}
			conversationBean.setIs_new(1);
		} else {
			//单聊
			if (friendBean == null) {
				name = mianmianTelephone;
				conversationBean.setConversation_avatar_url(avatarUrl);
			} else {
				name = friendBean.getName();
				conversationBean.setConversation_avatar_url(friendBean.getPhotoUri());
			}
		}
		conversationBean.setType(type);
		conversationBean.setConversation_title(name);
		// A conversation created from a received message is always marked as not launched by me.
		conversationBean.setIs_my_launched(0);
		return conversationBean;
	}

	/**
	 * 获取重排序前的索引值
	 *
	 * @param bean
	 * @return
	 */
	public int getOriginalPosition(ConversationBean bean) {
		// Returns the index of the first bean equal to the argument, or -1 when it is absent or
		// the list is null. updateConversation uses -1 to tell existing from new.
		int position = -1;
		if (mConversationList != null) {
			int size = mConversationList.size();
			for (int i = 0; i < size; i++) {
				ConversationBean item = mConversationList.get(i);
				if (item.equals(bean)) {
					position = i;
					break;
				}
			}
		}
		return position;
	}

	/**
	 * 获取重排序前的索引值
	 *
	 * @param sourceList
	 * @param bean
	 * @return
	 */
	public int getOriginalPosition(List<ConversationBean> sourceList, ConversationBean bean) {
		// Same search over a caller-given list. A null list also gives -1.
		int position = -1;
		if (sourceList != null) {
			int size = sourceList.size();
			for (int i = 0; i < size; i++) {
				ConversationBean item = sourceList.get(i);
				if (item.equals(bean)) {
					position = i;
					break;
				}
			}
		}
		return position;
	}

	/**
	 * 查找好友通讯录集合中的某个人
	 *
	 * @param userId
	 * @return
	 */
	public FriendBean findFriend(String userId) {
		if (mFriendList != null && !TextUtils.isEmpty(userId)) {
			for (FriendBean friendBean : mFriendList) {
				// Skips friends whose user id is empty or the literal text "null", then compares
				// ids exactly.
				if (!TextUtils.isEmpty(friendBean.getUserId()) && !friendBean.getUserId().equals("null") && friendBean
					.getUserId().equals
					(userId)) {
					return friendBean;
				}
			}
		}
		return null;
	}

	public ConversationBean getConversation(RongIMClient.Message message) {
		if (message == null) {
			return null;
		}
		// The conversation id is worked out from the message by MessageManager, and then the full
		// list is searched.
		String conversationId = MessageManager.getConversationId(message);
		return getConversation(conversationId);
	}

	/**
	 * 找到会话，将会话置顶 如果不存在，就在顶部加入
	 *
	 * @param bean
	 */
	public void updateConversation(ConversationBean bean, boolean... isReceived) {
		int originalPosition = getOriginalPosition(bean);
		// Whether the bean exists is decided by equals against the full list only.
		boolean isExist = originalPosition > -1;
		if (isExist) {
			mConversationList.remove(originalPosition);
			mConversationList.add(0, bean);

			// Each sublist holding the bean gets it moved to index 0. With isReceived true, a bean
			// missing from the normal list is put at its top as well, even if it sits in the cared
			// or shielded list.
			originalPosition = getOriginalPosition(mConversationListNormal, bean);
			if (originalPosition > -1) {
				//普通列表
				mConversationListNormal.remove(originalPosition);
				mConversationListNormal.add(0, bean);
			} else if (isReceived.length > 0 && isReceived[0]) {
				//在接受的情况下需要添加
				mConversationListNormal.add(0, bean);
			}
			originalPosition = getOriginalPosition(mConversationListCared, bean);
			if (originalPosition > -1) {
				//已关心列表
				mConversationListCared.remove(originalPosition);
				mConversationListCared.add(0, bean);
			}
			originalPosition = getOriginalPosition(mConversationListSheiled, bean);
			if (originalPosition > -1) {
				//已屏蔽列表
				mConversationListSheiled.remove(originalPosition);
				mConversationListSheiled.add(0, bean);
			}
			// On this path the screen gets two list broadcasts, one from refreshDb and one at the
			// end.
			refreshDb(bean);
			Logger.i("会话已存在，置顶");
		} else {
			getConversationList().add(0, bean);
			getCurrentConversationList().add(0, bean);
			// A new bean is inserted into the database on the calling thread and shown at the top
			// of the full and normal lists.
			mConversationDbHelper.addMy(bean);
			Logger.i("会话不存在，在顶部加入");
		}
		MianApp.getApp().sendBroadcast(new Intent("BC_UPDATE_CONVERSATION_LIST_FOR_ACTIVITY"));
	}

	/**
	 * 设置会话的名称
	 *
	 * @param cId
	 * @param newName
	 */
	public void updateConversationName(String cId, String newName) {
		if (mConversationList != null) {
			for (ConversationBean bean : mConversationList) {
				String conversationId = bean.getConversation_id();
				// Only the first matching bean is renamed, and only in memory. Nothing is written
				// to the database, and the broadcast goes out only when a match is found.
				if (!TextUtils.isEmpty(conversationId) && conversationId.equals(cId)) {
					bean.setConversation_title(newName);
					MianApp.getApp().sendBroadcast(new Intent("BC_UPDATE_CONVERSATION_LIST_FOR_ACTIVITY"));
					return;
				}
			}
		}
	}

	/**
	 * 设置会话的屏蔽状态
	 *
	 * @param conversationBean
	 * @param isShield         true 屏蔽；false 取消屏蔽
	 */
	public void setConversationShieled(ConversationBean conversationBean, boolean isShield) {
		if (conversationBean != null) {
			// Shielding or unshielding always clears the cared flag, so the bean leaves the cared
			// list either way.
			conversationBean.setIs_cared(0);
			conversationBean.setIs_shield(isShield ? 1 : 0);
			if (isShield) {
				//屏蔽操作
				mConversationListNormal.remove(conversationBean);
				mConversationListCared.remove(conversationBean);
				mConversationListSheiled.add(0, conversationBean);
			} else {
				//取消屏蔽 添加
				mConversationListNormal.add(0, conversationBean);
				mConversationListCared.remove(conversationBean);
				mConversationListSheiled.remove(conversationBean);
			}
			// The bean is moved to the end of the full list, not the top, before its whole row is
			// written by refreshDb.
			mConversationList.remove(conversationBean);
			mConversationList.add(conversationBean);
			MianApp.getApp().sendBroadcast(new Intent("BC_REFRESH_UNREAD_MSG_COUNT"));
			//更新数据库
			refreshDb(conversationBean);
		}
	}

	/**
	 * Acts on the first bean in the given list whose id matches, and changes is_shield_by_opposite
	 * only when the stored value differs. The database column is written and the broadcast sent
	 * only on a change that updateMy reports as saved.
	 */
	private void setConversationShieled(String conversationId, boolean isShieled, List<ConversationBean> originList) {
		if (!TextUtils.isEmpty(conversationId) && !MianUtil.isListEmpty(originList)) {
			for (ConversationBean bean : originList) {
				String cId = bean.getConversation_id();
				if (!TextUtils.isEmpty(cId) && cId.equals(conversationId)) {
					ContentValues cValues = null;
					if (isShieled) {
						if (bean.getIs_shield_by_opposite() == 0) {
							bean.setIs_shield_by_opposite(1);
							cValues = new ContentValues();
							cValues.put("is_shield_by_opposite", 1);
						}
					} else {
						if (bean.getIs_shield_by_opposite() == 1) {
							bean.setIs_shield_by_opposite(0);
							cValues = new ContentValues();
							cValues.put("is_shield_by_opposite", 0);
						}
					}
					if (cValues != null) {
						boolean isSuccess = ConversationDBHelper.getInstance().updateMy(cValues,
							"conversation_id" +
								"=?",
							conversationId);
						if (isSuccess) {
							Intent broadcast = new Intent("BC_UPDATE_CONVERSATION_AFTER_SHIELD_BY_OPPOSITE");
							broadcast.putExtra("conversation_id", conversationId);
							broadcast.putExtra("set_conversation_shield", isShieled);
							MianApp.getApp().sendBroadcast(broadcast);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * 从对方的服务器状态，设置会话屏蔽状态
	 *
	 * @param conversationId
	 * @param isShieled
	 */
	public void setConversationShieledByOpposite(String conversationId, boolean isShieled) {
		// The lists share bean objects, so when the bean is in the full list this first call flips
		// the flag. The sublist calls then find it already set and neither write nor broadcast
		// again.
		setConversationShieled(conversationId, isShieled, mConversationList);
		setConversationShieled(conversationId, isShieled, mConversationListNormal);
		setConversationShieled(conversationId, isShieled, mConversationListCared);
		setConversationShieled(conversationId, isShieled, mConversationListSheiled);
	}

	/**
	 * 更新会话，用以接收一条新的消息，使得会话能够更新信息，展示给用户查看
	 *
	 * @param message
	 * @return
	 */
	public ConversationBean updateConversation(RongIMClient.Message message) {
		if (message == null || message.getContent() == null) {
			return null;
		}
		RongIMClient.MessageContent msgContent = message.getContent();
		Map<String, String> extras = MessageManager.getExtras(message);
		// The preview is the text itself, or [表情] when the message carries a face name, [图片] for
		// images and [语音] for voice. Any other content type gives an empty preview.
		String showMsg = "";
		if (msgContent instanceof TextMessage) {
			if (TextUtils.isEmpty(MessageManager.getFaceName(message))) {
				showMsg = ((TextMessage) msgContent).getContent();
			} else {
				//表情消息显示[表情]
				showMsg = "[表情]";
			}
		}
		if (msgContent instanceof ImageMessage) {
			showMsg = "[图片]";
		}
		if (msgContent instanceof VoiceMessage) {
			showMsg = "[语音]";
		}
		String targetUserId = message.getSenderUserId();
		// Private conversations are keyed by the conversation_id extra, and the sender becomes the
		// target user of a new bean.
		String conversationId = MianUtil.getString(extras.get("conversation_id"));
		if (mConversationList == null) {
			// Creates the full list if the load has not, so the new bean has a list to go into.
			mConversationList = new ArrayList<>();
		}
		ConversationBean bean = getConversation(conversationId);
		if (bean == null) {
			bean = createNewConversation(targetUserId, extras);
		}

		// Both counters go up by one per message. A bean with 4 total and 2 unread becomes 5 and
		// 3.
		bean.setTotal_count(bean.getTotal_count() + 1);
		bean.setUnread_cont(bean.getUnread_cont() + 1);
		bean.setLast_content(showMsg);
		bean.setLast_time(message.getSentTime());
		// Passing true lets a received conversation that is not in the normal list be added to its
		// top.
		updateConversation(bean, true);
		return bean;
	}

	/**
	 * 更新群会话，用以接收一条新的消息，使得群会话能够更新信息，展示给用户查看
	 *
	 * @param message
	 * @return
	 */
	public ConversationBean updateGroupConversation(RongIMClient.Message message) {
		if (message == null || message.getContent() == null) {
			return null;
		}
		RongIMClient.MessageContent msgContent = message.getContent();
		String showMsg = "";
		if (msgContent instanceof TextMessage) {
			if (TextUtils.isEmpty(MessageManager.getFaceName(message))) {
				showMsg = ((TextMessage) msgContent).getContent();
			} else {
				showMsg = "[表情]";
			}
		}
		if (msgContent instanceof ImageMessage) {
			showMsg = "[图片]";
		}
		if (msgContent instanceof VoiceMessage) {
			showMsg = "[语音]";
		}
		// For groups, the message target id serves as both the conversation id and the target user
		// id of a new bean.
		String conversationId = message.getTargetId();//群会话id即消息的targetId
		if (mConversationList == null) {
			mConversationList = new ArrayList<ConversationBean>();
		}
		ConversationBean bean = getConversation(conversationId);
		if (bean == null) {
			Map<String, String> extras = MessageManager.getExtras(message);
			bean = new ConversationBean();
			bean.setConversation_id(conversationId);
			String groupImage = MianUtil.getString(extras.get("group_head_image"));
			String groupName = MianUtil.getString(extras.get("group_name"));
			bean.setConversation_avatar_url(groupImage);
			bean.setConversation_title(groupName);
			// A new group bean takes type 3, so setFriendList's pass never changes its title or
			// avatar.
			bean.setType(3);
			bean.setTarget_user_id(conversationId);
		}

		bean.setTotal_count(bean.getTotal_count() + 1);
		bean.setUnread_cont(bean.getUnread_cont() + 1);
		bean.setLast_content(showMsg);
		bean.setLast_time(message.getSentTime());
		// Called without isReceived, so a group not in the normal list is not added to it here.
		updateConversation(bean);
		return bean;
	}

	/**
	 * 该id的用户是否在黑名单中，匹配通讯录
	 *
	 * @param targetId
	 * @return
	 */
	public boolean isInBlacklistByUserId(String targetId) {
		// Friend type 3 marks a blacklisted entry, which is the value setBlacklistByPhone sets on
		// blacklisting.
		for (FriendBean friendBean : getFriendList()) {
			if (!TextUtils.isEmpty(friendBean.getUserId()) && friendBean.getUserId().equals(targetId) && friendBean
				.getType() == 3) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断该手机号的用户是否在黑名单列表中
	 *
	 * @param phoneNumber
	 * @return
	 */
	public boolean isInBlacklistByUserTelephone(String phoneNumber) {
		boolean isIn = false;
		// Matches by phone number instead of user id. With no friend list yet, the answer is
		// false.
		if (mFriendList != null) {
			for (FriendBean friendBean : mFriendList) {
				String phone = friendBean.getPhoneNumber();
				if (!TextUtils.isEmpty(phone) && phone.equals(phoneNumber) && friendBean.getType() ==
					3) {
					isIn = true;
					break;
				}
			}
		}
		return isIn;
	}

	/**
	 * 在已有好友序列中查找指定userId的phoneNumber。
	 *
	 * @param userId
	 * @return
	 */
	public String getPhoneByUserId(String userId) {
		// Returns an empty string when the friend list is missing or no friend matches. A matching
		// friend's phone can still be null.
		if (mFriendList != null) {
			String phoneNumber = "";
			for (FriendBean friendBean : mFriendList) {
				if (!TextUtils.isEmpty(friendBean.getUserId()) && friendBean.getUserId().equals(userId)) {
					phoneNumber = friendBean.getPhoneNumber();
					break;
				}
			}
			return phoneNumber;
		} else {
			return "";
		}
	}

	/**
	 * 根据手机号，设置到用户黑名单的标记是否生效
	 *
	 * @param phoneNumber
	 * @param isBlackIn   true 加入黑名单 false 移出黑名单
	 */
	public void setBlacklistByPhone(String phoneNumber, boolean isBlackIn) {

		// Changes only the in-memory friend of the first matching phone. Removing from the
		// blacklist always sets type 1, whatever the type was before.
		if (mFriendList != null) {
			for (FriendBean friendBean : mFriendList) {
				String savedPhone = friendBean.getPhoneNumber();
				if (!TextUtils.isEmpty(savedPhone) && savedPhone.equals(phoneNumber)) {
					if (isBlackIn) {
						friendBean.setType(3);
					} else {
						friendBean.setType(1);
					}
					break;
				}
			}
		}
	}

	/**
	 * 通过userId从地址表中获得手机号
	 *
	 * @param targetUserId
	 * @return
	 */
	public String getUserTelephoneFromAddress(String targetUserId) {
		// Unlike getPhoneByUserId, this returns null when no friend matches.
		String userPhone = null;
		for (FriendBean friendBean : getFriendList()) {
			if (!TextUtils.isEmpty(friendBean.getUserId()) && friendBean.getUserId().equals(targetUserId)) {
				userPhone = friendBean.getPhoneNumber();
				break;
			}
		}
		return userPhone;
	}

	/**
	 * The list broadcast goes out on every call. Every call writes its conversation in the
	 * background; the writes run one at a time, so a change made while an earlier write is still
	 * running is written after it.
	 */
	public void refreshDb(final ConversationBean conversation) {
		// The broadcast goes out before the background write, so receivers read the in-memory bean
		// and not the saved row.
		MianApp.getApp().sendBroadcast(new Intent("BC_UPDATE_CONVERSATION_LIST_FOR_ACTIVITY"));
		// 子线程更新数据库中的会话
		new SimpleTask<Void>() {

			@Override
			protected Void doInBackGround() {
				// The bean's fields are read when the write runs, not when refreshDb was called,
				// so later changes to the same bean are also saved.
				synchronized (ConversationManager.this) {
					mConversationDbHelper.updateMy(conversation, "conversation_id=?",
						new String[]{conversation.getConversation_id()});
				}
				return null;
			}
		};
	}

}
