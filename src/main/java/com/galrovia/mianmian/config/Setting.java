/*
 * Static accessors over MianUtil's stored preferences. The vibrate, new-message push and sound
 * flags are stored per user through the MutiUser variants and default to true. The version check
 * for first launch uses the plain store and writes to it as a side effect. Group do-not-disturb
 * flags are stored per user under "group_" plus the group id and default to false.
 */
package com.galrovia.mianmian.config;

import android.text.TextUtils;

import com.galrovia.mianmian.util.MianUtil;

/**
 * 设置相关项
 *
 */
public class Setting {
	
	/**
	 * Returns true until setVibrateEnabled(false) has been saved.
	 */
	public static boolean isVibrateEnabled() {
		return MianUtil.getValueFromSPMutiUser("setting_vibrate_enabled", true);
	}
	public static void setVibrateEnabled(boolean enabled) {
		MianUtil.setValueToSPMutiUser("setting_vibrate_enabled", enabled);
	}
	
	public static boolean isNewMsgPushEnabled () {
		return MianUtil.getValueFromSPMutiUser("setting_new_msg_push_enabled", true);
	}
	public static void setNewMsgPushEnabled(boolean enabled) {
		MianUtil.setValueToSPMutiUser("setting_new_msg_push_enabled", enabled);
	}
	
	public static boolean isSoundEnabled () {
		return MianUtil.getValueFromSPMutiUser("setting_sound_enabled", true);
	}
	public static void setSoundEnabled(boolean enabled) {
		MianUtil.setValueToSPMutiUser("setting_sound_enabled", enabled);
	}
	

	/**
	 * 是否第一次启动，版本名不一致的时候都为第一次启动或新版本第一次启动
	 */
	public static boolean isFirstLaunched () {
		boolean is_first = false;
		String local_version_name = MianUtil.getValueFromSP("local_version_name", "");
		String current_version_name = MianUtil.getCurrentVersionName();
		// Returns true once per version: the first call after an install or a version-name change
		// stores the current name, so later calls return false until the next version change.
		if(TextUtils.isEmpty(local_version_name) || !current_version_name.equals(local_version_name)) {
			is_first = true;
			MianUtil.setValueToSP("local_version_name", current_version_name);
		}
		return is_first;
	}
	
	/**
	 * 该组是否免打扰
	 */
	public static boolean isGroupShielded(String group_rongyun_id) {
		// A null or empty id returns false without any lookup.
		if(!TextUtils.isEmpty(group_rongyun_id)) {
			return MianUtil.getValueFromSPMutiUser("group_" + group_rongyun_id, false);
		}
		return false;
	}
	
	/**
	 * 设置群是否免打扰
	 */
	public static void setGroupShielded (String group_rongyun_id, boolean is_shielded) {
		// A null or empty id is ignored, so nothing is stored for it.
		if(!TextUtils.isEmpty(group_rongyun_id)) {
			MianUtil.setValueToSPMutiUser("group_" + group_rongyun_id, is_shielded);
		}
	}
	
}
