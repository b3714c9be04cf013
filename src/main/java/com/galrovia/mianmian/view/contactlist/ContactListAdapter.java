/*
 * Renders each FriendBean row of the contact list and shows a letter section header only when a
 * row's first spell character differs from the row above, with digit-only characters folded into
 * "#". Rows with a non-empty user id show the friend's signature (or a fixed default text) and a
 * sex icon; other rows show the phone number and a non-registered icon.
 */
package com.galrovia.mianmian.view.contactlist;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseListAdapter;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.ViewHolder;

import java.util.List;

public class ContactListAdapter extends BaseListAdapter<FriendBean> {

	public ContactListAdapter(Activity context, List<FriendBean> data) {
		super(context, data);
	}

	public ContactListAdapter(Activity context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_contact_list_with_index, null);
		}

		TextView tv_catalog = ViewHolder.getViewById(convertView, R.id.txt_item_contact_list_alpha);
		TextView tv_nick = ViewHolder.getViewById(convertView, R.id.txt_item_contact_list_name);
		TextView tv_mobile = ViewHolder.getViewById(convertView, R.id.txt_item_contact_list_phone);
		ImageView imgAvatar = ViewHolder.getViewById(convertView, R.id.img_item_contact_avatar);
		ImageView imgSex = ViewHolder.getViewById(convertView, R.id.img_item_contact_sex);
		ImageView imgGroup = ViewHolder.getViewById(convertView, R.id.img_item_contact_group);

		// The header is decided by comparing this row's catalog with the previous row's. For
		// example, names whose catalogs run A, A, B show a header at positions 0 and 2 and hide it
		// at position 1.
		FriendBean bean = mData.get(position);

		String catalog = MianUtil.getFirstSpellCharacter(bean.getName());
		if (TextUtils.isDigitsOnly(catalog)) {
			catalog = "#";
		}

		// Row 0 has no previous row, so its header is always shown.
		if (position == 0) {
			tv_catalog.setVisibility(View.VISIBLE);
			tv_catalog.setText(catalog);
		} else {
			String lastCatalog = MianUtil.getFirstSpellCharacter(mData.get(position - 1).getName());
			if (TextUtils.isDigitsOnly(lastCatalog)) {
				lastCatalog = "#";
			}
			if (catalog.equals(lastCatalog)) {
				tv_catalog.setVisibility(View.GONE);
			} else {
				tv_catalog.setVisibility(View.VISIBLE);
				tv_catalog.setText(catalog);
			}
		}

		String userId = bean.getUserId();

		// Visibilities are reset on every call because convertView may be recycled from a row that
		// hid the sex icon or changed the group icon.
		imgGroup.setVisibility(View.INVISIBLE);
		imgSex.setVisibility(View.VISIBLE);

		if (!TextUtils.isEmpty(userId)) {
			String sign = bean.getSignature();
			if (TextUtils.isEmpty(sign)) {
				sign = "我不爱签名，只爱面面君";
			}
			tv_mobile.setText(sign);
			String sex = bean.getSex();
			if (TextUtils.isEmpty(sex)) {
				imgSex.setVisibility(View.GONE);
			} else {
				// A sex of "0" gives the male icon; any other non-empty value gives the female
				// icon.
				if (bean.getSex().equals("0")) {
					imgSex.setImageResource(R.drawable.img_contact_list_sex_male);
				} else {
					imgSex.setImageResource(R.drawable.img_contact_list_sex_female);
				}
			}
		} else {
			imgSex.setImageResource(R.drawable.img_contact_list_non_register);
			tv_mobile.setText(bean.getPhoneNumber());
		}

		MianUtil.displayImageAvatarRound(imgAvatar, bean.getPhotoUri());
		tv_nick.setText(bean.getName());

		return convertView;
	}
}
