/*
 * Parses an add-friend reply string into the inherited state and message fields plus the
 * friend_user_info string.
 */
package com.galrovia.mianmian.bean;

import com.galrovia.mianmian.util.MianUtil;

import org.json.JSONObject;

public class AddFriendResultBean extends NormalResultBean {
	
	private String friend_user_info;
	
	public AddFriendResultBean(String jsonStr) {
		JSONObject object = MianUtil.getJsonObject(jsonStr);
		
		this.stateInt = MianUtil.getInt(object.opt("state"));
		this.msg = MianUtil.getString(object.opt("msg"));
		this.friend_user_info = MianUtil.getString(object.opt("friend_user_info"));
	}
	public String getFriend_user_info() {
		return friend_user_info;
	}
	public void setFriend_user_info(String friend_info) {
		this.friend_user_info = friend_info;
	}
	
	
	
	
}
