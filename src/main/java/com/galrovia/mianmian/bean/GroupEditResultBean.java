/*
 * Parses the server reply to a group edit into a status, a message and the group's id, owner, name
 * and head image. It does not extend NormalResultBean and reads state with MianUtil.getBoolean
 * instead of comparing an integer with 1, so the two classes may read the same state value
 * differently. Nothing is saved; callers read the fields through the getters.
 */
package com.galrovia.mianmian.bean;

import com.galrovia.mianmian.util.MianUtil;

import java.util.Map;

public class GroupEditResultBean {

	private boolean state;

	private String msg;

	private String group_id;

	/**
	 * Keeps the server's key name; GroupBean stores the same value as group_creator_id.
	 */
	private String group_owner_user_id;

	private String group_name;

	private String group_head_image;

	public GroupEditResultBean(String jsonStr) {
		Map<String, String> result = MianUtil.getMapFromJsonStr(jsonStr);
		state = MianUtil.getBoolean(result.get("state"));
		msg = MianUtil.getString(result.get("msg"));
		group_id = MianUtil.getString(result.get("group_id"));
		group_owner_user_id = MianUtil.getString(result.get("group_owner_user_id"));
		group_name = MianUtil.getString(result.get("group_name"));
		group_head_image = MianUtil.getString(result.get("group_head_image"));
	}

	public boolean getState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public String getGroup_owner_user_id() {
		return group_owner_user_id;
	}

	public void setGroup_owner_user_id(String group_owner_user_id) {
		this.group_owner_user_id = group_owner_user_id;
	}

	public String getGroup_name() {
		return group_name;
	}

	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

	public String getGroup_head_image() {
		return group_head_image;
	}

	public void setGroup_head_image(String group_head_image) {
		this.group_head_image = group_head_image;
	}

}
