package com.galrovia.mianmian.view;

import android.app.Activity;
import android.widget.AdapterView;

import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseListAdapter;

import java.util.List;

/**
 * A page holding one XListView, for pagers. The subclass sets mAdapter in initAdapter and handles
 * the row taps; pull-to-refresh is on only when the constructor says so.
 */
public abstract class SimpleBaseListview extends BaseView implements AdapterView.OnItemClickListener,
		XListView.IXListViewListener {

	protected XListView mListView;
	protected BaseListAdapter mAdapter;

	public SimpleBaseListview(Activity activity, boolean isPullRefreshEnable) {
		super(activity);
		mListView.setPullRefreshEnable(isPullRefreshEnable);
	}

	@Override
	protected void initView() {
		mListView = getViewById(R.id.listview);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		initAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.view_common_listview;
	}

	protected abstract void initAdapter();

	public List getAdapterData() {
		return mAdapter.getData();
	}

	public void refresh() {
		mAdapter.notifyDataSetChanged();
	}

	public void clearAndAddData(List list) {
		mAdapter.clearAndAddData(list);
	}

	/**
	 * Nothing to reload here: the pull only closes the header. A subclass with a source to reload
	 * overrides it and stops the refresh when done.
	 */
	@Override
	public void onRefresh() {
		mListView.stopRefresh();
	}

	@Override
	public void onLoadMore() {
	}
}
