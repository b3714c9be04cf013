/*
 * Stand-in for the RongYun IM SDK's command message content
 * (io.rong.message.CommandNotificationMessage): a command name and its data, not shown to users.
 */
package io.rong.message;

import io.rong.imlib.RongIMClient;

public class CommandNotificationMessage extends RongIMClient.MessageContent {
	private String mName;
	private String mData;

	public static CommandNotificationMessage obtain(String name, String data) {
		CommandNotificationMessage message = new CommandNotificationMessage();
		message.mName = name;
		message.mData = data;
		return message;
	}

	public String getName() {
		return mName;
	}

	public String getData() {
		return mData;
	}
}
