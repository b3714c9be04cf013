/*
 * Gives empty bodies for the message-received callback, so subclasses override only what they use.
 */
package com.galrovia.mianmian.impl;

import com.galrovia.mianmian.bean.MessageBean;

import io.rong.imlib.RongIMClient;

public class OnReceiveMessageListenerAdapter implements RongIMClient.OnReceiveMessageListener {

	@Override
	public void onReceived(RongIMClient.Message message, int left) {
		
	}
	
	/**
	 * An extra overload that also takes a MessageBean. It is not part of the listener interface.
	 */
	public void onReceived(RongIMClient.Message message, int left, MessageBean messageBean) {
		
	}

}
