/*
 * Stand-in for the RongYun IM client SDK and its cloud, in-process. connect() resolves the token
 * the server stand-in issued (server.StubServer.userIdForImToken) and calls back later; a message
 * goes to the connected client of each receiver in this JVM and waits while the receiver has none;
 * a second connect of a user puts the first client offline (KICKED_OFFLINE_BY_OTHER_CLIENT);
 * discussions keep their member lists here; a picture is stored with the server stand-in so the
 * receiver gets a remote uri. Every callback is posted to the main Looper. The cloud's state
 * belongs to one run of the server stand-in: a new StubServer starts it empty.
 */
package io.rong.imlib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.rong.message.ImageMessage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.StubServer;

public class RongIMClient {

	// the cloud, guarded by RongIMClient.class
	private static Object sServer;
	private static Map<String, RongIMClient> sClients = new HashMap<>();
	private static Map<String, List<Message>> sWaiting = new HashMap<>();
	private static Map<String, List<String>> sDiscussions = new HashMap<>();
	private static int sLastMessageId;
	private static int sLastDiscussionId;
	private static RongIMClient sLastClient;

	private String mUserId;
	private OnReceiveMessageListener mReceiveListener;
	private ConnectionStatusListener mStatusListener;

	private RongIMClient(String userId) {
		mUserId = userId;
	}

	public static void init(Context context) {
		// the cloud lives in this class: nothing to set up
	}

	public static void registerMessageType(Class<? extends MessageContent> type) throws AnnotationNotFoundException {
		// every content type of io.rong.message is known to this stand-in
	}

	/**
	 * Returns the client at once; onSuccess(userId) follows on the main Looper, onError when the
	 * server stand-in issued no such token.
	 */
	public static RongIMClient connect(String token, final ConnectCallback callback) {
		final RongIMClient client = new RongIMClient(StubServer.userIdForImToken(token));
		synchronized (RongIMClient.class) {
			sLastClient = client;
		}
		post(() -> {
			if (client.mUserId == null) {
				callback.onError(ConnectCallback.ErrorCode.TOKEN_INCORRECT);
				return;
			}
			RongIMClient old;
			synchronized (RongIMClient.class) {
				checkServer();
				old = sClients.put(client.mUserId, client);
			}
			if (old != null && old.mStatusListener != null) {
				old.mStatusListener.onChanged(ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
			}
			callback.onSuccess(client.mUserId);
			client.deliverWaiting();
		});
		return client;
	}

	/**
	 * Each client keeps its own listener: it goes to the client that connect() returned last.
	 */
	public static void setConnectionStatusListener(ConnectionStatusListener listener) {
		synchronized (RongIMClient.class) {
			if (sLastClient != null) {
				sLastClient.mStatusListener = listener;
			}
		}
	}

	public void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
		synchronized (RongIMClient.class) {
			mReceiveListener = listener;
		}
		deliverWaiting();
	}

	/**
	 * Messages sent to this user afterwards wait for the next connect.
	 */
	public void disconnect(boolean isReceivePush) {
		synchronized (RongIMClient.class) {
			sClients.remove(mUserId, this);
		}
	}

	public void sendMessage(ConversationType type, String targetId, MessageContent content, SendMessageCallback callback) {
		final int id;
		synchronized (RongIMClient.class) {
			id = ++sLastMessageId;
		}
		final SendMessageCallback.ErrorCode error = send(type, targetId, content, id);
		if (callback != null) {
			post(() -> {
				if (error == null) {
					callback.onSuccess(id);
				} else {
					callback.onError(id, error);
				}
			});
		}
	}

	public void sendNotification(ConversationType type, String targetId, MessageContent content, SendMessageCallback callback) {
		sendMessage(type, targetId, content, callback);
	}

	/**
	 * The discussion holds this user and userIds.
	 */
	public void createDiscussion(String name, List<String> userIds, final CreateDiscussionCallback callback) {
		final String id;
		synchronized (RongIMClient.class) {
			checkServer();
			id = "discussion" + (++sLastDiscussionId);
			List<String> members = new ArrayList<>();
			members.add(mUserId);
			for (String userId : userIds) {
				if (!members.contains(userId)) {
					members.add(userId);
				}
			}
			sDiscussions.put(id, members);
		}
		post(() -> callback.onSuccess(id));
	}

