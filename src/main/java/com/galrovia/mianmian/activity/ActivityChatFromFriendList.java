/*
 * Sets up a one-to-one chat screen opened from a friend entry, choosing the conversation id and
 * deciding which history is loaded and which incoming messages are shown. initSelf runs first and
 * fixes the anonymous and acquaintance flags and the conversation id. Those fields then steer the
 * adapter, history loading, the JSON extras attached to outgoing messages and the filtering of
 * incoming messages. The conversation bean can start as null. It is filled either from the first
 * matching incoming message or lazily, just before the parent updates the conversation.
 */
package com.galrovia.mianmian.activity;

import android.text.TextUtils;

import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.bean.MessageBean;
import com.galrovia.mianmian.database.ConversationDBHelper;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.view.conversation.MessageManager;

import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 联系人
 * 好友招呼对话框
 */
public class ActivityChatFromFriendList extends ActivityChatFromConversationList {

    /**
     * True for friends without a user id, otherwise taken from the intent flag; it is handed to
     * the adapter only.
     */
    private boolean mIsAquaintance;

    /**
     * Returns false when the screen cannot chat: there is no friend bean in the intent, or no
     * valid conversation id can be derived.
     */
    protected boolean initSelf() {

        mFriendBean = MianUtil.getFriendBeanFromIntentBundle(getIntent());
        if (mFriendBean == null) {
            return false;
        }
        setPageTitle(mFriendBean.getName());

        mTargetUserId = mFriendBean.getUserId();
        // A friend with no user id gets an id built from both phone numbers, and is always treated
        // as anonymous and acquainted.
        if (TextUtils.isEmpty(mTargetUserId)) {//未注册
            mTargetUserTelephone = mFriendBean.getPhoneNumber();
            mConversationId = "phone_" + mTargetUserTelephone + "_" + Session.getUserPhone();
            mIsAquaintance = true;
            mIsAnonymous = true;
        } else {
            mIsAnonymous = MianUtil.getBooleanFromIntentBundle(getIntent(), "is_anonymous");
            mIsAquaintance = MianUtil.getBooleanFromIntentBundle(getIntent(), "IS_AQUAINTANCE");
            // An anonymous chat gets a fresh random id each time, so there is no older history to
            // pull.
            if (mIsAnonymous) {
                mListView.setPullRefreshEnable(false);
                mConversationId = buildConversationId();
            } else {
                ConversationDBHelper db = ConversationDBHelper.getInstance();
                // Type "0" matches the non-anonymous type that
                // updateConversationAfterReceivedMessage stores, so an existing named conversation
                // with this user is reused.
                List<ConversationBean> list = db.findMy("target_user_id=? AND type=?", new String[]{mTargetUserId, "0"});
                if (list != null && list.size() > 0) {
                    mConversationBean = list.get(0);
                    mConversationId = mConversationBean.getConversation_id();
                }

                if (TextUtils.isEmpty(mConversationId)) {
                    mConversationId = buildRealConversationId(mTargetUserId);
                    if (mConversationId == null) {
                        return false;
                    }
                }
            }
            mTargetUserTelephone = mFriendBean.getPhoneNumber();
        }
        return true;
    }

    /**
     * Hashes own phone, current time and a random UUID, so repeated calls never give the same id
     * on purpose.
     */
    protected String buildConversationId() {
        StringBuilder chat = new StringBuilder(Session.getUserPhone() + System.currentTimeMillis() + "-"
                + UUID.randomUUID());
        return MianUtil.md5Hex(chat.toString());
    }

    /**
     * The smaller numeric id always comes first, so both users derive the same hash. For example,
     * ids 42 and 7 both hash "742". Returns null when either id comes back as -1 or both ids are
     * equal.
     */
    protected String buildRealConversationId(String targetId) {
        int userId = MianUtil.getInt(Session.getUserId(), -1);
        int targetUserId = MianUtil.getInt(targetId, -1);
        if (userId == -1 || targetUserId == -1 || userId == targetUserId) {
            return null;
        }
        StringBuilder chat;
        if (userId < targetUserId) {
            chat = new StringBuilder(userId + "" + targetUserId);
        } else {
            chat = new StringBuilder(targetUserId + "" + userId);
        }
        return MianUtil.md5Hex(chat.toString());
    }

    protected void initAdapter() {
        mAdapter = new ChatAdapter(this, mIsAnonymous, mIsAquaintance, mFriendBean);
        String avatar = mFriendBean.getPhotoUri();
        ((ChatAdapter) mAdapter).setTheOtherUserAvatar(avatar);
        ((ChatAdapter) mAdapter).setOnReSendClickedListener(new OnReSendClickedListener() {

            @Override
            public void onReSend(MessageBean bean) {
                reSendMessage(bean);
            }
        });
    }

    protected void getData() {
        // Anonymous chats with a random id skip loading, but phone_ chats still read local history
        // through the parent.
        if (mIsAnonymous && !mConversationId.startsWith("phone_")) {//匿名的时候，只有未注册用户才拉取本地历史记录

        } else {
            super.getData();
        }
    }

