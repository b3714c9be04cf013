package com.galrovia.mianmian.base;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over its own list (never null, never the caller's list). getItemId is the position, so
 * list clicks use the id as the data index; getItem is null outside the data, e.g. for the id -1
 * of header and footer rows.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
	public Activity mActivity;
	protected LayoutInflater mInflater;
	public List<T> mData = new ArrayList<T>();

	public BaseListAdapter(Activity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
	}

	public BaseListAdapter(Activity activity, List<T> data) {
		this(activity);
		if (data != null) {
			mData.addAll(data);
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public T getItem(int position) {
		if (position < 0 || position >= mData.size()) {
			return null;
		}
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<T> getData() {
		return mData;
	}

	public T getFirst() {
		return mData.size() > 0 ? mData.get(0) : null;
	}

	public void addData(T t) {
		mData.add(t);
		notifyDataSetChanged();
	}

	public void addData(List<T> data) {
		if (data != null) {
			mData.addAll(data);
		}
		notifyDataSetChanged();
	}

	/**
	 * 在列表前面加入数据（如聊天记录的上一页）
	 */
	public void addDataBefore(List<T> data) {
		if (data != null) {
			mData.addAll(0, data);
		}
		notifyDataSetChanged();
	}

	public void removeData(T t) {
		mData.remove(t);
		notifyDataSetChanged();
	}

	public void deleteAt(int position) {
		if (position >= 0 && position < mData.size()) {
			mData.remove(position);
		}
		notifyDataSetChanged();
	}

	public boolean contains(Object o) {
		return mData.contains(o);
	}

	public void clearAll() {
		mData.clear();
		notifyDataSetChanged();
	}

	public void clearAndAddData(List<T> data) {
		mData.clear();
		if (data != null) {
			mData.addAll(data);
		}
		notifyDataSetChanged();
	}
}
