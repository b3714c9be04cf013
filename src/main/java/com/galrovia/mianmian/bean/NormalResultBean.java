/*
 * Parses the state and msg pair common to server replies. state is kept as an integer, and
 * getState is true only for 1, so 0 or 2 both read as failure. GroupBean extends this class and
 * fills both fields in its own constructors.
 */
package com.galrovia.mianmian.bean;

import com.galrovia.mianmian.util.MianUtil;

import java.util.Map;

public class NormalResultBean {

	protected int stateInt;

	protected String msg;

	public NormalResultBean() {
	}

	public NormalResultBean(String jsonStr) {
		Map<String, String> data = MianUtil.getMapFromJsonStr(jsonStr);
		stateInt = MianUtil.getInt(data.get("state"));
		msg = MianUtil.getString(data.get("msg"));
	}

	public int getStateInt() {
		return stateInt;
	}

	public boolean getState() {
		return stateInt == 1;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

}
