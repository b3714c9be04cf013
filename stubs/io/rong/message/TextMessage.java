/*
 * Stand-in for the RongYun IM SDK's text message content (io.rong.message.TextMessage): the text
 * and its extra, handed as is to the receiver by the IM stand-in (io.rong.imlib.RongIMClient).
 */
package io.rong.message;

import io.rong.imlib.RongIMClient;

public class TextMessage extends RongIMClient.MessageContent {
	private String mContent;
	private String mExtra;

	public TextMessage(String content) {
		mContent = content;
	}

	public static TextMessage obtain(String content) {
		return new TextMessage(content);
	}

	public String getContent() {
		return mContent;
	}

	public String getExtra() {
		return mExtra;
	}

	public void setExtra(String extra) {
		mExtra = extra;
	}
}
