/*
 * Adds an int message id, a chat name and a chat head image to MessageBean; all three are plain
 * fields set and read through accessors.
 */
package com.galrovia.mianmian.bean;

public class GroupMessageBean extends MessageBean {

	private int msg_id;

	private String chat_name;

	private String chat_head_image;

	public int getMsg_id() {
		return msg_id;
	}

	public void setMsg_id(int msg_id) {
		this.msg_id = msg_id;
	}

	public String getChat_name() {
		return chat_name;
	}

	public void setChat_name(String chat_name) {
		this.chat_name = chat_name;
	}

	public String getChat_head_image() {
		return chat_head_image;
	}

	public void setChat_head_image(String chat_head_image) {
		this.chat_head_image = chat_head_image;
	}

}
