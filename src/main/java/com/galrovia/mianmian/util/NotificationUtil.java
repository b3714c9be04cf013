/*
 * Posts system notifications: one fixed notification for new friends and one per conversation for
 * new messages. The singleton keeps a list that pairs each conversation id with its own
 * notification id, so a later message in the same conversation replaces that conversation's
 * notification instead of adding another. clearNotification cancels a notification and forgets its
 * pairing. Tapping a message notification opens a chat activity whose intent is built from the
 * context passed to setContextToStartChatActivity, so that context must be set before any message
 * notification is posted.
 */
package com.galrovia.mianmian.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.activity.ActivityChatFromConversationList;
import com.galrovia.mianmian.activity.ActivityNewFriends;
import com.galrovia.mianmian.activity.group.ActivityChatFromGroupComversation;
import com.galrovia.mianmian.bean.ConversationBean;

import java.util.ArrayList;
import java.util.List;

public class NotificationUtil {
	private static final int PRIMARY_NID = 100000;

	private static NotificationUtil mNotificationUtil;
	/**
	 * Kept in ascending id order, because each new entry gets the last id plus one and removals
	 * keep the order. That keeps ids unique among live entries.
	 */
	private List<ConversationNotificationBean> mNewMsgNotificationList = new ArrayList<ConversationNotificationBean>();
	private NotificationManager mNotificationManager;
	/**
	 * Package context for the chat intents and their PendingIntents; only
	 * setContextToStartChatActivity assigns it.
	 */
	private Context mContextToStartChatActivity;

	private NotificationUtil() {
		mNotificationManager = (NotificationManager) MianApp.getApp()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static NotificationUtil getInstance() {
		if (mNotificationUtil == null) {
			synchronized (NotificationUtil.class) {
				if (mNotificationUtil == null) {
					mNotificationUtil = new NotificationUtil();
				}
			}
		}
		return mNotificationUtil;
	}

	/**
	 * Always posts under id 0, which message ids (from 100000 up) never reach, so a repeat call
	 * replaces the earlier new-friends notification rather than stacking a second one.
	 */
	public void createNotificationNewFriends(Context context) {
		Intent resultIntent = new Intent(context, ActivityNewFriends.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(MianApp.getApp());
		builder.setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_launcher).setLargeIcon(BitmapFactory.decodeResource(MianApp.getApp().getResources(), R.drawable.ic_launcher)).setTicker("来自面面的通知").setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle("面面").setDefaults(Notification.DEFAULT_SOUND).setContentText("有新朋友加入");
		Notification n = builder.build();
		mNotificationManager.notify(0, n);
	}

	public void setContextToStartChatActivity(Context context){
		mContextToStartChatActivity = context;
	}

	/**
	 * 发送即时消息提醒
	 * 
	 * @param conversation
	 *            消息的对话
	 */
	public void createNotificationNewMsg(ConversationBean conversation) {
		String cid = conversation.getConversation_id();
		ConversationNotificationBean conNotifi = null;
		// Reuses the entry already paired with this conversation, if there is one. The
		// conversation id must be non-null, since equals is called on it.
		for (ConversationNotificationBean bean : mNewMsgNotificationList) {
			if (cid.equals(bean.getCid())) {
				conNotifi = bean;
				break;
			}
		}

		if (conNotifi == null) {
			conNotifi = new ConversationNotificationBean();
			conNotifi.setCid(cid);
			int nid = PRIMARY_NID;
			int size = mNewMsgNotificationList.size();
			// Example: with entries 100000 and 100001 the new one gets 100002; if 100001 was
			// cleared, the last id is 100000 and the freed 100001 is handed out again.
			if (size != 0) {
				nid = mNewMsgNotificationList.get(size - 1).getNid() + 1;
			}
			conNotifi.setNid(nid);
			mNewMsgNotificationList.add(conNotifi);
		}

		Bundle bundle = new Bundle();
		bundle.putParcelable("CONVERSATION_BEAN", conversation);
		bundle.putInt("notification_id", conNotifi.getNid());

		Intent resultIntent;
		if (conversation.getType() == 3) {// 根据不同的对话传值启动不同的activity
			resultIntent = new Intent(mContextToStartChatActivity, ActivityChatFromGroupComversation.class);
		} else {
			resultIntent = new Intent(mContextToStartChatActivity, ActivityChatFromConversationList.class);
		}
		resultIntent.putExtra("bundle", bundle);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		// The notification id doubles as the request code, so each conversation keeps its own
		// PendingIntent. FLAG_UPDATE_CURRENT swaps in the extras of that conversation's latest
		// message.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContextToStartChatActivity, conNotifi.getNid(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(MianApp.getApp());
		builder.setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_launcher).setLargeIcon(BitmapFactory.decodeResource(MianApp.getApp().getResources(), R.drawable.ic_launcher)).setTicker("新消息提醒").setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(conversation.getConversation_title()).setContentText(conversation.getLast_content());
		Notification n = builder.build();



		mNotificationManager.notify(conNotifi.getNid(), n);
	}

	public void clearNotification(int id) {
		mNotificationManager.cancel(id);
		// The loop stops right after removing, since going on with a for-each over a list it has
		// just changed would throw ConcurrentModificationException. An id that is not in the list
		// is still cancelled.
		for (ConversationNotificationBean bean : mNewMsgNotificationList) {
			if (id == bean.getNid()) {
				mNewMsgNotificationList.remove(bean);
				break;
			}
		}
	}

	/**
	 * Pairs a conversation id with the notification id shown for it; equality compares only the
	 * conversation id.
	 */
	private static class ConversationNotificationBean {
		// notification id
		private int nid;
		// 对话id
		private String cid;

		public int getNid() {
			return nid;
		}

		public void setNid(int nid) {
			this.nid = nid;
		}

		public String getCid() {
			return cid;
		}

		public void setCid(String cid) {
			this.cid = cid;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ConversationNotificationBean other = (ConversationNotificationBean) obj;
			if (cid == null) {
				if (other.cid != null) {
					return false;
				}
			} else if (!cid.equals(other.cid)) {
				return false;
			}
			return true;
		}

	}
}
