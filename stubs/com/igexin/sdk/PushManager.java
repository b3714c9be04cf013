/*
 * Stand-in for the Getui push SDK (com.igexin.sdk.PushManager): no push service is reachable here,
 * so no client id is ever issued (getClientid gives null) and nothing is pushed.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
	private static PushManager mInstance;

	public static synchronized PushManager getInstance() {
		if (mInstance == null) {
			mInstance = new PushManager();
		}
		return mInstance;
	}

	public void initialize(Context context) {
		// no push service to register with
	}

	public String getClientid(Context context) {
		// issued by the push service after registering, which never happens here
		return null;
	}

	public void turnOnPush(Context context) {
		// no push service to turn on
	}
}
