/*
 * Holds one chat message's sender, conversation, content, time, type and several status flags as
 * plain fields with getters and setters; it parses nothing and has no side effects. Most fields
 * are protected, so subclasses such as GroupMessageBean can use them directly. The SMS, shield and
 * send-success flags are private and reachable only through accessors.
 */
package com.galrovia.mianmian.bean;

public class MessageBean {

	/**
	 * These are the codes for type. They are not contiguous (there is no 1, and a gap runs up to
	 * 20), so compare against these constants rather than by range.
	 */
	public final static int TYPE_TEXT = 0;
	public final static int TYPE_FACE = 2;
	public final static int TYPE_PICTURE = 3;
	public final static int TYPE_AUDIO = 4;
	public final static int TYPE_NOTIFICATION = 20;

	protected String sender_user_id;

	protected String conversation_id;

	protected boolean is_sending;

	protected String id;

	protected String content;

	protected String time;

	protected int type;

	protected int is_msg_read;

	protected boolean isAudioPlaying;

	private int is_send_by_sms;

	private boolean is_shield_by_opposite;

	/**
	 * This starts at 1 while the other int flags start at 0, so a new message reports 1 from
	 * getIs_send_success until setIs_send_success changes it.
	 */
	private int is_send_success = 1;

	public int getIs_send_success() {
		return is_send_success;
	}

	public void setIs_send_success(int is_send_success) {
		this.is_send_success = is_send_success;
	}

	public boolean is_shield_by_opposite() {
		return is_shield_by_opposite;
	}

	public void set_shield_by_opposite(boolean is_shield_by_opposite) {
		this.is_shield_by_opposite = is_shield_by_opposite;
	}

	public boolean isAudioPlaying() {
		return isAudioPlaying;
	}

	public void setAudioPlaying(boolean isAudioPlaying) {
		this.isAudioPlaying = isAudioPlaying;
	}

	public int getIs_msg_read() {
		return is_msg_read;
	}

	public void setIs_msg_read(int is_msg_read) {
		this.is_msg_read = is_msg_read;
	}

	public int getIs_send_by_sms() {
		return is_send_by_sms;
	}

	public void setIs_send_by_sms(int is_send_by_sms) {
		this.is_send_by_sms = is_send_by_sms;
	}

	public String getSender_user_id() {
		return sender_user_id;
	}

	public void setSender_user_id(String sender_user_id) {
		this.sender_user_id = sender_user_id;
	}

	public String getConversation_id() {
		return conversation_id;
	}

	public void setConversation_id(String conversation_id) {
		this.conversation_id = conversation_id;
	}

	public boolean isIs_sending() {
		return is_sending;
	}

	public void setIs_sending(boolean is_sending) {
		this.is_sending = is_sending;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
