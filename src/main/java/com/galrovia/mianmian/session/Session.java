/*
 * Holds the logged-in user for the whole app in a static UserBean and mirrors it as JSON in shared
 * preferences. This lets the user be rebuilt after the static field is lost. Each profile setter
 * reads the user, changes one field, then calls update, which rewrites both the field and the
 * stored JSON. The getters fill empty values with display defaults.
 */
package com.galrovia.mianmian.session;

import android.text.TextUtils;

import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.rongyun.RongYunController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Session {
	/**
	 * The preferences key under which the user's JSON is stored. It is set to an empty string on
	 * logout.
	 */
	private static final String USER_LOGINED = "USER_LOGINED";
	private static UserBean mUserBean;

	/**
	 * The order matters here. clear drops the old user, update stores the new one, and only then
	 * does RongYunController start with the freshly set mUserBean.
	 */
	public static void login(final UserBean user) {
		clear();
		update(user);
		String phone = user.getUser_telephone();
		if(!TextUtils.isEmpty(phone)) {
			MianUtil.setValueToSP("last_logined_user_phone", phone);
		}
		RongYunController.getInstance().init(mUserBean);
	}

	private static void clear() {
		mUserBean = null;
		MianUtil.setValueToSP(USER_LOGINED, "");
	}

	/**
	 * Only eleven fields go into the JSON, so is_friend and user_mark_name are lost when the user
	 * is rebuilt from preferences.
	 */
	private static void update(UserBean user) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("user_id", user.getUser_id());
		map.put("user_name", user.getUser_name());
		map.put("user_address", user.getUser_address());
		map.put("user_sex", user.getUser_sex());
		map.put("user_birth_time", user.getUser_birth_time());
		map.put("user_sign", user.getUser_sign());
		map.put("user_head_image", user.getUser_head_image());
		map.put("user_token", user.getUser_token());
		map.put("user_telephone", user.getUser_telephone());
		map.put("rongyun_user_token", user.getRongyun_user_token());
		map.put("user_mianmian_id", user.getUser_mianmian_id());
		MianUtil.setValueToSP(USER_LOGINED, new JSONObject(map).toString());
		mUserBean = user;
	}

	public static UserBean getLoginUser() {
		// The user is rebuilt from preferences when there is no cached user, or when the cached
		// one has an empty user id. For example, after the process restarts, the stored JSON
		// becomes a new UserBean.
		if (mUserBean == null || TextUtils.isEmpty(mUserBean.getUser_id())) {
			String userinfo = MianUtil.getValueFromSP(USER_LOGINED, "");
			mUserBean = new UserBean(userinfo);
		}
		return mUserBean;
	}

	public static String getUserAvatarUrl() {
		return getLoginUser().getUser_head_image();
	}

	public static void setUserAvatarUrl(String url) {
		// All setters follow the same steps: read the current user, change one field, then persist
		// everything through update.
		UserBean user = getLoginUser();
		user.setUser_head_image(url);
		update(user);
	}

	public static void setUserSex(String user_sex) {
		UserBean user = getLoginUser();
		user.setUser_sex(user_sex);
		update(user);
	}

	public static void setUserSign(String user_sign) {
		UserBean user = getLoginUser();
		user.setUser_sign(user_sign);
		update(user);
	}

	public static void setUserBirthday(String user_birth_time) {
		UserBean user = getLoginUser();
		user.setUser_birth_time(user_birth_time);
		update(user);
	}
	
	public static void setUserName(String user_name) {
		UserBean user = getLoginUser();
		user.setUser_name(user_name);
		update(user);
	}
	
	public static void setUserAddress(String user_address) {
		UserBean user = getLoginUser();
		user.setUser_address(user_address);
		update(user);
	}
	public static String getUserId() {
		return getLoginUser().getUser_id();
	}

	public static String getUserName() {
		return getLoginUser().getUser_name();
	}

	public static String getUserToken() {
		return getLoginUser().getUser_token();
	}

	public static String getUserSex() {
		String userSex = getLoginUser().getUser_sex();
		// Only empty or "0" gives 男. Any other value, such as "1", gives 女.
		if (!TextUtils.isEmpty(userSex) && !userSex.equals("0")) {
			userSex = "女";
		} else {
			userSex = "男";
		}
		return userSex;
	}

	public static String getUserAddress() {
		String userAddress = getLoginUser().getUser_address();
		if (TextUtils.isEmpty(userAddress)) {
			userAddress = "火星人";
		}
		return userAddress;
	}

	public static String getUserBirthday() {
		String userBirthday = getLoginUser().getUser_birth_time();
		if (TextUtils.isEmpty(userBirthday)) {
			userBirthday = "面面君属马";
		}
		return userBirthday;
	}

	public static String getUserSign() {
		String userSign = getLoginUser().getUser_sign();
		if (TextUtils.isEmpty(userSign)) {
			userSign = "我不爱签名，只爱面面君";
		}
		return userSign;
	}

	public static String getUserPhone() {
		return getLoginUser().getUser_telephone();
	}

	public static String getUserMianmianId() {
		return getLoginUser().getUser_mianmian_id();
	}

	/**
	 * A user counts as logged in only when both the user id and the token are non-empty.
	 */
	public static boolean isLogined() {
		if (TextUtils.isEmpty(getUserId()) || TextUtils.isEmpty(getUserToken()))
			return false;

		return true;
	}

	public static String getLastLoginedUserTelephone() {
		return MianUtil.getValueFromSP("last_logined_user_phone", "");
	}

	/**
	 * The last logged-in phone is kept in preferences, so getLastLoginedUserTelephone still
	 * returns it after logout.
	 */
	public static void logout() {
		clear();
		RongYunController.getInstance().doLogout();
	}
}
