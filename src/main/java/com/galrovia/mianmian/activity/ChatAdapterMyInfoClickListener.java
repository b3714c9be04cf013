/*
 * Click handler that opens the current user's own profile screen, ActivityUserInfoMy, using the
 * chat adapter's activity as the starting context.
 */
package com.galrovia.mianmian.activity;

import android.view.View;

import com.galrovia.mianmian.activity.ActivityChatFromConversationList.ChatAdapter;
import com.galrovia.mianmian.util.MianUtil;

class ChatAdapterMyInfoClickListener implements View.OnClickListener {
    final ChatAdapter adapter;

    ChatAdapterMyInfoClickListener(ChatAdapter chatAdapter) {
        this.adapter = chatAdapter;
    }

    public void onClick(View v) {
        MianUtil.startActivity(this.adapter.mActivity, ActivityUserInfoMy.class);
    }
}
