package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.galrovia.mianmian.activity.ActivityChatFromConversationList;
import com.galrovia.mianmian.activity.ActivityChatFromFriendList;
import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.util.rongyun.RongYunController;

import io.rong.imlib.RongIMClient;
import io.rong.message.TextMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import server.StubServer;

import java.util.ArrayList;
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

	/** What MianUtil.isRunningForeground reads: the top task is this app's (true) or another's. */
	public static void foreground(boolean app) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app ? MianApp.getApp().getPackageName() : "com.android.launcher", "Top");
		ActivityManager am = (ActivityManager) MianApp.getApp().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** Opens the chat of a conversation as MianUtil.startActivityChat(activity, bean) does. */
	public static ActivityChatFromConversationList openChat(ConversationBean conversation) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("CONVERSATION_BEAN", conversation);
		Intent intent = new Intent(MianApp.getApp(), ActivityChatFromConversationList.class).putExtra("bundle", bundle);
		return Robolectric.buildActivity(ActivityChatFromConversationList.class, intent).setup().get();
	}

	/** Opens the chat with a contact as MianUtil.startActivityChat(activity, friend, isAnonymous, isAquaintance) does. */
	public static ActivityChatFromFriendList openChat(FriendBean friend, boolean isAnonymous, boolean isAquaintance) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("friend_bean", friend);
		bundle.putBoolean("is_anonymous", isAnonymous);
		bundle.putBoolean("IS_AQUAINTANCE", isAquaintance);
		Intent intent = new Intent(MianApp.getApp(), ActivityChatFromFriendList.class).putExtra("bundle", bundle);
		return Robolectric.buildActivity(ActivityChatFromFriendList.class, intent).setup().get();
	}

	/** Another user with an account and a connected IM client of its own, keeping what it receives. */
	public static final class ImUser {
		public final String id;
		public final String phone;
		public final RongIMClient client;
		public final List<RongIMClient.Message> received = new ArrayList<RongIMClient.Message>();

		ImUser(String phone) {
			this.phone = phone;
			id = StubServer.get().createUser(phone, "123456", "1");
			final boolean[] connected = new boolean[1];
			client = RongIMClient.connect(StubServer.get().rongTokenOf(id), new RongIMClient.ConnectCallback() {
				@Override
				public void onSuccess(String userId) {
					connected[0] = true;
				}

				@Override
				public void onError(ErrorCode errorCode) {
				}
			});
			client.setOnReceiveMessageListener((message, left) -> received.add(message));
			idleUntil(() -> connected[0]);
		}

		/** Sends a text to the user with the extra JSON the app writes (real name, not shielding). */
		public void sendText(String toUserId, String conversationId, String text) {
			TextMessage message = new TextMessage(text);
			message.setExtra(extra(phone, conversationId));
			client.sendMessage(RongIMClient.ConversationType.PRIVATE, toUserId, message, null);
		}

		/** The texts received so far, in order. */
		public List<String> texts() {
			List<String> texts = new ArrayList<String>();
			for (RongIMClient.Message m : received) {
				if (m.getContent() instanceof TextMessage) {
					texts.add(((TextMessage) m.getContent()).getContent());
				}
			}
			return texts;
		}
	}

	/**
	 * Registers the phone with the server stand-in (started if needed) and connects its IM client,
	 * once the logged-in app has loaded its conversations and contacts (ConversationManager does it
	 * in the background after login; what it receives before then meets no contact list).
	 */
	public static ImUser imUser(String phone) {
		if (StubServer.get() == null) {
			StubServer.start();
		}
		idleUntil(() -> !RongYunController.getInstance().isInitingRongImClient()
				&& shadowOf(MianApp.getApp()).getBroadcastIntents().stream()
						.anyMatch(i -> "BC_UPDATE_CONVERSATION_LIST_AFTER_INIT".equals(i.getAction())));
		return new ImUser(phone);
	}

	/** The extra JSON a named chat puts on its messages (see ActivityChatFromFriendList.buildExtras). */
	public static String extra(String senderPhone, String conversationId) {
		try {
			return new JSONObject().put("is_anonymous", 0).put("is_shield", false).put("mianmianTelephone", senderPhone)
					.put("mianmianNickname", "").put("conversation_id", conversationId).put("user_avatar", "").toString();
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps a list row the way a finger does: the row on screen, its position and id. */
	public static void clickRow(ListView list, int dataIndex) {
		shadowOf(Looper.getMainLooper()).idle();
		int position = dataIndex + list.getHeaderViewsCount();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + dataIndex + " is not on screen", row);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	/**
	 * The phone's address book as MianUtil reads it: the contacts provider's phone rows
	 * (Phone.CONTENT_URI) and the SIM's (content://icc/adn), each answering display_name (Phone.DISPLAY_NAME)
	 * and data1 (Phone.NUMBER). Registered in place of the device's providers for the running test.
	 */
	public static PhoneBook phoneBook() {
		PhoneBook book = new PhoneBook();
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, book);
		ShadowContentResolver.registerProviderInternal("icc", book);
		return book;
	}

	public static final class PhoneBook extends ContentProvider {
		private final List<String[]> mPhone = new ArrayList<String[]>();
		private final List<String[]> mSim = new ArrayList<String[]>();

		public PhoneBook add(String name, String number) {
			mPhone.add(new String[] { name, number });
			return this;
		}

		public PhoneBook addSim(String name, String number) {
			mSim.add(new String[] { name, number });
			return this;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			boolean sim = "icc".equals(uri.getAuthority());
			if (!sim && !uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
				return null;
			}
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] row : sim ? mSim : mPhone) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = Phone.DISPLAY_NAME.equals(projection[i]) ? row[0]
							: Phone.NUMBER.equals(projection[i]) ? row[1] : null;
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The names of the friends a list shows, in order (none while the list is hidden). */
	public static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		if (list.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof FriendBean) {
					names.add(((FriendBean) item).getName());
				}
			}
		}
		return names;
	}

	/** Taps the list row of the friend with this name. */
	public static void tapRow(ListView list, String name) {
		int position = list.getHeaderViewsCount() + names(list).indexOf(name);
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger touching the view at height y (its own coordinates). */
	public static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger pulling a list down from its top (XListView's pull to refresh). */
	public static void pullDown(View list) {
		for (int y = 10; y <= 410; y += 50) {
			touch(list, y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, y);
		}
		touch(list, MotionEvent.ACTION_UP, 410);
	}
}
