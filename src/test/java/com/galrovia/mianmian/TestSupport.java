package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.util.rongyun.RongYunController;

import io.rong.imlib.RongIMClient;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Runs the main looper until background work (AsyncTask, the stand-ins' sockets) has come back. */
public final class TestSupport {

	private TestSupport() {
	}

	public static void idleUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("condition not met in time");
	}

	/** Starts the server stand-in if needed, registers the phone there and logs it in as the app does. */
	public static UserBean login(String phone) {
		StubServer server = StubServer.get() != null ? StubServer.get() : StubServer.start();
		server.createUser(phone, "123456", "0");
		UserBean user = MianApp.getApi().login(phone, "123456");
		Session.login(user);
		shadowOf(Looper.getMainLooper()).idle();
		return user;
	}

	/** Waits for the activity to start another screen, asserts which, and builds that screen. */
	public static <T extends Activity> T follow(final Activity from, Class<T> expected) {
		final Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertNotNull(next[0].getComponent());
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(expected, next[0]).setup().get();
	}

	/**
	 * Connects the IM client of another user of the server stand-in (what it receives goes to
	 * received), once the app's own client is connected and its conversation lists are loaded.
	 */
	public static RongIMClient connectOther(String userId, final List<RongIMClient.Message> received) {
		RongIMClient client = RongIMClient.connect(StubServer.get().rongTokenOf(userId), new RongIMClient.ConnectCallback() {
			@Override
			public void onSuccess(String id) {
			}

			@Override
			public void onError(ErrorCode errorCode) {
			}
		});
		client.setOnReceiveMessageListener((message, left) -> received.add(message));
		// the app's client is connected and its conversation lists are loaded
		idleUntil(() -> !RongYunController.getInstance().isInitingRongImClient()
				&& shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
						.anyMatch(i -> "BC_UPDATE_CONVERSATION_LIST_AFTER_INIT".equals(i.getAction())));
		return client;
	}

	/** The extra JSON a named chat puts on its messages (see ActivityChatFromFriendList.buildExtras). */
	public static String extra(String senderPhone, String conversationId) {
		try {
			return new JSONObject().put("is_anonymous", 0).put("is_shield", false).put("mianmianTelephone", senderPhone)
					.put("conversation_id", conversationId).put("user_avatar", "").toString();
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** Makes the top task that of the given package, as isRunningForeground reads it. */
	public static void setForeground(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}
}
