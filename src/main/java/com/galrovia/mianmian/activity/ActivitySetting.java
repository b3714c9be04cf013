/*
 * Settings screen with seven fixed entries plus a logout footer, built on BaseListviewActivity,
 * which supplies the list, the adapter field and the data hooks. Each entry's position in getData
 * is the key onItemClick switches on to open a screen or start the inherited update check. Logout
 * asks for confirmation in dialog 1039 and then calls the server. Only on success does it clear
 * Session, open the login screen and finish.
 */
package com.galrovia.mianmian.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseDialogView;
import com.galrovia.mianmian.base.BaseListAdapter;
import com.galrovia.mianmian.base.BaseListviewActivity;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ActivitySetting extends BaseListviewActivity {

	@Override
	protected void initViews() {
		super.initViews();
		
		setPageTitle(R.string.setting);
		setLeftButDefaultListener();
		
		mShowNoUpdateToast = true;
		mListView.setDivider(null);
		mListView.setPullRefreshEnable(false);
	}

	@Override
	protected void initAdapter() {
		mAdapter = new SettingAdapter(this);
	}

	@Override
	protected void initHeaderView() {
		// Although this is the header hook, the logout view is added as a footer, so it sits below
		// the entries. Tapping it calls logout by name.
		View view = mInflater.inflate(R.layout.view_setting_logout, null);
		MianUtil.getViewById(view, R.id.txt_view_setting_logout, "logout", mActivityThis);
		mListView.addFooterView(view);
	}

	protected void logout() {
		showMyDialog(1039);
	}

	@Override
	protected Dialog createDialog(int id) {
		// The base class is asked first, and only ids it returns null for are built below.
		Dialog dialog = super.createDialog(id);
		if (dialog == null) {
			switch (id) {
			case 1039:
				BaseDialogView dialogView = new BaseDialogView(mActivityThis, R.string.logout_hint);
				dialogView.setTitleText(R.string.logout);
				dialogView.setOkButton(R.string.logout_confirm, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dismissMyDialog(1039);
						// Closes the confirm dialog and shows a loading dialog that cannot be
						// cancelled while the logout request runs.
						showLoadingDialogNotCancelable();
						
						new SimpleTask<NormalResultBean>() {
							@Override
							protected NormalResultBean doInBackGround() {
								return MianApp.getApi().logout();
							}

							@Override
							protected void onPostExcute(NormalResultBean t) {
								if (t.getState()) {
									// Session is cleared before the login screen opens.
									Session.logout();
									MianUtil.startActivity(mActivityThis, ActivityLoginPre.class);
									finish("BC_FINISH_ACTIVITY_AFTER_LOGOUT");
								} else {
									String msg = t.getMsg();
									// Falls back to a fixed message when the server gives none.
									if (TextUtils.isEmpty(msg)) {
										msg = "退出登录失败";
									}
									
									MianUtil.showToast(msg);
								}
								
								// Runs after both success and failure.
								dismissLoadingDialogNotCancelable();
							}
						};
					}
				});
				dialog = dialogView.getDialog();
				break;

			default:
				break;
			}
		}
		
		return dialog;
	}
	
	/**
	 * 默认获取所有数据
	 */
	@Override
	protected void getData() {
		// This order is the index onItemClick switches on, so reordering rows means changing that
		// switch too. Rows 0, 2 and 4 pass isTop true to start a new group, and every row uses the
		// default right arrow.
		List<SettingBean> data = new ArrayList<SettingBean>();
		data.add(new SettingBean(R.drawable.img_setting_msg_remind, R.string.msg_remind_setting, true));
		data.add(new SettingBean(R.drawable.img_setting_setting, R.string.password_setting));
		data.add(new SettingBean(R.drawable.img_setting_blacklist, R.string.blacklist_management, true));
		data.add(new SettingBean(R.drawable.img_setting_hide_friends, R.string.hide_friends_management));
		data.add(new SettingBean(R.drawable.img_setting_about, R.string.about_mianmian, true));
		data.add(new SettingBean(R.drawable.img_setting_feedback, R.string.feedback));
		data.add(new SettingBean(R.drawable.img_setting_check_update, R.string.check_update));
		
		mAdapter.addData(data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id is used as the index; a null item returns before any navigation.
		int index = (int) id;
		SettingBean bean = (SettingBean) mAdapter.getItem(index);
		if (bean == null) {
			return;
		}
		
		switch (index) {
		case 0:
			MianUtil.startActivity(this, ActivitySettingMsgRemind.class);
			break;
			
		case 1:
			MianUtil.startActivity(this, ActivityChangePassword.class);
			break;
		case 2:
			MianUtil.startActivity(this, ActivityBlacklist.class);
			break;
			
		case 3:
			MianUtil.startActivity(this, ActivityHideFriends.class);
			break;
			
		case 4:
			MianUtil.startActivity(this, ActivityAbout.class);
			break;
			
		case 5:
			// These are the same keys ActivityProfileItemEdit reads, here with a 500-character
			// limit.
			Bundle bundle = new Bundle();
			bundle.putString("hint", getString(R.string.feedback_hint));
			bundle.putInt("limit_count", 500);
			MianUtil.startActivity(this, ActivityFeedback.class, bundle);
			break;
			
		case 6:
			checkUpdate();
			break;

		default:
			break;
		}
	}

	public static class SettingAdapter extends BaseListAdapter<SettingBean> {

		public SettingAdapter(Activity activity) {
			super(activity);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.item_setting, null);
			
			View viewTop = ViewHolder.getViewById(convertView, R.id.container_item_setting_top);
			View viewLine = ViewHolder.getViewById(convertView, R.id.view_item_setting_line);
			TextView txtName = ViewHolder.getViewById(convertView, R.id.txt_item_setting_name);
			ImageView imgDrawableLeft = ViewHolder.getViewById(convertView, R.id.img_item_setting_drawable);
			ImageView imgDrawableRight = ViewHolder.getViewById(convertView, R.id.img_item_setting_arrow);
			
			SettingBean bean = mData.get(position);
			
			imgDrawableLeft.setImageResource(bean.imgResId);
			imgDrawableRight.setImageResource(bean.drawableRightResId);
			imgDrawableRight.setSelected(bean.isSeleted);
			
			// A top row shows the top edge and hides the separator line, and every other row shows
			// the line instead.
			viewTop.setVisibility(bean.isTop ? View.VISIBLE : View.GONE);
			viewLine.setVisibility(bean.isTop ? View.GONE : View.VISIBLE);
			txtName.setText(mActivity.getString(bean.nameResId));
			
			return convertView;
		}

	}

	/**
	 * Every constructor chains to the four-argument one. The shorter forms default the right icon
	 * to img_arrow_right and isTop to false, and isSeleted stays false unless the five-argument
	 * form is used.
	 */
	public class SettingBean {
		/** 左提示图标 */
		private int imgResId;
		/** 名字 */
		private int nameResId;
		/** 是否有上边缘 */
		private boolean isTop;
		/** 右提示图标 */
		private int drawableRightResId;
		/** 右边按钮是否被选中 */
		private boolean isSeleted;

		public SettingBean(int imgResId, int nameResId, int drawableRightResId, boolean isTop) {
			this.imgResId = imgResId;
			this.nameResId = nameResId;
			this.isTop = isTop;
			this.drawableRightResId = drawableRightResId;
		}

		public SettingBean(int imgResId, int nameResId, int drawableRightResId, boolean isTop, boolean isSelected) {
			this(imgResId, nameResId, drawableRightResId, isTop);
			this.isSeleted = isSelected;
		}

		public SettingBean(int imgResId, int nameResId, boolean isTop) {
			this(imgResId, nameResId, R.drawable.img_arrow_right, isTop);
		}

		public SettingBean(int imgResId, int nameResId) {
			this(imgResId, nameResId, false);
		}

	}
}
