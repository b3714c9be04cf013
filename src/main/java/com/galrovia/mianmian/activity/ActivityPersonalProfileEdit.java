/*
 * Shows the signed-in user's nickname, sex, region, birthday and signature as a list read from
 * Session, and lets the user edit each one. Tapping a row opens a text or city screen for a
 * result, or shows a sex or date dialog. The chosen value goes into the row's ProfileItem first,
 * and then update sends it to the server. Only after the server reports success are the sent
 * fields copied into Session, followed by a refresh broadcast. For each field the row index and
 * the request code are the same number, which is how each result finds its row.
 */
package com.galrovia.mianmian.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseActivity;
import com.galrovia.mianmian.base.BaseListAdapter;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.bean.UserProfileBean;
import com.galrovia.mianmian.bean.UserProfileBean.ProfileItem;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.ViewHolder;
import com.galrovia.mianmian.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ActivityPersonalProfileEdit extends BaseActivity implements AdapterView.OnItemClickListener {
	private XListView mListView;
	private MyAdapter mAdapter;

	@Override
	protected void initViews() {
		setLeftButDefaultListener();
		setPageTitle(R.string.edit_profile);

		mListView = getViewById(R.id.listview_activity_personal_profile_edit);

		// The list is built once from Session. Later edits change these ProfileItem objects in
		// place, and notifyDataSetChanged redraws them.
		mAdapter = new MyAdapter(this, getItemData());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setPullRefreshEnable(false);
		mListView.setDivider(null);
	}

	/**
	 * Sends only the keys in map, so each caller puts in just the one field it changed. On
	 * success, each known key present in map is copied into Session. On failure, the server
	 * message is shown as a toast.
	 */
	public void update(final Map<String, String> map) {
		showLoadingDialog();
		new SimpleTask<NormalResultBean>() {
			@Override
			protected NormalResultBean doInBackGround() {
				return MianApp.getApi().updateUserInfo(map);
			}

			@Override
			protected void onPostExcute(NormalResultBean t) {
				if (t.getState()) {
					// Wrapping the map in a JSONObject lets optString(key, null) return null for
					// keys the caller did not send, so those Session values are left unchanged.
					JSONObject obj = new JSONObject(map);
					String change = null;

					change = obj.optString("user_sex", null);
					if (change != null) {
						Session.setUserSex(change);
					}

					change = obj.optString("user_birth_time", null);
					if (change != null) {
						Session.setUserBirthday(change);
					}

					change = obj.optString("user_name", null);
					if (change != null) {
						Session.setUserName(change);
					}

					change = obj.optString("user_address", null);
					if (change != null) {
						Session.setUserAddress(change);
					}

					change = obj.optString("user_sign", null);
					if (change != null) {
						Session.setUserSign(change);
					}

					// Sent only on success and after Session holds the new values, so receivers
					// read the updated profile.
					sendBroadcast(new Intent("BC_UPDATE_AFTER_UPDATE_USER_PROFILE"));
				} else {
					MianUtil.showToast(t.getMsg());
				}

				dismissLoadingDialog();
			}
		};
	}

	/**
	 * The order here fixes each field's index: 0 nickname, 1 sex, 2 region, 3 birthday, 4
	 * signature. onItemClick, the dialog callbacks and onActivityResult all depend on these
	 * indexes.
	 */
	private List<ProfileItem> getItemData() {
		List<ProfileItem> list = new ArrayList<UserProfileBean.ProfileItem>();
		list.add(new ProfileItem("昵称", Session.getUserName(), true));
		list.add(new ProfileItem("性别", Session.getUserSex(), true));
		list.add(new ProfileItem("地区", Session.getUserAddress(), true));
		list.add(new ProfileItem("生日", Session.getUserBirthday(), true));
		list.add(new ProfileItem("个性签名", Session.getUserSign(), true));
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id, not the view position, is used both as the item index and as the switch key.
		final int pos = (int) id;
		ProfileItem item = mAdapter.getItem(pos);
		if (item == null)
			return;

		// ActivityProfileItemEdit reads title, content, hint and limit_count; here the limit is 15
		// characters for a nickname and 50 for a signature.
		Bundle bundle = new Bundle();
		bundle.putString("title", item.getName());
		bundle.putString("content", item.getValue());
		switch (pos) {
		case 0:
			bundle.putString("hint", "请输入昵称");
			bundle.putInt("limit_count", 15);
			MianUtil.startActivityForResult(this, ActivityProfileItemEdit.class, bundle, 0);
			break;
		case 1:
			// Dialog 1025 is the sex picker and 1026 the date picker. onPrepareDialog presets each
			// one, and onSexSelected or onDateSelected receives the choice.
			showMyDialog(1025);
			break;
		case 2:
			MianUtil.startActivityForResult(this, ActivityChooseCity.class, bundle, 2);
			break;
		case 3:
			showMyDialog(1026);
			break;
		case 4:
			bundle.putString("hint", "你的签名，与众不同");
			bundle.putInt("limit_count", 50);
			MianUtil.startActivityForResult(this, ActivityProfileItemEdit.class, bundle, 4);
			break;

		default:
			break;
		}

	}

	@Override
	protected void onSexSelected(int position) {
		// Position 0 maps to "男" and any other position to "女". The same position, as "0" or "1",
		// is sent as user_sex.
		mAdapter.getItem(1).setValue(position == 0 ? "男" : "女");
		mAdapter.notifyDataSetChanged();

		// No request is sent when the picked sex equals the one already in Session.
		if (!Session.getUserSex().equals(mAdapter.getItem(1).getValue())) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("user_sex", position + "");
			update(map);
		}
	}

	@Override
	protected void onDateSelected(final int year, int month, final int day) {
		// DatePicker months start at 0, so one is added. Month and day are zero-padded to two
		// digits, e.g. 1995, 2, 7 becomes "1995/03/07".
		month++;
		String append_month = month > 9 ? "" : "0";
		String append_day = day > 9 ? "" : "0";
		final String birthday = year + "/" + append_month + month + "/" + append_day + day;

		mAdapter.getItem(3).setValue(birthday);
		mAdapter.notifyDataSetChanged();

		if (!birthday.equals(Session.getUserBirthday())) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("user_birth_time", birthday);
			update(map);
		}
	}

	@Deprecated
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 1025:
			TextView txtMale = (TextView) dialog.findViewById(R.id.txt_view_dialog_sex_male);
			TextView txtFemale = (TextView) dialog.findViewById(R.id.txt_view_dialog_sex_female);

			if (mAdapter.getItem(1).getValue().equals("男")) {
				txtMale.setSelected(true);
				txtFemale.setSelected(false);
			} else {
				txtMale.setSelected(false);
				txtFemale.setSelected(true);
			}
			break;
		case 1026:
			DatePicker picker = (DatePicker) dialog.findViewById(R.id.datepicker_view_dialog_select_date);
			// Reverses the format built in onDateSelected: "1995/03/07" splits into 1995, 3 and 7,
			// and the month goes back to 2 for the picker.
			String[] dates = mAdapter.getItem(3).getValue().split("/");
			picker.init(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]) - 1, Integer.parseInt(dates[2]), null);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			switch (requestCode) {
			case 0:
				String newName = data.getStringExtra("content");
				// An empty nickname is ignored. The address and signature cases below send
				// whatever text came back.
				if (!TextUtils.isEmpty(newName)) {
					mAdapter.getItem(0).setValue(newName);

					Map<String, String> map = new HashMap<String, String>();
					map.put("user_name", newName);
					update(map);
				}
				break;
			case 2:
				String newAddress = data.getStringExtra("content");
				mAdapter.getItem(2).setValue(newAddress);

				Map<String, String> map = new HashMap<String, String>();
				map.put("user_address", newAddress);
				update(map);
				break;
			case 4:
				String newSign = data.getStringExtra("content");
				mAdapter.getItem(4).setValue(newSign);

				// The map declared in case 2 is in scope here but is not assigned on this path, so
				// a new map is created.
				map = new HashMap<String, String>();
				map.put("user_sign", newSign);
				update(map);
				break;

			default:
				break;
			}

			// Redraws after any accepted result, which covers the rows changed in place above.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_personal_profile_edit;
	}

	private static class MyAdapter extends BaseListAdapter<ProfileItem> {

		public MyAdapter(Activity activity, List<ProfileItem> list) {
			super(activity, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and then reused. Every call resets gravity, arrow and
			// background, because a reused view may still carry another row's state.
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.view_profile_item, null);

			TextView txtName = ViewHolder.getViewById(convertView, R.id.txt_profile_item_name);
			TextView txtValue = ViewHolder.getViewById(convertView, R.id.txt_profile_item_value);
			ImageView imgArrow = ViewHolder.getViewById(convertView, R.id.img_profile_item_arrow);
			View container = ViewHolder.getViewById(convertView, R.id.container_profile_item);

			txtValue.setGravity(Gravity.RIGHT);
			ProfileItem item = mData.get(position);
			imgArrow.setVisibility(item.isEditable() ? View.VISIBLE : View.GONE);
			if (item.isEditable()) {
				container.setBackgroundResource(R.drawable.selector_fff_eee);
			}else{
				container.setBackgroundColor(Color.WHITE);
			}

			txtName.setText(item.getName());
			txtValue.setText(item.getValue());
			return convertView;
		}

	}
}
