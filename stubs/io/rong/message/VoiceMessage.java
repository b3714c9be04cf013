/*
 * Stand-in for the RongYun IM SDK's voice message content (io.rong.message.VoiceMessage): the
 * clip's uri, its length in seconds and an extra. Sender and receiver share one JVM here, so the
 * receiver plays the clip from the same uri.
 */
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.RongIMClient;

public class VoiceMessage extends RongIMClient.MessageContent {
	private Uri mUri;
	private int mDuration;
	private String mExtra;

	public static VoiceMessage obtain(Uri uri, int duration) {
		VoiceMessage message = new VoiceMessage();
		message.mUri = uri;
		message.mDuration = duration;
		return message;
	}

	public Uri getUri() {
		return mUri;
	}

	public int getDuration() {
		return mDuration;
	}

	public String getExtra() {
		return mExtra;
	}

	public void setExtra(String extra) {
		mExtra = extra;
	}
}
