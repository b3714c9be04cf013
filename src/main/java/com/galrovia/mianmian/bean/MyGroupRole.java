/*
 * Holds the user's chat name and head image in one group, plus a second transform name and image.
 * They are stored as one JSON string through MianUtil.setValueToSPMutiUser, keyed by the group's
 * rongyun id. The JSON constructor fills the object from a server reply, putInfoToSP writes it and
 * getInfoFromSP reads it back. transform flips transform_status and saves again. getChat_name and
 * getChat_head_image choose the base pair or the transform pair according to that status.
 */
package com.galrovia.mianmian.bean;

import android.text.TextUtils;

import com.galrovia.mianmian.util.MianUtil;

import java.util.Map;

import org.json.JSONObject;

public class MyGroupRole {

	/** 转身后的状态 **/
	private String transform_status = "";

	private String group_id;

	private String rongyun_group_id;

	private String transform_chat_name;

	private String transform_chat_head_image;

	private String time;

	private String chat_name;

	private String chat_head_image;

	private String user_id;

	private String msg;

	private boolean state;

	public MyGroupRole() {
	}

	public MyGroupRole(String jsonStr) {
		// transform_status is not in the reply and stays "", so a freshly parsed role shows the
		// base name and image.
		JSONObject json = MianUtil.getJsonObject(jsonStr);
		chat_name = MianUtil.getString(json.opt("group_user_chat_name"));
		chat_head_image = MianUtil.getString(json.opt("group_user_chat_head_image"));
		transform_chat_name = MianUtil.getString(json.opt("group_user_chat_name_transform"));
		transform_chat_head_image = MianUtil.getString(json.opt("group_user_chat_head_image_transform"));
		user_id = MianUtil.getString(json.opt("user_id"));
		group_id = MianUtil.getString(json.opt("group_id"));
		rongyun_group_id = MianUtil.getString(json.opt("group_rongyun_group_id"));
		msg = MianUtil.getString(json.opt("msg"));
		state = MianUtil.getBoolean(json.opt("state"));
		transform_chat_name = MianUtil.getString(json.opt("group_user_chat_name_transform"));
		transform_chat_head_image = MianUtil.getString(json.opt("group_user_chat_head_image_transform"));
	}

	/**
	 * rongyun_group_id is the storage key, so it must be set before this call. time is stamped
	 * anew on each write, and user_id, msg and state are not stored.
	 */
	public void putInfoToSP() {
		Map<String, String> data = MianUtil.getMap();
		data.put("group_id", group_id);
		data.put("rongyun_group_id", rongyun_group_id);
		data.put("group_user_chat_name", chat_name);
		data.put("group_user_chat_head_image", chat_head_image);
		data.put("group_user_chat_name_transform", transform_chat_name);
		data.put("group_user_chat_head_image_transform", transform_chat_head_image);
		data.put("time", MianUtil.getTimeDate());
		data.put("transform_status", transform_status);
		JSONObject json = new JSONObject(data);
		MianUtil.setValueToSPMutiUser(rongyun_group_id, json.toString());
	}

	public static MyGroupRole getInfoFromSP(String rongyunGroupId) {
		// Returns null when nothing is stored under this id. Otherwise it rebuilds the role from
		// the key names putInfoToSP writes, so renaming a key in one method needs the same change
		// in the other.
		String values = MianUtil.getValueFromSPMutiUser(rongyunGroupId, "");
		if (TextUtils.isEmpty(values))
			return null;
		JSONObject json = MianUtil.getJsonObject(values);
		MyGroupRole info = new MyGroupRole();
		info.setGroup_id(MianUtil.getString(json.opt("group_id")));
		info.setRongyun_group_id(MianUtil.getString(json.opt("rongyun_group_id")));
		info.setChat_name(MianUtil.getString(json.opt("group_user_chat_name")));
		info.setChat_head_image(MianUtil.getString(json.opt("group_user_chat_head_image")));
		info.setTransform_chat_name(MianUtil.getString(json
				.opt("group_user_chat_name_transform")));
		info.setTransform_chat_head_image(MianUtil.getString(json
				.opt("group_user_chat_head_image_transform")));
		info.setTime(MianUtil.getString(json.opt("time")));
		info.setTransform_status(MianUtil.getString(json.opt("transform_status")));
		return info;
	}

	public void transform() {
		// An empty status or "0" becomes "1", and any other value, such as "1", becomes "0". The
		// new status is saved at once.
		if (TextUtils.isEmpty(transform_status) || transform_status.equals("0")) {
			transform_status = "1";
		} else {
			transform_status = "0";
		}
		putInfoToSP();
	}

	public String getTransform_status() {
		return transform_status;
	}

	public void setTransform_status(String transform_status) {
		this.transform_status = transform_status;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public void setRongyun_group_id(String rongyun_group_id) {
		this.rongyun_group_id = rongyun_group_id;
	}

	public String getTransform_chat_name() {
		return transform_chat_name;
	}

	public void setTransform_chat_name(String transform_chat_name) {
		this.transform_chat_name = transform_chat_name;
	}

	public String getTransform_chat_head_image() {
		return transform_chat_head_image;
	}

	public void setTransform_chat_head_image(String transform_chat_head_image) {
		this.transform_chat_head_image = transform_chat_head_image;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setChat_name(String chat_name) {
		this.chat_name = chat_name;
	}

	public void setChat_head_image(String chat_head_image) {
		this.chat_head_image = chat_head_image;
	}

	public String getMsg() {
		return msg;
	}

	public boolean getState() {
		return state;
	}

	public String getChat_name() {
		// Returns the transform name only when the status is non-empty and not "0". setChat_name
		// always changes the base name, so with status "1" the setter and this getter use
		// different fields.
		return TextUtils.isEmpty(transform_status) || transform_status.equals("0") ? chat_name
				: transform_chat_name;
	}

	public String getChat_head_image() {
		return TextUtils.isEmpty(transform_status) || transform_status.equals("0") ? chat_head_image
				: transform_chat_head_image;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getGroup_id() {
		return group_id;
	}

	public String getRongyun_group_id() {
		return rongyun_group_id;
	}

}
