/*
 * Shows the message-reminder settings as three switch rows and writes each toggle straight to
 * Setting. getData builds the rows in a fixed order from the current Setting values. onItemClick
 * depends on that order: it uses the clicked row's id as the index that picks which setting
 * receives the switch image's new selected state.
 */
package com.galrovia.mianmian.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.galrovia.mianmian.R;
import com.galrovia.mianmian.config.Setting;
import com.galrovia.mianmian.util.MianUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息提示设置
 */
public class ActivitySettingMsgRemind extends ActivitySetting {

	@Override
	protected void initViews() {
		super.initViews();
		setPageTitle(R.string.msg_remind_setting);
	}

	@Override
	protected void getData() {
		// Row order must match the cases in onItemClick: 0 is new-message push, 1 is vibrate, 2 is
		// sound.
		List<SettingBean> data = new ArrayList<SettingBean>();
		data.add(new SettingBean(R.drawable.img_setting_new_msg_remind, R.string.new_msg_remind,
				R.drawable.selector_switch, true, Setting.isNewMsgPushEnabled()));
		data.add(new SettingBean(R.drawable.img_setting_new_msg_remind_vibrate,
				R.string.new_msg_remind_vibrate, R.drawable.selector_switch, false,
				Setting.isVibrateEnabled()));
		data.add(new SettingBean(R.drawable.img_setting_sound_remind, R.string.remind_sound_switch,
				R.drawable.selector_switch, true, Setting.isSoundEnabled()));
		mAdapter.addData(data);
	}

	/**
	 * Empty override, so this page adds nothing in the header hook.
	 */
	@Override
	protected void initHeaderView() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id serves as both the adapter index and the switch case, so a row added above
		// these three would shift every case.
		int index = (int) id;
		SettingBean bean = (SettingBean) mAdapter.getItem(index);
		if (bean != null) {
			ImageView img = (ImageView) MianUtil.findViewById(view, R.id.img_item_setting_arrow);
			if (img != null) {
				switch (index) {
				case 0:
					// Flip the image first, then save its selected state, so the stored value
					// always matches what the switch shows.
					img.setSelected(!img.isSelected());
					Setting.setNewMsgPushEnabled(img.isSelected());
					break;
				case 1:
					img.setSelected(!img.isSelected());
					Setting.setVibrateEnabled(img.isSelected());
					break;
				case 2:
					img.setSelected(!img.isSelected());
					Setting.setSoundEnabled(img.isSelected());
					break;
				default:
					break;
				}

			}
		}
	}
}