	/**
	 * Anyone may add to an existing discussion (joining oneself included); members are told
	 * with notification type 1.
	 */
	public void addMemberToDiscussion(String discussionId, List<String> userIds, OperationCallback callback) {
		List<String> members;
		synchronized (RongIMClient.class) {
			checkServer();
			members = sDiscussions.get(discussionId);
			if (members != null) {
				for (String userId : userIds) {
					if (!members.contains(userId)) {
						members.add(userId);
					}
				}
				members = new ArrayList<>(members);
			}
		}
		finish(discussionId, members, 1, String.join(",", userIds), callback);
	}

	/**
	 * Members, the removed one among them, are told with notification type 4.
	 */
	public void removeMemberFromDiscussion(String discussionId, String userId, OperationCallback callback) {
		List<String> members = members(discussionId);
		finish(discussionId, members, 4, userId, callback);
		if (members != null) {
			synchronized (RongIMClient.class) {
				sDiscussions.get(discussionId).remove(userId);
			}
		}
	}

	/**
	 * The others are told with notification type 2.
	 */
	public void quitDiscussion(String discussionId, OperationCallback callback) {
		List<String> members = members(discussionId);
		finish(discussionId, members, 2, mUserId, callback);
		if (members != null) {
			synchronized (RongIMClient.class) {
				sDiscussions.get(discussionId).remove(mUserId);
			}
		}
	}

	/**
	 * The others are told with notification type 3 carrying the name.
	 */
	public void setDiscussionName(String discussionId, String name, OperationCallback callback) {
		finish(discussionId, members(discussionId), 3, name, callback);
	}

	// a copy of the members, or null when this user is not in the discussion
	private List<String> members(String discussionId) {
		synchronized (RongIMClient.class) {
			checkServer();
			List<String> members = sDiscussions.get(discussionId);
			return members != null && members.contains(mUserId) ? new ArrayList<>(members) : null;
		}
	}

	// tells the members of a discussion operation and reports it; no members: not in discussion
	private void finish(String discussionId, List<String> members, int type, String extension, final OperationCallback callback) {
		if (members == null) {
			post(() -> callback.onError(OperationCallback.ErrorCode.NOT_IN_DISCUSSION));
			return;
		}
		route(mUserId, ConversationType.DISCUSSION, discussionId, members, DiscussionNotificationMessage.obtain(type, extension, mUserId));
		post(callback::onSuccess);
	}

	private SendMessageCallback.ErrorCode send(ConversationType type, String targetId, MessageContent content, int id) {
		List<String> receivers = new ArrayList<>();
		if (type == ConversationType.DISCUSSION) {
			receivers = members(targetId);
			if (receivers == null) {
				return SendMessageCallback.ErrorCode.NOT_IN_DISCUSSION;
			}
		} else {
			receivers.add(targetId);
		}
		if (content instanceof ImageMessage image && image.getRemoteUri() == null) {
			try {
				Uri local = image.getLocalUri();
				byte[] data = Files.readAllBytes(Paths.get(local.getPath()));
				image.setRemoteUri(Uri.parse(StubServer.get().storeFile(id + "_" + local.getLastPathSegment(), data)));
			} catch (IOException e) {
				return SendMessageCallback.ErrorCode.UNKNOWN;
			}
		}
		route(mUserId, type, targetId, receivers, content);
		return null;
	}

	// every receiver but the sender gets its own Message; a private one is named by its sender,
	// as RongYun names a conversation by the other side
	private static void route(String senderId, ConversationType type, String targetId, List<String> receivers, MessageContent content) {
		long sentTime = System.currentTimeMillis();
		for (String receiver : receivers) {
			if (!receiver.equals(senderId)) {
				hold(receiver, new Message(senderId, type == ConversationType.PRIVATE ? senderId : targetId, type, sentTime, content));
			}
		}
	}

	private static void hold(String userId, Message message) {
		RongIMClient client;
		synchronized (RongIMClient.class) {
			checkServer();
			sWaiting.computeIfAbsent(userId, k -> new ArrayList<>()).add(message);
			client = sClients.get(userId);
		}
		if (client != null) {
			client.deliverWaiting();
		}
	}

