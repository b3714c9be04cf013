/*
 * Keeps one SparseArray per row in the row's tag, keyed by view id, and fills it on the first
 * lookup. A recycled row therefore runs findViewById once per id.
 */
package com.galrovia.mianmian.util;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * Looks up the views of an adapter row once and keeps them in the row's tag.
 */
public class ViewHolder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T getViewById(View row, int id) {
		// Any tag of another type is replaced by the cache.
		SparseArray<View> holder = row.getTag() instanceof SparseArray ? (SparseArray<View>) row.getTag() : null;
		if (holder == null) {
			holder = new SparseArray<View>();
			row.setTag(holder);
		}
		View view = holder.get(id);
		if (view == null) {
			view = row.findViewById(id);
			// A missing id stores null, so it is searched again on the next call.
			holder.put(id, view);
		}
		return (T) view;
	}

	public static TextView getTextViewById(View row, int id) {
		return getViewById(row, id);
	}

	public static TextView getTextViewById(View row, int id, CharSequence text) {
		TextView txt = getViewById(row, id);
		txt.setText(text);
		return txt;
	}
}
