package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovia.mianmian.activity.ActivityHome;
import com.galrovia.mianmian.activity.ActivitySetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import server.StubServer;

/** Index/androidUpdate: silently at Home's start, with its toast from the Settings row. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	/**
	 * Counts a task up when it is handed over and down in finally when it ends, so a task that
	 * throws still brings the count back to zero.
	 */
	private final AtomicInteger mTasksRunning = new AtomicInteger();
	private StubServer mServer;

	@Before
	public void setUp() {
		// Background tasks still run on the pool; counting them tells when a silent result is in.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			mTasksRunning.incrementAndGet();
			// Tasks run on AsyncTask's own pool, so they go on while the test thread idles the
			// main looper that delivers their results.
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					mTasksRunning.decrementAndGet();
				}
			});
		});
		mServer = StubServer.start();
		TestSupport.login("13800000002");
	}

	@Test
	public void newerVersionShowsUpdateDialogAtHomeAndFromSettings() {
		mServer.setLatestVersion("1.1", false, "修复了一些问题", "http://example.invalid/mianmian.apk");
		Robolectric.buildActivity(ActivityHome.class).setup();
		TestSupport.idleUntil(() -> updateDialogShown());
		// Kept so the Settings check can be told apart from this one; waiting only for
		// updateDialogShown would pass at once on the Home dialog.
		Dialog atHome = ShadowDialog.getLatestDialog();

		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		clickCheckUpdateRow(setting);
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != atHome && updateDialogShown());
		assertEquals("修复了一些问题", text(ShadowDialog.getLatestDialog(), R.id.txt_view_dialog_root_content));
	}

	@Test
	public void sameVersionIsSilentAtHome() {
		Robolectric.buildActivity(ActivityHome.class).setup();
		settle();
		assertFalse(updateDialogShown());
		// A silent check at start shows no no-update toast; that toast belongs to checks the user
		// asked for.
		assertNotEquals(noUpdate(), ShadowToast.getTextOfLatestToast());
	}

	/** A check that failed (here offline) must not keep the screen from checking again. */
	@Test
	public void checkAfterFailedCheckRunsAgain() {
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) setting.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The earlier network info stays in network so the same connection can be restored for the
		// second tap.
		shadowOf(cm).setActiveNetworkInfo(null);
		clickCheckUpdateRow(setting);
		settle();
		assertNotEquals(noUpdate(), ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(network);
		clickCheckUpdateRow(setting);
		// With no newer version set on the server, a second check that gets through answers with
		// the no-update toast, proving the failed check did not block the row.
		TestSupport.idleUntil(() -> noUpdate().equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void clickCheckUpdateRow(ActivitySetting setting) {
		ListView list = setting.findViewById(R.id.listview_view_contact_list);
		// Data row 6, counted after any header views, is the check-update row; a null view needs
		// no row on screen.
		int position = list.getHeaderViewsCount() + 6;
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	/** Runs the main looper until no background task is left and their results are delivered. */
	private void settle() {
		TestSupport.idleUntil(() -> mTasksRunning.get() == 0);
		// A condition that is true at once still idles the main looper one time, delivering what
		// tasks that just finished posted.
		TestSupport.idleUntil(() -> true);
	}

	private static boolean updateDialogShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Matched by title, since the latest dialog may be another dialog or already dismissed.
		return dialog != null && dialog.isShowing() && MianApp.getApp().getString(R.string.mianmian_ask_update)
				.equals(text(dialog, R.id.txt_view_dialog_root_title));
	}

	private static String noUpdate() {
		return MianApp.getApp().getString(R.string.no_update);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
