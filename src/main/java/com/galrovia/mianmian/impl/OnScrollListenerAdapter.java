/*
 * Lets a scroll listener be an anonymous subclass overriding only onScroll or
 * onScrollStateChanged, and the other call lands on an empty method.
 */
package com.galrovia.mianmian.impl;

import android.widget.AbsListView;

/**
 * AbsListView.OnScrollListener with empty methods; override the ones needed.
 */
public class OnScrollListenerAdapter implements AbsListView.OnScrollListener {

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
}