    protected void getMoreData() {
        if (mIsAnonymous) {//匿名的时候，不拉取历史，只保留本地的

        } else {
            super.getMoreData();
        }
    }

    public void doCancel() {
        super.doCancel();
    }

    public void doChatAudio() {
        super.doChatAudio();
    }

    public void doChatFace() {
        super.doChatFace();
    }

    public void doChatMore() {
        super.doChatMore();
    }

    @Override
    protected void onReceivedRCMessage(RongIMClient.Message message, MessageBean msgBean) {
        // Only messages from the robot or the current target are considered.
        if (message == null || message.getContent() == null) {
            return;
        }
        String senderId = message.getSenderUserId();
        if (senderId.equals("robot") || senderId.equals(mTargetUserId)) {
            boolean anonymous = MessageManager.isAnonymous(message);
            // In anonymous mode, messages are dropped until a conversation bean exists. In named
            // mode, anonymous messages are dropped. The first named message supplies the bean and
            // conversation id, and the extras are rebuilt so that later sends carry that id.
            if (mIsAnonymous) {
                if (mConversationBean == null) {
                    return;
                }
            } else {
                if (anonymous) {
                    return;
                } else if (mConversationBean == null) {
                    mConversationBean = mConversationManager.getConversation(message);
                    mConversationId = mConversationBean.getConversation_id();
                    mExtras = buildExtras();
                }
            }

            String messageConversationId = MessageManager.getConversationId(message);
            // Messages whose conversation id differs from this screen's are ignored. For example,
            // an anonymous thread with the same user is not shown here.
            if (messageConversationId.equals(mConversationId)) {
                // Set before the update so that a bean created in
                // updateConversationAfterReceivedMessage copies the latest shield state.
                mIsShieldByOpposite = msgBean.is_shield_by_opposite();
                updateConversationAfterReceivedMessage(msgBean,false);
                mAdapter.addData(msgBean);
            }
        }
    }

    /**
     * Builds the JSON string of metadata sent with messages. is_shield is false until a bean
     * exists, and the avatar is blank when the chat is anonymous.
     */
    protected String buildExtras() {
        Map<String, Object> extra;
        extra = new HashMap<String, Object>();
        if (mConversationBean == null) {
            extra.put("is_shield", false);
        } else {
            extra.put("is_shield", mConversationBean.getIs_shield() == 1);
        }
        extra.put("is_anonymous", mIsAnonymous ? 1 : 0);
        extra.put("conversation_id", mConversationId);
        extra.put("mianmianTelephone", Session.getUserPhone());
        extra.put("mianmianNickname", Session.getUserMianmianId());
        extra.put("user_avatar", mIsAnonymous ? "" : Session.getUserAvatarUrl());

        final JSONObject obj = new JSONObject(extra);
        return obj.toString();
    }

    /**
     * Same keys as buildExtras plus "text", the face name at pos with ".gif" appended; pos must be
     * a valid index into mFaceNames.
     */
    protected String buildFaceMessageExtra(int pos) {
        Map<String, Object> extra;
        extra = new HashMap<String, Object>();
        if (mConversationBean == null) {
            extra.put("is_shield", false);
        } else {
            extra.put("is_shield", mConversationBean.getIs_shield() == 1);
        }
        extra.put("is_anonymous", mIsAnonymous ? 1 : 0);
        extra.put("conversation_id", mConversationId);
        extra.put("text", mFaceNames[pos] + ".gif");
        extra.put("mianmianTelephone", Session.getUserPhone());
        extra.put("mianmianNickname", Session.getUserMianmianId());
        extra.put("user_avatar", mIsAnonymous ? "" : Session.getUserAvatarUrl());

        final JSONObject obj = new JSONObject(extra);
        return obj.toString();
    }

    public void doReport() {
        super.doReport();
    }

    public void doShield() {
        super.doShield();
    }

    public void doMore() {
        super.doMore();
    }

    public void doTakePhoto() {
        super.doTakePhoto();
    }

    public void doSelectPicture() {
        super.doSelectPicture();
    }

    /**
     * Creates the bean at most once, using a double-checked lock, before the parent updates it.
     * The type is 1 for anonymous and 0 otherwise, matching the lookup in initSelf.
     */
    protected void updateConversationAfterReceivedMessage(MessageBean msg,boolean isReSend) {
        if (mConversationBean == null) {
            synchronized (this) {
                if (mConversationBean == null) {
                    mConversationBean = new ConversationBean();
                    mConversationBean.setIs_shield_by_opposite(mIsShieldByOpposite ? 1 : 0);
                    mConversationBean.setConversation_title(mFriendBean.getName());
                    mConversationBean.setTarget_user_id(mTargetUserId);
                    mConversationBean.setConversation_id(mConversationId);
                    mConversationBean.setIs_my_launched(1);
                    mConversationBean.setType(mIsAnonymous ? 1 : 0);
                    mConversationBean.setConversation_avatar_url(mFriendBean.getPhotoUri());
                }
            }
        }
        super.updateConversationAfterReceivedMessage(msg,isReSend);
    }
}
