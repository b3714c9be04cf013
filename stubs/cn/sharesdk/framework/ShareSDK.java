/*
 * Stand-in for ShareSDK (cn.sharesdk.framework.ShareSDK), the sharing SDK: no sharing app or
 * account is reachable here, so each platform it hands out reports every share as cancelled.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context, String appKey) {
		// no account service to reach: nothing to set up
	}

	public static Platform getPlatform(String name) {
		// every platform behaves alike here
		return new Platform();
	}
}
