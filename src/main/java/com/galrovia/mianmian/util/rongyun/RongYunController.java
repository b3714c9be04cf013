/*
 * Connects this app to the RongIM client for the logged-in user and routes incoming messages into
 * the local conversation and message stores, registered listeners, alerts and broadcasts. A lazily
 * created singleton holds the client, the two managers and the listener list. getRongImClient
 * starts init under a lock, guarded by the mIsInitingRongImClient flag, which the connect
 * callbacks or init's other exits clear. A successful connect installs a receive listener that
 * feeds addMessage. addMessage branches on content type: discussion notifications change group
 * state, command notifications toggle shielding, and other content is stored, passed to listeners
 * and signalled by sound, vibration or a notification.
 */
package com.galrovia.mianmian.util.rongyun;

import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.bean.GroupBean;
import com.galrovia.mianmian.bean.GroupMessageBean;
import com.galrovia.mianmian.bean.MessageBean;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.config.Setting;
import com.galrovia.mianmian.database.GroupDBHelper;
import com.galrovia.mianmian.database.GroupMessageDBHelper;
import com.galrovia.mianmian.impl.OnReceiveMessageListenerAdapter;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.util.Logger;
import com.galrovia.mianmian.util.MediaPlayerUtil;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.NotificationUtil;
import com.galrovia.mianmian.view.conversation.ConversationManager;
import com.galrovia.mianmian.view.conversation.MessageManager;

