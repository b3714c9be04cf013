/*
 * A ViewPager listener written as an anonymous subclass can override onPageSelected alone, and
 * scroll offsets and state changes then reach empty methods and are dropped.
 */
package com.galrovia.mianmian.impl;

import android.support.v4.view.ViewPager;

/**
 * ViewPager.OnPageChangeListener with empty methods; override the ones needed.
 */
public class OnPageChangeListenerAdapter implements ViewPager.OnPageChangeListener {

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
