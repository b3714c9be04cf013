/*
 * Stand-in for Baidu Mobile Statistics (com.baidu.mobstat.StatService), the analytics SDK: page
 * visits are not recorded anywhere.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void onResume(Context context) {
		// no analytics service
	}

	public static void onPause(Context context) {
		// no analytics service
	}
}
