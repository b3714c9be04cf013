package com.galrovia.mianmian.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import java.util.List;

/**
 * A receiver that registers itself for its actions when it is built; unregister() ends it (a
 * second call does nothing).
 */
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
	private Context mContext;

	public BaseBroadcastReceiver(Context context, String action) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(action);
		register(context, filter);
	}

	public BaseBroadcastReceiver(Context context, List<String> actions) {
		IntentFilter filter = new IntentFilter();
		if (actions != null) {
			for (String action : actions) {
				filter.addAction(action);
			}
		}
		register(context, filter);
	}

	private void register(Context context, IntentFilter filter) {
		mContext = context;
		// The flag exists from Android 13 and is required when targeting 14. Not exported: the
		// app's own broadcasts and the system's (CONNECTIVITY_ACTION) still arrive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(this, filter);
		}
	}

	public void unregister() {
		if (mContext != null) {
			try {
				mContext.unregisterReceiver(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mContext = null;
		}
	}
}
