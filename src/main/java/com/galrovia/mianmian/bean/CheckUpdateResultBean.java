/*
 * The constructor passes the JSON text to NormalResultBean and then parses it a second time into a
 * flat string map. Each field is read from that map through MianUtil's converters.
 */
package com.galrovia.mianmian.bean;

import com.galrovia.mianmian.util.MianUtil;

import java.util.Map;

/**
 * Reply of Index/androidUpdate: the newest version, whether updating is forced, its change log
 * and its download address.
 */
public class CheckUpdateResultBean extends NormalResultBean {
	private String version;
	private boolean is_force;
	private String update_log;
	private String download;

	public CheckUpdateResultBean(String jsonStr) {
		super(jsonStr);
		Map<String, String> data = MianUtil.getMapFromJsonStr(jsonStr);
		version = MianUtil.getString(data.get("version"));
		// The map holds strings, so MianUtil.getBoolean turns the is_force text into a boolean.
		is_force = MianUtil.getBoolean(data.get("is_force"));
		update_log = MianUtil.getString(data.get("update_log"));
		download = MianUtil.getString(data.get("download"));
	}

	public String getVersion() {
		return version;
	}

	public boolean is_force() {
		return is_force;
	}

	public String getUpdate_log() {
		return update_log;
	}

	public String getDownload() {
		return download;
	}
}
