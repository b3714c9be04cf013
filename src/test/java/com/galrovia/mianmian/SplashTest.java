/*
 * On first launch the splash screen shows a three-page guide whose indicators follow the current
 * page, and a tap on the bottom image of the page that listens for it starts ActivityLoginPre.
 */
package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.galrovia.mianmian.activity.ActivityLoginPre;
import com.galrovia.mianmian.activity.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void firstLaunchShowsGuideThenLogin() {
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		ViewPager pager = splash.findViewById(R.id.pager_activity_guide);
		LinearLayout indicators = splash.findViewById(R.id.container_activity_guide_indicators);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, indicators.getChildCount());
		assertTrue(indicators.getChildAt(0).isSelected());

		// Jumps without animation, so the indicators update at once.
		pager.setCurrentItem(2, false);
		assertFalse(indicators.getChildAt(0).isSelected());
		assertTrue(indicators.getChildAt(2).isSelected());

		// Only pages the pager has created are children, and only those with a click listener are
		// tapped.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View bottom = pager.getChildAt(i).findViewById(R.id.img_view_guide_bottom);
			if (bottom.hasOnClickListeners()) {
				bottom.performClick();
			}
		}
		assertNotNull(TestSupport.follow(splash, ActivityLoginPre.class));
	}
}
