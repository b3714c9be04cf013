/*
 * Gives subclasses the empty-container layout, a left title button that finishes the page, and its
 * FrameLayout in mContainer.
 */
package com.galrovia.mianmian.base;

import android.widget.FrameLayout;

import com.galrovia.mianmian.R;

public abstract class BaseEmptyActivity extends BaseActivity {
	protected FrameLayout mContainer;
	
	@Override
	protected void initViews() {
		setLeftButDefaultListener();
		mContainer = getViewById(R.id.container);
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_empty_container;
	}
}
