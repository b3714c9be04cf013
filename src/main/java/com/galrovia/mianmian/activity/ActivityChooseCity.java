/*
 * getData reads the asset into mRegions and then copies that list into the adapter, so both hold
 * the same regions in the same order. getAlphaIndex searches mRegions and returns a position in
 * that order, or -1. Lines without a space are skipped.
 */
package com.galrovia.mianmian.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseListAdapter;
import com.galrovia.mianmian.base.BaseListviewWithLetterIndexActivity;
import com.galrovia.mianmian.util.ViewHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择地区：a letter-indexed list of the regions in assets/regions.txt (one "letter name" per
 * line, in letter order). A tap returns the name as "content" with RESULT_OK.
 */
public class ActivityChooseCity extends BaseListviewWithLetterIndexActivity {
	/**
	 * Kept in the same order as the adapter's rows, which lets getAlphaIndex turn a letter into a
	 * row position.
	 */
	private List<Region> mRegions = new ArrayList<Region>();

	@Override
	protected void initViews() {
		super.initViews();
		setPageTitle(R.string.choose_city);
	}

	@Override
	protected void initAdapter() {
		mAdapter = new CityAdapter(this);
	}

	@Override
	protected void getData() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(
					"regions.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// The limit of 2 keeps spaces inside the name: "H Hong Kong" gives alpha "H" and
				// name "Hong Kong".
				String[] parts = line.trim().split(" ", 2);
				// Blank lines and lines without a space give one part and are dropped.
				if (parts.length == 2) {
					mRegions.add(new Region(parts[0], parts[1]));
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs even after a read error, so the list shows whatever lines were read before it.
		mAdapter.clearAndAddData(mRegions);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id is the data index, so the header and footer rows give null.
		Region region = (Region) mAdapter.getItem((int) id);
		if (region != null) {
			Intent intent = new Intent();
			intent.putExtra("content", region.name);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public int getAlphaIndex(String key) {
		int size = mRegions.size();
		for (int i = 0; i < size; i++) {
			// Matches by prefix and the first hit wins, which is the first region of that letter
			// because the file is grouped by letter.
			if (mRegions.get(i).alpha.startsWith(key)) {
				return i;
			}
		}
		return -1;
	}

	private static class Region {
		String alpha;
		String name;

		Region(String alpha, String name) {
			this.alpha = alpha;
			this.name = name;
		}
	}

	private static class CityAdapter extends BaseListAdapter<Region> {

		public CityAdapter(Activity activity) {
			super(activity);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows skip inflation, and ViewHolder keeps their view lookups in the row's
			// tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_city_choose, null);
			}
			TextView txtAlpha = ViewHolder.getViewById(convertView, R.id.txt_item_city_choose_alpha);
			TextView txtName = ViewHolder.getViewById(convertView, R.id.txt_item_city_choose_name);
			Region region = mData.get(position);
			// The letter shows above the first region of each letter.
			if (position == 0 || !region.alpha.equals(mData.get(position - 1).alpha)) {
				txtAlpha.setVisibility(View.VISIBLE);
				txtAlpha.setText(region.alpha);
			} else {
				// Hidden explicitly, because a recycled convertView may still show the letter of
				// an earlier row.
				txtAlpha.setVisibility(View.GONE);
			}
			txtName.setText(region.name);
			return convertView;
		}
	}
}
