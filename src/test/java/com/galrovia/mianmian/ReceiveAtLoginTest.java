package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.util.rongyun.RongYunController;
import com.galrovia.mianmian.view.conversation.ConversationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A message that arrives after login before ConversationManager's first load of the process has
 * built its lists. Its own class (own JVM): ReceiveTest's setup has the lists loaded first.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveAtLoginTest {

	@Test
	public void aMessageBeforeTheFirstLoadStartsItsConversation() {
		// the background work, the first load among it, waits until the message is in
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		String meId = TestSupport.login("13800007001").getUser_id();
		ConversationManager manager = RongYunController.getInstance().getConversationManager();
		TestSupport.foreground(true);
		new TestSupport.ImUser("13800007002").sendText(meId, "c1", "在吗");
		TestSupport.idleUntil(() -> manager.getConversation("c1") != null);
		ShadowPausedAsyncTask.overrideExecutor(null);
		background.runAll();
		TestSupport.idleUntil(() -> shadowOf(MianApp.getApp()).getBroadcastIntents().stream()
				.anyMatch(i -> "BC_UPDATE_CONVERSATION_LIST_AFTER_INIT".equals(i.getAction())));
		ConversationBean conversation = manager.getConversation("c1");
		assertEquals(1, conversation.getUnread_cont());
		assertEquals("在吗", conversation.getLast_content());
		assertTrue(manager.getCurrentConversationList().contains(conversation));
	}
}
