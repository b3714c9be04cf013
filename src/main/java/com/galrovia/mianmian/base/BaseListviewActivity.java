/*
 * Base screen for activities built around one XListView. initViews finds the list and turns off
 * pull-to-refresh and load-more. It then lets subclasses add a header and extra views, asks them
 * to build mAdapter, attaches that adapter and the click listeners, and finally calls getData to
 * fill the list.
 */
package com.galrovia.mianmian.base;

import android.view.View;
import android.widget.AdapterView;

import com.galrovia.mianmian.R;
import com.galrovia.mianmian.view.XListView;

public abstract class BaseListviewActivity extends BaseActivity implements AdapterView.OnItemClickListener, XListView.IXListViewListener, AdapterView.OnItemLongClickListener {

	protected XListView mListView;

	protected BaseListAdapter mAdapter;

	@Override
	protected void initViews() {
		mListView = getViewById(R.id.listview_view_contact_list);
		mListView.setXListViewListener(this);
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);

		// Headers are added here, before setAdapter below, which older ListView versions require.
		initHeaderView();

		initViewsInSubclass();
		// initAdapter must assign mAdapter, because the next line hands it straight to the list.
		initAdapter();
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		
		// getData runs last, so the adapter and listeners are already in place when a subclass
		// starts loading.
		getData();
	}

	protected void initViewsInSubclass() {
		
	}

	protected void initHeaderView() {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_common_listview;
	}

	/**
	 * XListView 的刷新回调
	 */
	@Override
	public void onRefresh() {
	}

	/**
	 * XListView 的加载更多回调
	 */
	@Override
	public void onLoadMore() {

	}

	protected abstract void getData();

	/**
	 * Only redraws from the adapter's current data; it throws a NullPointerException if
	 * initAdapter left mAdapter null.
	 */
	protected void refresh() {
		mAdapter.notifyDataSetChanged();
	}
	
	
	protected abstract void initAdapter();
}
