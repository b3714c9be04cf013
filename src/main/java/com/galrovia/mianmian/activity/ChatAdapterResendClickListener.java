/*
 * Click handler for a message's resend control. It hands its MessageBean to the chat adapter's
 * resend listener, which is read at click time, and does nothing when no listener is set.
 */
package com.galrovia.mianmian.activity;

import android.view.View;

import com.galrovia.mianmian.activity.ActivityChatFromConversationList.ChatAdapter;
import com.galrovia.mianmian.bean.MessageBean;

class ChatAdapterResendClickListener implements View.OnClickListener {
    private final MessageBean bean;
    final ChatAdapter adapter;

    ChatAdapterResendClickListener(ChatAdapter chatAdapter, MessageBean messageBean) {
        this.adapter = chatAdapter;
        this.bean = messageBean;
    }

    public void onClick(View v) {
        if (this.adapter.mOnReSendClickedListener != null) {
            this.adapter.mOnReSendClickedListener.onReSend(this.bean);
        }
    }
}
