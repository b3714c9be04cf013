/*
 * Parses the reply to saving a message into a boolean state read with MianUtil.getBoolean, a
 * message, and the server's group_rongyun_message_id, which getMsgId returns. Unlike
 * NormalResultBean, it keeps state as a boolean and does not extend that class.
 */
package com.galrovia.mianmian.bean;

import com.galrovia.mianmian.util.MianUtil;

import java.util.Map;

public class SaveMessageResultBean {

	private String group_rongyun_message_id;

	protected boolean state;

	protected String msg;

	public SaveMessageResultBean() {
	}

	public SaveMessageResultBean(String jsonStr) {
		Map<String, String> data = MianUtil.getMapFromJsonStr(jsonStr);
		state = MianUtil.getBoolean(data.get("state"));
		msg = MianUtil.getString(data.get("msg"));
		group_rongyun_message_id = MianUtil.getString(data.get("group_rongyun_message_id"));
	}

	public boolean getState() {
		return state;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsgId() {
		return group_rongyun_message_id;
	}

}
