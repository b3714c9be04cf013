package com.galrovia.mianmian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrovia.mianmian.activity.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import server.StubServer;

/**
 * The start command (README): runs the server stand-in, launches the app under Robolectric from its
 * launcher screen and follows the app's own routing, printing each screen and its visible texts.
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		StubServer.start();
		Activity screen = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		// Five screens at most, so a routing loop cannot keep the walk going.
		for (int step = 0; step < 5 && screen != null; step++) {
			print(screen);
			ViewPager guide = screen.findViewById(R.id.pager_activity_guide);
			if (guide != null && guide.getVisibility() == View.VISIBLE) {
				// The last guide page is the one whose bottom image can be tapped.
				guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
				for (int i = 0; i < guide.getChildCount(); i++) {
					View bottom = guide.getChildAt(i).findViewById(R.id.img_view_guide_bottom);
					if (bottom != null && bottom.hasOnClickListeners()) {
						System.out.println("  (taps the last guide page)");
						bottom.performClick();
					}
				}
			}
			Intent next = null;
			// Up to 40 rounds of 100 ms of looper time, 4 s in all, so screens that move on after
			// a delay still get there.
			for (int wait = 0; wait < 40 && next == null; wait++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				next = shadowOf(screen).getNextStartedActivity();
			}
			// A null screen ends the walk.
			screen = next == null ? null : startScreen(next);
		}
		StubServer.get().stop();
	}

	@SuppressWarnings("unchecked")
	private static Activity startScreen(Intent intent) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(Activity screen) {
		System.out.println("== screen: " + screen.getClass().getSimpleName());
		printTexts(screen.getWindow().getDecorView());
	}

	/**
	 * A view that is not visible hides its whole subtree; non-empty TextView texts are printed
	 * depth first, in layout order.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
