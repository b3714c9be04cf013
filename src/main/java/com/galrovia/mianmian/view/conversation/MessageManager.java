/*
 * Turns incoming RongIM messages into message beans and stores them through the one-to-one and
 * group database helpers, reading extra fields from the JSON extra string that each text, image or
 * voice message carries. addMessage and addGroupMessage share one type mapping: plain text is 0,
 * text whose extra names a face is 2, image is 3 and voice is 4. Image and voice content is
 * rewritten as small JSON objects. The static helpers parse the extra string again on every call.
 * addNotificationToGroupMsgDb writes a local notice row of type 20, broadcasts it and refreshes
 * the stored conversation's last content and time.
 */
package com.galrovia.mianmian.view.conversation;

import android.content.Intent;
import android.text.TextUtils;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.bean.GroupMessageBean;
import com.galrovia.mianmian.bean.MessageBean;
import com.galrovia.mianmian.database.GroupMessageDBHelper;
import com.galrovia.mianmian.database.MessageDBHelper;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.rongyun.RongYunController;

import io.rong.imlib.RongIMClient.Message;
import io.rong.imlib.RongIMClient.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MessageManager
{

	private MessageDBHelper				mMessageDBHelper;
	private GroupMessageDBHelper	mGroupMessageDBHelper;

	public MessageManager()
	{
		mMessageDBHelper = MessageDBHelper.getInstance();
		mGroupMessageDBHelper = GroupMessageDBHelper.getInstance();
	}

	/**
	 * Stores both URIs as a JSON object under remote_uri and thum_uri; a missing URI becomes an
	 * empty string, so both keys are always present.
	 */
	private String buildImageMessageContent(ImageMessage msg)
	{
		String remoteUrl = msg.getRemoteUri() == null ? "" : msg.getRemoteUri()
				.toString();
		String thumUrl = msg.getThumUri() == null ? "" : msg.getThumUri()
				.toString();
		Map<String, String> map = new HashMap<String, String>();
		map.put("remote_uri", remoteUrl);
		map.put("thum_uri", thumUrl);

		return new JSONObject(map).toString();
	}

	/**
	 * Packs the duration as a JSON number under audio_msg_length and the URI as a string under
	 * audio_msg_uri.
	 */
	private String buildVoiceMessageContent(VoiceMessage msg)
	{
		int lenght = msg.getDuration();
		String uri = msg.getUri().toString();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("audio_msg_length", lenght);
		map.put("audio_msg_uri", uri);
		return new JSONObject(map).toString();
	}

	/**
	 * Maps the message to a MessageBean, saves it with addMy and returns it, or returns null and
	 * stores nothing when the message has no content. The id is set only when addMy returns a row
	 * id of zero or more; otherwise the bean is returned without an id.
	 */
	public MessageBean addMessage(Message message)
	{
		MessageContent messageContent = message.getContent();
		if (messageContent == null)
		{
			return null;
		}

		MessageBean bean = new MessageBean();

		// Content types other than text, image and voice keep type 0 and null content.
		int type = 0;
		String content = null;
		TextMessage textMsg = null;
		if (messageContent instanceof TextMessage)
		{
			textMsg = (TextMessage) message.getContent();
			// A text message whose extra has a text entry is a face. Its name loses everything
			// from the last dot, so a.gif is stored as a with type 2, and a.b.gif becomes a.b.
			content = getFaceName(message);
			if (TextUtils.isEmpty(content))
			{
				type = 0;
				content = textMsg.getContent();
			} else
			{
				int index = content.lastIndexOf(".");
				if (index > -1)
				{
					content = content.substring(0, index);
				}
				type = 2;
			}
		}

		if (messageContent instanceof ImageMessage)
		{
			type = 3;
			ImageMessage imgMessage = (ImageMessage) message.getContent();
			content = buildImageMessageContent(imgMessage);
		}

		if (messageContent instanceof VoiceMessage)
		{
			type = 4;
			VoiceMessage voiceMsg = (VoiceMessage) message.getContent();
			content = buildVoiceMessageContent(voiceMsg);
			// Voice messages are stored as not yet played (1); playing the clip sets 0.
			bean.setIs_msg_read(1);
		}

		String senderId = message.getSenderUserId();

		Map<String, String> extras = getExtras(message);

		// The conversation id and the shield flag come from the extra JSON, not from the message
		// target.
		String conversationId = MianUtil.getString(extras.get("conversation_id"));
		boolean isShield = MianUtil.getBoolean(extras.get("is_shield"));

		bean.set_shield_by_opposite(isShield);
		bean.setContent(content);
		bean.setType(type);
		bean.setSender_user_id(senderId);
		bean.setConversation_id(conversationId);
		// The sent time is stored as the decimal string of its millisecond value.
		bean.setTime(message.getSentTime() + "");

		long rowId = mMessageDBHelper.addMy(bean);
		if (rowId > -1)
		{
			bean.setId(String.valueOf(rowId));
		}
		return bean;
	}

	/**
	 * Uses the same type mapping as addMessage, but the conversation id is the message target, and
	 * the id is the server message id taken from the extra's group_msg_id, along with the sender's
	 * name and head image.
	 */
	public GroupMessageBean addGroupMessage(Message message)
	{
		MessageContent messageContent = message.getContent();
		if (messageContent == null)
		{
			return null;
		}

		Map<String, String> extra = getExtras(message);

		GroupMessageBean bean = new GroupMessageBean();

		int type = 0;
		String content = null;
		TextMessage textMsg = null;
		if (messageContent instanceof TextMessage)
		{
			textMsg = (TextMessage) message.getContent();
			content = getFaceName(message);
			if (TextUtils.isEmpty(content))
			{
				type = 0;
				content = textMsg.getContent();
			} else
			{
				int index = content.lastIndexOf(".");
				if (index > -1)
				{
					content = content.substring(0, index);
				}
				type = 2;
			}
		}

		if (messageContent instanceof ImageMessage)
		{
			type = 3;
			ImageMessage imgMessage = (ImageMessage) message.getContent();
			content = buildImageMessageContent(imgMessage);

		}

		if (messageContent instanceof VoiceMessage)
		{
			type = 4;
			VoiceMessage voiceMsg = (VoiceMessage) message.getContent();
			content = buildVoiceMessageContent(voiceMsg);
			bean.setIs_msg_read(1);
		}

		String senderId = message.getSenderUserId();
		String conversationId = message.getTargetId();
		String senderName = MianUtil.getString(extra.get("group_chat_name"));
		String senderAvatar = MianUtil.getString(extra.get("group_chat_head_image"));
		String msgId = MianUtil.getString(extra.get("group_msg_id"));

		bean.setContent(content);
		bean.setId(msgId);
		bean.setType(type);
		bean.setSender_user_id(senderId);
		bean.setChat_head_image(senderAvatar);
		bean.setChat_name(senderName);
		bean.setConversation_id(conversationId);
		bean.setTime(message.getSentTime() + "");

		if (mGroupMessageDBHelper.addMy(bean) < 0)
		{
			// A local row (a notice or a sent message) already took the server id as its _id: the
			// message goes under the next free _id, after that row, and keeps the server id in
			// msg_id for the history paging.
			bean.setId(null);
			bean.setMsg_id(MianUtil.getInt(msgId, -1));
			bean.setId(String.valueOf(mGroupMessageDBHelper.addMy(bean)));
		}
		return bean;
	}

	/**
	 * Each static reader parses the extra JSON afresh through getExtras; none of them keeps the
	 * map.
	 */
	public static String getConversationId(Message message)
	{
		return MianUtil.getString(getExtras(message).get(
				"conversation_id"));
	}

	public static boolean isAnonymous(Message message)
	{
		return MianUtil.getBoolean(getExtras(message).get("is_anonymous"));
	}

	public static String getFaceName(Message message)
	{
		return MianUtil.getString(getExtras(message).get("text"));
	}

	public static Map<String, String> getExtras(Message message)
	{
		return getExtras(message.getContent());
	}

	/**
	 * Picks the extra string of a text, image or voice message and parses it as a JSON object of
	 * strings. Any other content type passes null to the parser, and null content returns null
	 * without parsing.
	 */
	public static Map<String, String> getExtras(MessageContent messageContent)
	{
		if (messageContent == null)
		{
			return null;
		}

		String extras = null;
		if (messageContent instanceof TextMessage)
		{
			TextMessage textMsg = (TextMessage) messageContent;
			extras = textMsg.getExtra();
		}

		if (messageContent instanceof ImageMessage)
		{
			ImageMessage imageMsg = (ImageMessage) messageContent;
			extras = imageMsg.getExtra();
		}

		if (messageContent instanceof VoiceMessage)
		{
			VoiceMessage voiceMsg = (VoiceMessage) messageContent;
			extras = voiceMsg.getExtra();
		}
		return MianUtil.getMapFromJsonStr(extras);
	}

	/**
	 * time is optional: its first value, when given, becomes both the notice time and the
	 * conversation's last time, otherwise the current time is used. For example, a call with 1000
	 * stores time 1000 and sets last_time to 1000.
	 */
	public static void addNotificationToGroupMsgDb(String groupId,
			String content, String conversationLastContent,
			boolean isNeedToInvalidConversation, long... time)
	{
		long setTime = System.currentTimeMillis();
		if (time != null && time.length > 0)
		{
			setTime = time[0];
		}
		GroupMessageBean notification = new GroupMessageBean();
		notification.setType(20);
		notification.setContent(content);
		// msg_id -1 gives the notice no server id, which sets it apart from received group
		// messages that carry one.
		notification.setMsg_id(-1);
		notification.setConversation_id(groupId);
		notification.setTime(setTime + "");
		GroupMessageDBHelper.getInstance().addMy(notification);

		// Listeners get the group id and the notice text; the broadcast is sent whether or not a
		// conversation exists.
		Intent intent = new Intent("BC_UPDATE_AFTER_EDIT_GROUP");
		intent.putExtra("group_id", groupId);
		intent.putExtra("notification_content", content);
		MianApp.getApp().sendBroadcast(intent);

		ConversationBean conversation = RongYunController.getInstance()
				.getConversationManager().getConversation(groupId);
		// Only a conversation the conversation manager already knows gets its last content and
		// time updated; otherwise nothing further changes.
		if (null != conversation)
		{
			conversation.setLast_content(conversationLastContent);
			conversation.setLast_time(setTime);
			RongYunController.getInstance().getConversationManager()
					.updateConversation(conversation);
		}
	}
}
