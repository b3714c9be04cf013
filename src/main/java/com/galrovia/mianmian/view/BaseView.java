package com.galrovia.mianmian.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A view built from a layout. The constructor inflates getLayoutResId() into mRootView and calls
 * initView() before returning, so subclass fields set in initView must have no initializers.
 */
public abstract class BaseView {
	protected Activity mActivity;
	protected LayoutInflater mInflater;
	protected View mRootView;

	public BaseView(Activity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		mRootView = mInflater.inflate(getLayoutResId(), null);
		initView();
	}

	protected abstract void initView();

	protected abstract int getLayoutResId();

	@SuppressWarnings("unchecked")
	protected <T extends View> T getViewById(int id) {
		return (T) mRootView.findViewById(id);
	}

	public View getView() {
		return mRootView;
	}
}
