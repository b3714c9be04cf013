/*
 * Click handler for an audio message row in the chat list. It marks an unread clip as read and
 * clears the playing flag on every message in the adapter. It then toggles playback of the clip's
 * Uri through the shared MediaPlayerUtil and marks this message as playing only when switchPlay
 * returns true. Finally it refreshes the list and registers a completion listener that clears the
 * flag again.
 */
package com.galrovia.mianmian.activity;

import android.content.ContentValues;
import android.net.Uri;
import android.view.View;

import com.galrovia.mianmian.activity.ActivityChatFromConversationList.ChatAdapter;
import com.galrovia.mianmian.bean.MessageBean;
import com.galrovia.mianmian.database.MessageDBHelper;
import com.galrovia.mianmian.util.MediaPlayerUtil;

class ChatAdapterAudioClickListener implements View.OnClickListener {
    private final MessageBean bean;
    private final View viewAudioNewIndicator;
    final ChatAdapter adapter;
    private final boolean isUnread;
    private final Uri uri;

    ChatAdapterAudioClickListener(ChatAdapter chatAdapter, boolean isUnread, MessageBean messageBean, View view, Uri uri) {
        this.adapter = chatAdapter;
        this.isUnread = isUnread;
        this.bean = messageBean;
        this.viewAudioNewIndicator = view;
        this.uri = uri;
    }

    public void onClick(View v) {
        // For an unread clip, is_msg_read is set to 0 both in memory and in the DB row with this
        // id. The new-audio marker is hidden.
        if (this.isUnread) {
            this.bean.setIs_msg_read(0);
            this.viewAudioNewIndicator.setVisibility(View.GONE);
            ContentValues values = new ContentValues();
            values.put("is_msg_read", 0);
            MessageDBHelper.getInstance().updateMy(values, "_id=?", this.bean.getId());
        }
        // Clearing every message first means at most one row shows as playing after this click.
        for (MessageBean msg : this.adapter.mData) {
            if (msg.isAudioPlaying()) {
                msg.setAudioPlaying(false);
            }
        }
        // When switchPlay returns false, no message is left marked as playing.
        boolean doPlay = MediaPlayerUtil.getInstance().switchPlay(this.uri);
        if (doPlay) {
            this.bean.setAudioPlaying(true);
        }
        this.adapter.notifyDataSetChanged();
        // Registered on each click after playback is switched, so the listener refers to this
        // message.
        MediaPlayerUtil.getInstance().setOnCompleteListener(new MediaPlayerUtil.OnAudioPlayCompleteListener() {
            public void onComplete() {
                ChatAdapterAudioClickListener.this.bean.setAudioPlaying(false);
                ChatAdapterAudioClickListener.this.adapter.notifyDataSetChanged();
            }
        });
    }
}