import io.rong.imlib.AnnotationNotFoundException;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectCallback;
import io.rong.imlib.RongIMClient.ConnectCallback.ErrorCode;
import io.rong.imlib.RongIMClient.ConnectionStatusListener;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.RongIMClient.DiscussionNotificationMessage;
import io.rong.imlib.RongIMClient.Message;
import io.rong.imlib.RongIMClient.MessageContent;
import io.rong.imlib.RongIMClient.OnReceiveMessageListener;
import io.rong.message.CommandNotificationMessage;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class RongYunController {

    /**
     * Assigned from the value connect returns and nulled by onError, so a null here makes the next
     * getRongImClient call start a fresh connect.
     */
    private RongIMClient mRongImClient;
    private static RongYunController mInstance;
    /**
     * Listeners are called in registration order for every message that passes addMessage's
     * checks; equals decides duplicates on add and remove.
     */
    private List<OnReceiveMessageListenerAdapter> mReceiverMessageListenerList = new ArrayList<OnReceiveMessageListenerAdapter>();

    private ConversationManager mConversationManager;
    private MessageManager mMessageManager;
    /**
     * A zero-length array used only as the monitor for the init sections of getRongImClient.
     */
    private byte[] lock = new byte[0];

    /**
     * True from just before init until a connect callback, a caught exception or an early exit in
     * init clears it; volatile because getRongImClient and isInitingRongImClient read it outside
     * the lock.
     */
    private volatile boolean mIsInitingRongImClient;

    /**
     * Wall-clock milliseconds of the last sound and vibration; both start at 0, so the first
     * effect of each always passes the throttle in playSoundAndVibrate.
     */
    private long mLastSoundEffectTime;
    private long mLastVibrateEffectTime;

    private RongYunController() {
        mMessageManager = new MessageManager();
        mConversationManager = new ConversationManager();
    }

    /**
     * The second null check inside the class lock stops two threads that both saw null from each
     * building an instance.
     */
    public static RongYunController getInstance() {
        if (mInstance == null) {
            synchronized (RongYunController.class) {
                if (mInstance == null) {
                    mInstance = new RongYunController();
                }
            }
        }
        return mInstance;
    }

    public ConversationManager getConversationManager() {
        return mConversationManager;
    }

    public MessageManager getMessageManager() {
        return mMessageManager;
    }

    /**
     * Precondition: user is non-null. Callers set mIsInitingRongImClient to true first, and each
     * path through init that starts no connect clears it here; after a connect starts, the
     * callbacks clear it instead.
     */
    public void init(UserBean user) {
        mConversationManager.initConversationList();
        // The SDK is set up only when the current process name equals the package name; in any
        // other process of the app the flag is cleared and no client is made.
        if (MianUtil.getCurProcessName().equals(MianApp.getApp().getPackageName())) {

            // 初始化融云SDK
            RongIMClient.init(MianApp.getApp());
            String token = user.getRongyun_user_token();
            if (!TextUtils.isEmpty(token)) {
                try {
                    // connect returns the client at once while the result arrives later through
                    // the callback, so status listener and message types below are registered
                    // before success or failure is known.
                    mRongImClient = RongIMClient.connect(token, new ConnectCallback() {
                        //连接成功回调

                        @Override
                        public void onSuccess(String userid) {
                            Logger.e("", "onSuccess" + userid);
                            mIsInitingRongImClient = false;
                            //设置消息监听
                            mRongImClient.setOnReceiveMessageListener(new OnReceiveMessageListener() {
                                //消息到达的监听
                                @Override
                                public void onReceived(Message message, int nLeft) {
                                    addMessage(message, nLeft);
                                }
                            });
                        }

                        @Override
                        public void onError(ErrorCode e) {
                            Logger.e("", "ErrorCode:" + e);
                            // Dropping the client here makes isInitingRongImClient report true and
                            // lets a later getRongImClient call retry.
                            mRongImClient = null;
                            mIsInitingRongImClient = false;
                        }
                    });

                    RongIMClient.setConnectionStatusListener(mConnectionStatusListener);

                    // 注册文本类型、语音类型、图片类型消息
                    RongIMClient.registerMessageType(TextMessage.class);
                    RongIMClient.registerMessageType(VoiceMessage.class);
                    RongIMClient.registerMessageType(ImageMessage.class);
                    // CommandNotificationMessage is registered too; addMessage handles it in its
                    // own branch for shield commands.
                    RongIMClient.registerMessageType(CommandNotificationMessage.class);
                } catch (AnnotationNotFoundException e) {
                    e.printStackTrace();
                    mIsInitingRongImClient = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    mIsInitingRongImClient = false;
                }

            } else {
                // Without a connect no callback clears the flag, so it is cleared here.
                mIsInitingRongImClient = false;
            }
        } else {
            mIsInitingRongImClient = false;
        }
    }

    /**
     * Every status is logged, but only a kick by another device has an effect: a broadcast other
     * parts of the app can react to.
     */
    private ConnectionStatusListener mConnectionStatusListener = new ConnectionStatusListener() {

        @Override
        public void onChanged(ConnectionStatus connectionStatus) {
            switch (connectionStatus) {
                case DISCONNECTED:
                    Logger.i("RongIMClient", "DISCONNECTED");
                    break;

                case CONNECTED://连接成功。
                    Logger.i("RongIMClient", "CONNECTED");
                    break;
                case CONNECTING://连接中。
                    Logger.i("RongIMClient", "CONNECTING");
                    break;
                case NETWORK_UNAVAILABLE://网络不可用。
                    Logger.i("RongIMClient", "network_unavailable");
                    break;
                case KICKED_OFFLINE_BY_OTHER_CLIENT://用户账户在其他设备登录，本机会被踢掉线
                    Logger.e("RongIMClient", "KICKED_OFFLINE_BY_OTHER_CLIENT");
                    MianApp.getApp().sendBroadcast(new Intent("BC_KICKED_OFFLINE_BY_OTHER_CLIENT"));
                    break;

            }
        }
    };

    public ConversationBean getConversation(Message msg) {
        return mConversationManager.getConversation(msg);
    }


    public void addReceiveMessageListener(OnReceiveMessageListenerAdapter listener) {
        if (!mReceiverMessageListenerList.contains(listener)) {
            mReceiverMessageListenerList.add(listener);
        }
    }

    /**
     * A null listener or one not in the list is ignored.
     */
    public void removeReceiveMessageListener(OnReceiveMessageListenerAdapter listener) {
        if (listener != null) {
            if (mReceiverMessageListenerList.contains(listener)) {
                mReceiverMessageListenerList.remove(listener);
            }
        }
    }


    /**
     * Drops null messages, messages sent by the current user and messages without content before
     * branching on content type; nLeft is passed through untouched to listeners.
     */
    public void addMessage(Message message, int nLeft) {
        if (message != null) {

            if (message.getSenderUserId().equals(Session.getUserId())) {
                return;
            }

            MessageContent mc = message.getContent();
            if (mc == null) {
                return;
            }

            if (mc instanceof DiscussionNotificationMessage) {

                DiscussionNotificationMessage dnmsg = (DiscussionNotificationMessage) mc;
                int type = dnmsg.getType();

                // Type 1 and any type other than 3, 4, 6 and 7 leave all state unchanged.
                if (type != 1) {
                    String extension = dnmsg.getExtension();
                    String discussionId = message.getTargetId();

                    switch (type) {
                        case 3:// 群名称被修改为：（）
                            renameGroup(message.getTargetId(), dnmsg.getExtension());
                            break;

                        case 4: // 你被踢出群了

                            // The extension is split on commas and matched against the current
                            // user id; with extension "12,34" and user "34" the kick note is
                            // written, but only if the group conversation is stored.
                            String[] ids = extension.split(",");
                            if (ids != null) {
                                List<String> idList = Arrays.asList(ids);
                                String myId = Session.getUserId();
                                if (idList.contains(myId)) {

                                    if (mConversationManager.getConversation(discussionId) != null) {
                                        MessageManager.addNotificationToGroupMsgDb(discussionId, "你被踢出本群", "[你被踢出本群]",true,message.getReceivedTime());
                                    }
                                }
                            }
                            break;

                        case 6: // 会话不存在时新建群会话，否则写入入群提示
                            // Type 6 builds a type-3 group conversation from the GroupBean parsed
                            // from the extension, with one unread item; when the group creator is
                            // the current user it is marked as launched by me.
                            ConversationBean conversation = mConversationManager.getConversation(discussionId);
                            if (conversation == null) {
                                GroupBean group = new GroupBean(extension);
                                conversation = new ConversationBean();
                                conversation.setConversation_id(discussionId);
                                conversation.setConversation_avatar_url(group.getGroup_head_image());
                                conversation.setConversation_title(group.getGroup_name());
                                conversation.setType(3);
                                conversation.setTarget_user_id(discussionId);
                                conversation.setLast_content("[你已加入本群，点击开始聊天]");
                                conversation.setLast_time(message.getSentTime());
                                conversation.setUnread_cont(1);

                                String myId = Session.getUserId();
                                String creatorId = group.getGroup_creator_id();
                                if (MianUtil.isAllNotEmpty(myId, creatorId)) {
                                    if (myId.equals(creatorId)) {
                                        conversation.setIs_my_launched(1);
                                    }
                                }

                                mConversationManager.updateConversation(conversation);

                            }else{
                                // For a group already in the list only an entry-notice row is
                                // written; the conversation itself is left as is.
                                MessageManager.addNotificationToGroupMsgDb(discussionId, "你已加入本群", "[你已加入本群，点击开始聊天]",false,message.getReceivedTime());
                            }
                            break;

                        // Unlike type 6, the creator check here sets is_new, and a type-20 notice
                        // row with msg_id -1 is written straight to the group message table; an
                        // existing conversation gets nothing.
                        case 7: // 你已加入本群
                            conversation = mConversationManager.getConversation(discussionId);
                            if(conversation == null){
                                GroupBean group = new GroupBean(extension);

                                conversation = new ConversationBean();
                                conversation.setConversation_id(discussionId);
                                conversation.setConversation_avatar_url(group.getGroup_head_image());
                                conversation.setConversation_title(group.getGroup_name());
                                conversation.setType(3);
                                conversation.setTarget_user_id(discussionId);
                                conversation.setLast_content("[你已加入本群，点击开始聊天]");
                                conversation.setLast_time(message.getSentTime());
                                conversation.setUnread_cont(1);
                                String myId = Session.getUserId();
                                String creatorId = group.getGroup_creator_id();

                                if (MianUtil.isAllNotEmpty(myId, creatorId)) {
                                    if (myId.equals(creatorId)) {
                                        conversation.setIs_new(1);
                                    }
                                }

                                mConversationManager.updateConversation(conversation);

                                GroupMessageBean msg = new GroupMessageBean();
                                msg.setType(20);
                                msg.setContent("你已加入本群");
                                msg.setMsg_id(-1);
                                msg.setConversation_id(discussionId);
                                // The table stores the time as a string, so the received-time
                                // millis are concatenated into one.
                                msg.setTime(message.getReceivedTime() + "");
                                GroupMessageDBHelper.getInstance().addMy(msg);

                            }
                            break;

                        default:
                            break;
                    }
                }
            } else if (mc instanceof CommandNotificationMessage) {
                CommandNotificationMessage command = (CommandNotificationMessage) mc;
                String name = command.getName();
                String data = command.getData();

                // Only a command named set_conversation_shield whose data also holds that key
                // changes anything; the named conversation's shield by the other side is set to
                // the boolean in the data.
                if (MianUtil.isAllNotEmpty(name, data)) {
                    JSONObject obj = MianUtil.getJsonObject(data);
                    if (name.equals("set_conversation_shield")) {
                        if (obj.has("set_conversation_shield")) {
                            String conversation_id = obj.optString("conversation_id");
                            boolean is_shield = obj.optBoolean("set_conversation_shield");
                            mConversationManager.setConversationShieledByOpposite(conversation_id, is_shield);
                        }
                    }
                }
            } else {

                // Text, voice, image and other content land here; only private and discussion
                // conversation types get a conversation, so other types fall through with nothing
                // done.
                ConversationBean conversation = null;
                MessageBean bean = null;
                boolean isMuted = false;

                if (message.getConversationType() == RongIMClient.ConversationType.PRIVATE) {
                    // Messages from blacklisted senders are dropped before anything is stored.
                    if (mConversationManager.isInBlacklistByUserId(message.getSenderUserId())) {
                        return;
                    }

                    conversation = mConversationManager.getConversation(message);

                    // A missing or unshielded conversation is refreshed from the message and the
                    // message stored; a conversation shielded before or after that refresh stops
                    // processing, so listeners and alerts never see it.
                    if (conversation == null || conversation.getIs_shield() == 0) {
                        conversation = mConversationManager.updateConversation(message);
                        if(conversation == null){
                            return;
                        }
                        bean = mMessageManager.addMessage(message);
                    }

                    if (conversation.getIs_shield() == 1) {
                        return;
                    }

                } else if (message.getConversationType() == RongIMClient.ConversationType.DISCUSSION) {
                    // Group messages are always stored once the group conversation exists; a
                    // per-group mute only silences alerts further down.
                    conversation = mConversationManager.updateGroupConversation(message);
                    if (conversation == null) {
                        return;
                    }

                    isMuted = Setting.isGroupShielded(message.getTargetId());
                    bean = mMessageManager.addGroupMessage(message);

                }

                if (conversation != null) {

                    // Each listener gets the stored bean with the raw message, so views can show
                    // it without reloading from the database.
                    for (OnReceiveMessageListenerAdapter listener : mReceiverMessageListenerList) {
                        if (listener != null) {
                            listener.onReceived(message, nLeft, bean);
                        }
                    }

                    if (isMuted) {
                        // 群消息免打扰: the message is stored and shown, without sound, vibration or notification
                    } else if (MianUtil.isRunningForeground()) {
                        playSoundAndVibrate(message);
                    } else {
                        if (Setting.isNewMsgPushEnabled()) {
                            NotificationUtil.getInstance().createNotificationNewMsg(conversation);
                            playSoundAndVibrate(message);
                        }
                    }

                    // Sent for every processed private or group message, muted ones included, so
                    // unread badges refresh.
                    MianApp.getApp().sendBroadcast(new Intent("BC_REFRESH_UNREAD_MSG_COUNT"));
                }
            }

        }
    }

    /** Renames the stored group and, when it is stored, its conversation. */
    public void renameGroup(String rongyunGroupId, String name) {
        ContentValues values = new ContentValues();
        values.put("group_name", name);
        // The where clause matches the RongIM group id column, and the conversation is renamed
        // only when updateMy reports success.
        boolean updated = GroupDBHelper.getInstance().updateMy(values, "group_rongyun_group_id=?", rongyunGroupId);

        if (updated) {
            getConversationManager().updateConversationName(rongyunGroupId, name);
        }
    }

    /**
     * Messages sent more than 60 seconds before now, by this device's clock, make no effect. Sound
     * plays at most once per 1200 ms and a 100 ms vibration at most once per 500 ms; arrivals at
     * 0, 600 and 1300 ms give sound at 0 and 1300 and vibration at all three.
     */
    private void playSoundAndVibrate(Message message) {
        long curTime = System.currentTimeMillis();
        long sentTime = message.getSentTime();

        if((curTime - sentTime) <= 60000){
            if (Setting.isSoundEnabled()) {
                if (curTime - mLastSoundEffectTime > 1200) {
                    MediaPlayerUtil.getInstance().play(R.raw.refresh);
                    mLastSoundEffectTime = curTime;
                }
            }

            if (Setting.isVibrateEnabled()) {
                if (curTime - mLastVibrateEffectTime > 500) {
                    MianUtil.vibrate(100L);
                    mLastVibrateEffectTime = curTime;
                }
            }
        }

    }

    /**
     * Reports not ready both while a connect is pending and when no client exists; because it
     * calls getRongImClient, it can itself start a connect for a logged-in user.
     */
    public boolean isInitingRongImClient(){
        if(getRongImClient() == null || mIsInitingRongImClient){
            return true;
        }
        return false;
    }

    /**
     * With no client, starts init for the logged-in user unless one is already under way; with a
     * client, a first argument of true runs init again for the current user. Returns the field as
     * it stands, which may still be null or the client from a connect not yet confirmed.
     */
    public RongIMClient getRongImClient(boolean ... reconnect) {
        if (mRongImClient == null) {
            // The unlocked flag check skips the lock in the common case; the recheck inside it
            // keeps a second waiting thread from calling init again.
            if (Session.isLogined() && !mIsInitingRongImClient) {
                synchronized (lock) {
                    // Another thread may have started the connect while this one waited.
                    if (!mIsInitingRongImClient) {
                        mIsInitingRongImClient = true;
                        UserBean user = Session.getLoginUser();
                        init(user);
                    }
                }
            }
        }else{
            if(reconnect.length > 0 && reconnect[0]){
                synchronized (lock){
                    mIsInitingRongImClient = true;
                    if(Session.isLogined()){
                        UserBean user = Session.getLoginUser();
                        init(user);
                    }
                }

            }
        }
        return mRongImClient;
    }

    /**
     * The field keeps the disconnected client, so getRongImClient will not reconnect on its own
     * afterwards unless asked with reconnect true.
     */
    public void doLogout() {
        if (mRongImClient != null) {
            mRongImClient.disconnect(false);
        }
    }
}