	private void deliverWaiting() {
		List<Message> messages;
		synchronized (RongIMClient.class) {
			if (mReceiveListener == null || sClients.get(mUserId) != this) {
				return;
			}
			messages = sWaiting.remove(mUserId);
		}
		if (messages != null) {
			for (Message message : messages) {
				post(() -> receive(message));
			}
		}
	}

	private void receive(Message message) {
		boolean online;
		synchronized (RongIMClient.class) {
			online = sClients.get(mUserId) == this;
		}
		if (!online) {
			// went offline after the message was handed over: it waits again
			hold(mUserId, message);
			return;
		}
		message.mReceivedTime = System.currentTimeMillis();
		mReceiveListener.onReceived(message, 0);
	}

	private static void checkServer() {
		if (sServer != StubServer.get()) {
			sServer = StubServer.get();
			sClients.clear();
			sWaiting.clear();
			sDiscussions.clear();
		}
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public enum ConversationType {
		PRIVATE, DISCUSSION
	}

	public static class Message {
		private String mSenderUserId;
		private String mTargetId;
		private ConversationType mConversationType;
		private long mSentTime;
		private long mReceivedTime;
		private MessageContent mContent;

		private Message(String senderUserId, String targetId, ConversationType conversationType, long sentTime, MessageContent content) {
			mSenderUserId = senderUserId;
			mTargetId = targetId;
			mConversationType = conversationType;
			mSentTime = sentTime;
			mContent = content;
		}

		public String getSenderUserId() {
			return mSenderUserId;
		}

		public String getTargetId() {
			return mTargetId;
		}

		public ConversationType getConversationType() {
			return mConversationType;
		}

		public long getSentTime() {
			return mSentTime;
		}

		public long getReceivedTime() {
			return mReceivedTime;
		}

		public MessageContent getContent() {
			return mContent;
		}
	}

	public static abstract class MessageContent {
	}

	/**
	 * Types: 1 members added (extension: their ids joined by ","), 2 a member quit (extension: its
	 * id), 3 renamed (extension: the name), 4 member removed (extension: its id); others are the
	 * app's own. The operator is the sender of the Message that carries it.
	 */
	public static class DiscussionNotificationMessage extends MessageContent {
		private int mType;
		private String mExtension;

		public static DiscussionNotificationMessage obtain(int type, String extension, String operatorId) {
			DiscussionNotificationMessage message = new DiscussionNotificationMessage();
			message.mType = type;
			message.mExtension = extension;
			return message;
		}

		public int getType() {
			return mType;
		}

		public String getExtension() {
			return mExtension;
		}
	}

	public interface ConnectCallback {
		enum ErrorCode {
			TOKEN_INCORRECT
		}

		void onSuccess(String userId);

		void onError(ErrorCode errorCode);
	}

	public interface ConnectionStatusListener {
		enum ConnectionStatus {
			DISCONNECTED, CONNECTED, CONNECTING, NETWORK_UNAVAILABLE, KICKED_OFFLINE_BY_OTHER_CLIENT
		}

		void onChanged(ConnectionStatus status);
	}

	public interface OnReceiveMessageListener {
		void onReceived(Message message, int left);
	}

	public interface SendMessageCallback {
		enum ErrorCode {
			TIMEOUT, REJECTED_BY_BLACKLIST, NOT_IN_DISCUSSION, UNKNOWN
		}

		void onSuccess(int messageId);

		void onError(int messageId, ErrorCode errorCode);

		void onProgress(int messageId, int percent);
	}

	public interface OperationCallback {
		enum ErrorCode {
			NOT_IN_DISCUSSION(21406, "not in discussion");

			private int mValue;
			private String mMessage;

			ErrorCode(int value, String message) {
				mValue = value;
				mMessage = message;
			}

			public int getValue() {
				return mValue;
			}

			public String getMessage() {
				return mMessage;
			}
		}

		void onSuccess();

		void onError(ErrorCode errorCode);
	}

	public interface CreateDiscussionCallback {
		// creating a discussion does not fail here
		enum ErrorCode {
		}

		void onSuccess(String discussionId);

		void onError(ErrorCode errorCode);
	}
}
