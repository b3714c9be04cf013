/*
 * Click handler that opens the full-size picture viewer for one image path, started from the chat
 * adapter's activity.
 */
package com.galrovia.mianmian.activity;

import android.view.View;

import com.galrovia.mianmian.activity.ActivityChatFromConversationList.ChatAdapter;
import com.galrovia.mianmian.util.MianUtil;

class ChatAdapterBigPicClickListener implements View.OnClickListener {
    private final String path;
    final ChatAdapter adapter;

    ChatAdapterBigPicClickListener(ChatAdapter chatAdapter, String path) {
        this.adapter = chatAdapter;
        // Stored as given and passed on unchanged to the viewer.
        this.path = path;
    }

    public void onClick(View v) {
        MianUtil.startActivityCheckBigPic(this.adapter.mActivity, this.path);
    }
}
