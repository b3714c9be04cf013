/*
 * Turns a JSON response string into a user's profile fields, and otherwise serves as a plain
 * holder with getters and setters. The two-argument constructor reads either the unprefixed keys
 * for the logged-in user or the "other_"-prefixed keys for another user. Status, message, tokens,
 * the friend flag and the mark name are read from fixed keys whatever the flag. Sign, sex, birth
 * time, address and the rongyun token get a fallback value when they come back empty or as the
 * text "null".
 */
package com.galrovia.mianmian.bean;

import android.text.TextUtils;

import com.galrovia.mianmian.util.MianUtil;

import org.json.JSONObject;

public class UserBean {
	private String user_sign;
	private String user_head_image;
	private String user_name;
	/**
	 * Starts as an empty string, so a bean made with the no-argument constructor returns "" rather
	 * than null from getUser_id; the other String fields stay null until they are set.
	 */
	private String user_id="";
	private String user_token;
	private int state;
	private String msg;
	private String user_telephone;
	private String user_address;
	private String user_birth_time;
	private String user_sex;
	private String user_mianmian_id;
	private String is_friend;
	private String user_mark_name;
	private boolean is_change_telephone;
	private String rongyun_user_token;
	

	public UserBean(){
		
	}
	/**
	 * Same as passing true, so the unprefixed keys such as "user_name" are read.
	 */
	public UserBean(String result){
		this(result,true);
	}
	/**
	 * With isCurrentUser false, each profile key gets the "other_" prefix, so user_name comes from
	 * "other_user_name" and user_sex from "other_user_sex".
	 */
	public UserBean(String result,boolean isCurrentUser) {
		JSONObject jsonObj=MianUtil.getJsonObject(result);
		state=MianUtil.getInt(jsonObj.opt("state"));
		msg=MianUtil.getString(jsonObj.opt("msg"));
		user_id=MianUtil.getString(jsonObj.opt(isCurrentUser ? "user_id" : "other_user_id"));
		user_name=MianUtil.getString(jsonObj.opt(isCurrentUser ? "user_name" : "other_user_name"));
		user_mianmian_id=MianUtil.getString(jsonObj.opt(isCurrentUser ? "user_mianmian_id" : "other_user_mianmian_id"));
		user_sign=MianUtil.getString(jsonObj.opt(isCurrentUser ? "user_sign" : "other_user_sign"));
		// An empty value and the literal four-letter text "null" both count as missing, so the
		// fixed placeholder signature is stored instead.
		if(TextUtils.isEmpty(user_sign)||user_sign.equals("null"))user_sign="我不爱签名，只爱面面君";
		user_head_image=MianUtil.getString(jsonObj.opt(isCurrentUser?"user_head_image":"other_user_head_image"));
		user_telephone=MianUtil.getString(jsonObj.opt(isCurrentUser?"user_telephone":"other_user_telephone"));
		user_sex=MianUtil.getString(jsonObj.opt(isCurrentUser?"user_sex":"other_user_sex"));
		// A missing sex falls back to "0", so callers always receive a non-empty string here.
		if(TextUtils.isEmpty(user_sex)||user_sex.equals("null"))user_sex="0";
		user_birth_time=MianUtil.getString(jsonObj.opt(isCurrentUser?"user_birth_time":"other_user_birth_time"));
		// A missing birth time falls back to a fixed date string in the same slash-separated
		// format.
		if(TextUtils.isEmpty(user_birth_time)||user_birth_time.equals("null"))user_birth_time="2014/06/13";
		user_address=MianUtil.getString(jsonObj.opt(isCurrentUser?"user_address":"other_user_address"));
		if(TextUtils.isEmpty(user_address)||user_address.equals("null"))user_address="火星人";
		// From here on, the keys ignore isCurrentUser, so a bean built for another user still
		// reads the top-level user_token and rongyun_user_token.
		user_token=MianUtil.getString(jsonObj.opt("user_token"));
		is_change_telephone=MianUtil.getBoolean(jsonObj.opt("is_change_telephone"));
		rongyun_user_token=MianUtil.getString(jsonObj.opt("rongyun_user_token"));
		// Normalised to an empty string, so callers can test with isEmpty instead of comparing
		// against "null".
		if(TextUtils.isEmpty(rongyun_user_token)||rongyun_user_token.equals("null"))rongyun_user_token="";
		is_friend=MianUtil.getString(jsonObj.opt("is_friend"));
		// The mark name is only read from the prefixed key, even when isCurrentUser is true.
		user_mark_name=MianUtil.getString(jsonObj.opt("other_user_mark_name"));
	}

	public String getMsg() {
		return msg;
	}
	
	
	public String getUser_mianmian_id() {
		return user_mianmian_id;
	}
	public void setUser_mianmian_id(String user_mianmian_id) {
		this.user_mianmian_id = user_mianmian_id;
	}
	public String getIs_friend() {
		return is_friend;
	}
	public void setIs_friend(String is_friend) {
		this.is_friend = is_friend;
	}
	
	public String getUser_mark_name() {
		return user_mark_name;
	}
	public void setUser_mark_name(String user_mark_name) {
		this.user_mark_name = user_mark_name;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	
	public String getUser_sign() {
		return user_sign;
	}
	
	

	public String getUser_sex() {
		return user_sex;
	}
	public void setUser_sex(String user_sex) {
		this.user_sex = user_sex;
	}
	
	public String getUser_birth_time() {
		return user_birth_time;
	}
	public void setUser_birth_time(String user_birth_time) {
		this.user_birth_time = user_birth_time;
	}
	
	
	
	public String getUser_address() {
		return user_address;
	}
	public void setUser_address(String user_address) {
		this.user_address = user_address;
	}
	
	public String getUser_telephone() {
		return user_telephone;
	}
	public void setUser_telephone(String user_phone) {
		this.user_telephone = user_phone;
	}
	public void setUser_sign(String user_signature) {
		this.user_sign = user_signature;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public void setUser_head_image(String user_head_image) {
		this.user_head_image = user_head_image;
	}
	public void setUser_token(String user_token) {
		this.user_token = user_token;
	}
	public void setIs_change_telephone(boolean is_change_telephone) {
		this.is_change_telephone = is_change_telephone;
	}
	public void setRongyun_user_token(String rongyun_user_token) {
		this.rongyun_user_token = rongyun_user_token;
	}
	
	public int getState() {
		return state;
	}

	public String getUser_id() {
		return user_id;
	}
	public String getUser_name() {
		return user_name;
	}
	public String getUser_head_image() {
		return user_head_image;
	}
	public String getUser_token() {
		return user_token;
	}
	/**
	 * False unless the parsed JSON or the setter provides a true value.
	 */
	public boolean getIs_change_telephone() {
		return is_change_telephone;
	}
	public String getRongyun_user_token() {
		return rongyun_user_token;
	}
	

}
