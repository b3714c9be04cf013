/*
 * Click handler that opens the other chat member's profile from a chat row. It passes the
 * adapter's FriendBean when one is set, and otherwise builds a FriendBean from the conversation.
 */
package com.galrovia.mianmian.activity;

import android.view.View;

import com.galrovia.mianmian.activity.ActivityChatFromConversationList.ChatAdapter;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.util.MianUtil;

class ChatAdapterTaProfileClickListener implements View.OnClickListener {
    final ChatAdapter adapter;

    ChatAdapterTaProfileClickListener(ChatAdapter chatAdapter) {
        this.adapter = chatAdapter;
    }

    public void onClick(View v) {
        if (this.adapter.mFriendBean != null) {
            MianUtil.startActivityToCheckTaProfileFromChat(this.adapter.mActivity, this.adapter.mFriendBean);
            return;
        }
        // The fallback is built from the conversation's target id, title and avatar URL plus the
        // adapter's phone number, so the profile screen still gets a name, photo and id.
        FriendBean friend = new FriendBean();
        String targetID = this.adapter.mConversationBean.getTarget_user_id();
        String targetName = this.adapter.mConversationBean.getConversation_title();
        String targetAvatarUrl = this.adapter.mConversationBean.getConversation_avatar_url();
        friend.setName(targetName);
        friend.setPhotoUri(targetAvatarUrl);
        friend.setUserId(targetID);
        friend.setPhoneNumber(this.adapter.mTargetTelephone);
        MianUtil.startActivityToCheckTaProfileFromChat(this.adapter.mActivity, friend);
    }
}
