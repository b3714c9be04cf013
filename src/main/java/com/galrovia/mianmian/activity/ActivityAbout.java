/*
 * Shows the about page: the layout is activity_about, the title is the about string, and the left
 * title button gets its default handler.
 */
package com.galrovia.mianmian.activity;

import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseActivity;

/**
 * about page of mianmian
 * 
 */
public class ActivityAbout extends BaseActivity{

	@Override
	protected void initViews() {
		setLeftButDefaultListener();
		setPageTitle(R.string.about_mianmian);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_about;
	}

}
