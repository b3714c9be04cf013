/*
 * Shows a fixed list of complaint reasons under a header and lets the user toggle any number of
 * them, then sends them to the server for the group passed in the intent. Each tap flips a row's
 * flag and adds or removes its name in mComplainReasons, so the two stay in step and the list
 * keeps tap order. The title-bar OK button calls doOk, which joins the chosen reasons into one
 * string and submits them in a background task. The page closes on success; otherwise it shows the
 * server message.
 */
package com.galrovia.mianmian.activity.group;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseListAdapter;
import com.galrovia.mianmian.base.BaseListviewActivity;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ActivityGroupComplain extends BaseListviewActivity {

	private String mGroupId;
	/**
	 * Reason names in the order they were picked; doOk joins them in this order.
	 */
	List<String> mComplainReasons = new ArrayList<String>();

	@Override
	protected void initViewsInSubclass() {
		mGroupId = getIntent().getStringExtra("group_id");
		setLeftButDefaultListener();
		setPageTitle(R.string.group_complain);
		getTextviewById(R.id.txt_title_bar_right, R.string.ok, "doOk", mActivityThis).setVisibility(View.VISIBLE);
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
	}

	/**
	 * Blocks a second submit while one is still running; it is cleared in onPostExcute on both
	 * success and failure.
	 */
	boolean mIsComplaining;

	public void doOk() {
		if (mComplainReasons.size() == 0) {
			MianUtil.showToast(R.string.group_pls_select_complain_reason);
		} else {
			if (!mIsComplaining) {
				mIsComplaining = true;
				showLoadingDialog();
				// Each reason gets a full-width comma after it and the last one is then removed,
				// so picks "A" then "B" give "A，B". The emptiness check above guarantees there is
				// a character to delete.
				StringBuffer sb = new StringBuffer();
				for (String reason : mComplainReasons) {
					sb.append(reason).append("，");
				}
				sb.deleteCharAt(sb.length() - 1);
				final String reason = sb.toString();

				new SimpleTask<NormalResultBean>() {

					@Override
					protected NormalResultBean doInBackGround() {
						return MianApp.getApi().complainGroup(mGroupId, reason);
					}

					@Override
					protected void onPostExcute(NormalResultBean t) {
						if (t.getState()) {
							MianUtil.showToast(R.string.complaining_success);
							finish();
						} else {
							MianUtil.showToast(t.getMsg());
						}
						mIsComplaining = false;
						dismissLoadingDialog();
					}
				};

			} else {
				MianUtil.showToast(R.string.complaining_pls_wait);
			}
		}

	}

	@Override
	protected void initHeaderView() {
		View header = mInflater.inflate(R.layout.view_header_group_complain, null);
		mListView.addHeaderView(header);
	}

	@Override
	protected void initAdapter() {
		mAdapter = new GroupComplainAdapter(mActivityThis);
	}

	@Override
	protected void getData() {
		List<GroupComplainBean> list = new ArrayList<GroupComplainBean>();
		list.add(new GroupComplainBean("负能量"));
		list.add(new GroupComplainBean("广告刷屏"));
		list.add(new GroupComplainBean("爆粗口"));
		list.add(new GroupComplainBean("政治"));
		list.add(new GroupComplainBean("淫秽"));
		mAdapter.addData(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter is indexed by the row id rather than the raw list position.
		position = (int) id;
		GroupComplainBean bean = (GroupComplainBean) mAdapter.getItem(position);
		if (bean != null) {
			boolean isSelected = bean.isSelected;
			// List membership is toggled by name, and the bean flag is inverted, so both reflect
			// the same choice after the tap.
			if (mComplainReasons.contains(bean.name)) {
				mComplainReasons.remove(bean.name);
			} else {
				mComplainReasons.add(bean.name);
			}

			bean.isSelected = !isSelected;
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Holds one reason's text and whether it is currently picked; the adapter reads both fields
	 * directly.
	 */
	private class GroupComplainBean {
		private String name;
		private boolean isSelected;

		public GroupComplainBean(String name) {
			this.name = name;
		}

	}

	private static class GroupComplainAdapter extends BaseListAdapter<GroupComplainBean> {
		public GroupComplainAdapter(Activity activity) {
			super(activity);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_group_complain, null);
			}
			GroupComplainBean bean = mData.get(pos);
			TextView txt = ViewHolder.getTextViewById(convertView, R.id.txt_item_group_complian, bean.name);
			// The selected state of the text view shows whether the reason is picked, and it is
			// set on every bind because rows are recycled.
			txt.setSelected(bean.isSelected);
			return convertView;
		}

	}
}
