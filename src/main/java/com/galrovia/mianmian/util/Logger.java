/*
 * Thin wrappers over android.util.Log that print only while MianApp.mIsTest is true, and every
 * message gets the prefix "logger--->". The tagged overloads drop the call when the tag is null.
 * The untagged overloads log under the tag "Mianmian" and drop a null message.
 */
package com.galrovia.mianmian.util;

import android.util.Log;

import com.galrovia.mianmian.MianApp;

public final class Logger {

	public static void e(String tag, String msg) {
		if (MianApp.mIsTest  && tag != null) {
			Log.e(tag, "logger--->" + msg);
		}
	}

	public static void e(String msg) {
		if (MianApp.mIsTest && msg != null) {
			Log.e("Mianmian", "logger--->" + msg);
		}
	}

	public static void d(String tag, String msg) {
		if (MianApp.mIsTest && tag != null) {
			Log.d(tag, "logger--->" + msg);
		}
	}

	public static void d(String msg) {
		if (MianApp.mIsTest && msg != null) {
			Log.d("Mianmian", "logger--->" + msg);
		}
	}

	public static void i(String tag, String msg) {
		if (MianApp.mIsTest && tag != null) {
			Log.i(tag, "logger--->" + msg);
		}
	}

	public static void i(String msg) {
		if (MianApp.mIsTest && msg != null) {
			Log.i("Mianmian", "logger--->" + msg);
		}
	}

}
