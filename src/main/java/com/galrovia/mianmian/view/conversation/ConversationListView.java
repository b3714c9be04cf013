package com.galrovia.mianmian.view.conversation;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseActivity;
import com.galrovia.mianmian.base.BaseListAdapter;
import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.ViewHolder;
import com.galrovia.mianmian.util.rongyun.RongYunController;
import com.galrovia.mianmian.view.BaseView;
import com.galrovia.mianmian.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Home page 0: the conversations of ConversationManager, latest first. The normal ones are the
 * rows; the cared and the shielded ones are filed under two header rows that show their counts,
 * and tapping a header row unfolds or folds its conversations above the normal ones. While the
 * network is down a hint row shows on top. Tapping a row opens its chat; a long press opens
 * dialog 1033 (care or delete) for that row.
 */
public class ConversationListView extends BaseView implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private ConversationManager mConversationManager;
	private XListView mListView;
	private ImageView mImgEmptyHint;
	private ConversationAdapter mAdapter;

	private LinearLayout mContainerNoConnection;
	private View mViewNoConnection;

	private View mContainerCared;
	private TextView mTxtCaredCount;
	private TextView mTxtCaredMsgCount;
	private TextView mTxtShieldCount;
	private boolean mIsCaredShowing;
	private boolean mIsShieldShowing;

	/** 长按选中的会话，对话框1033的操作对象 */
	private ConversationBean mSelectedConversation;

	public ConversationListView(Activity activity) {
		super(activity);
	}

	@Override
	protected void initView() {
		mConversationManager = RongYunController.getInstance().getConversationManager();
		mListView = getViewById(R.id.listview);
		mImgEmptyHint = getViewById(R.id.img_listview_empty_hint);
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(false);

		mContainerNoConnection = (LinearLayout) mInflater.inflate(
				R.layout.view_listview_header_no_connection_container, null);
		mViewNoConnection = mInflater.inflate(R.layout.view_listview_header_no_connection_content,
				mContainerNoConnection, false);
		mListView.addHeaderView(mContainerNoConnection);

		View header = mInflater.inflate(R.layout.view_header_archived_shield_conversation, null);
		mContainerCared = MianUtil.getViewById(header, R.id.container_view_header_archived);
		mTxtCaredCount = MianUtil.getViewById(header, R.id.txt_view_header_archived_conversation_count);
		mTxtCaredMsgCount = MianUtil.getViewById(header, R.id.txt_view_header_archived_msg_total_count);
		mTxtShieldCount = MianUtil.getViewById(header, R.id.txt_view_header_shield_conversation_count);
		mContainerCared.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsCaredShowing = !mIsCaredShowing;
				refreshConversationList();
			}
		});
		mTxtShieldCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsShieldShowing = !mIsShieldShowing;
				refreshConversationList();
			}
		});
		mListView.addHeaderView(header);

		mAdapter = new ConversationAdapter(mActivity);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		refreshAfterNetConnectionStatusChanged();
		refreshAfterInit();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.view_conversation_listview;
	}

	/**
	 * Rebuilds the rows and the header counts from the manager's lists.
	 */
	public void refreshConversationList() {
		List<ConversationBean> cared = mConversationManager.getCaredConversationList();
		List<ConversationBean> shielded = mConversationManager.getShieldConversationList();
		List<ConversationBean> normal = mConversationManager.getCurrentConversationList();

		List<ConversationBean> rows = new ArrayList<ConversationBean>();
		if (mIsCaredShowing) {
			rows.addAll(cared);
		}
		if (mIsShieldShowing) {
			rows.addAll(shielded);
		}
		rows.addAll(normal);
		mAdapter.clearAndAddData(rows);

		mContainerCared.setVisibility(cared.isEmpty() ? View.GONE : View.VISIBLE);
		mTxtCaredCount.setText(mActivity.getString(R.string.cared_conversation) + "（" + cared.size() + "）");
		setCountText(mTxtCaredMsgCount, getUnreadCount(cared));

		mTxtShieldCount.setVisibility(shielded.isEmpty() ? View.GONE : View.VISIBLE);
		mTxtShieldCount.setText(mActivity.getString(R.string.sheild_conversation) + "（" + shielded.size() + "）");

		boolean isEmpty = cared.isEmpty() && shielded.isEmpty() && normal.isEmpty();
		mImgEmptyHint.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
	}

	/**
	 * Runs when ConversationManager has loaded its lists from the database.
	 */
	public void refreshAfterInit() {
		refreshConversationList();
		refreshNewMsgCount();
	}

	/**
	 * Sends the unread total of the normal and cared conversations (shielded ones take no
	 * messages) to Home's badge, and redraws the row counts.
	 */
	public void refreshNewMsgCount() {
		int count = getUnreadCount(mConversationManager.getCurrentConversationList())
				+ getUnreadCount(mConversationManager.getCaredConversationList());
		Intent intent = new Intent("BC_UPDATE_UNREAD_MSG_COUNT_TOTAL");
		intent.putExtra("unread_msg_count", count);
		mActivity.sendBroadcast(intent);

		setCountText(mTxtCaredMsgCount, getUnreadCount(mConversationManager.getCaredConversationList()));
		mAdapter.notifyDataSetChanged();
	}

	public void refreshAfterNetConnectionStatusChanged() {
		mContainerNoConnection.removeAllViews();
		if (!MianUtil.isNetworkConnected()) {
			mContainerNoConnection.addView(mViewNoConnection);
		}
	}

	/**
	 * Cares for the long-pressed conversation, or takes the care back when it is cared already.
	 */
	public void archivedConversationToCare() {
		if (mSelectedConversation != null) {
			mConversationManager.archivedConversationToCare(mSelectedConversation,
					mSelectedConversation.getIs_cared() != 1);
		}
	}

	public void deleteConversation() {
		if (mSelectedConversation != null) {
			mConversationManager.deleteConversation(mSelectedConversation);
			mSelectedConversation = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header rows have the id -1 and no item.
		ConversationBean bean = mAdapter.getItem((int) id);
		if (bean != null) {
			if (bean.getType() == 3) {
				MianUtil.startActivityChatGroup(mActivity, bean);
			} else {
				MianUtil.startActivityChat(mActivity, bean);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		ConversationBean bean = mAdapter.getItem((int) id);
		if (bean == null) {
			return false;
		}
		mSelectedConversation = bean;
		((BaseActivity) mActivity).showMyDialog(1033);
		return true;
	}

	private static int getUnreadCount(List<ConversationBean> list) {
		int count = 0;
		for (ConversationBean bean : list) {
			count += bean.getUnread_cont();
		}
		return count;
	}

	/** 0 hides the count; 100 and above shows "99+". */
	private static void setCountText(TextView txt, int count) {
		txt.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		txt.setText(count < 100 ? String.valueOf(count) : "99+");
	}

	/**
	 * A row: avatar, title, time of the last message, the last message and the unread count.
	 * Anonymous conversations the other side started show the anonymous avatars instead of a
	 * photo, as the chat screen does.
	 */
	private static class ConversationAdapter extends BaseListAdapter<ConversationBean> {

		public ConversationAdapter(Activity activity) {
			super(activity);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_conversation, null);
			}
			View root = ViewHolder.getViewById(convertView, R.id.container_item_conversation_root);
			ImageView imgAvatar = ViewHolder.getViewById(convertView, R.id.img_item_msg_avatar);
			TextView txtName = ViewHolder.getViewById(convertView, R.id.txt_item_msg_name);
			TextView txtTime = ViewHolder.getViewById(convertView, R.id.txt_item_msg_time);
			TextView txtContent = ViewHolder.getViewById(convertView, R.id.txt_item_msg_content);
			TextView txtNewCount = ViewHolder.getViewById(convertView, R.id.txt_item_msg_new_count);

			ConversationBean bean = mData.get(position);
			int type = bean.getType();
			boolean isAnonymousTa = type > 0 && type != 3 && bean.getIs_my_launched() != 1;
			if (!isAnonymousTa) {
				MianUtil.displayImageAvatarRound(imgAvatar, bean.getConversation_avatar_url());
			} else if (type == 2) {
				imgAvatar.setImageResource(R.drawable.img_avatar_anonymous);
			} else {
				imgAvatar.setImageResource(R.drawable.img_avatar_acquaintane);
			}
			root.setBackgroundResource(isAnonymousTa && type == 2
					? R.drawable.selector_conversation_item_anonymous_stranger : R.drawable.selector_fff_eee);

			txtName.setText(bean.getConversation_title());
			txtTime.setText(bean.getLast_time() > 0 ? MianUtil.getTimeString(String.valueOf(bean.getLast_time())) : "");
			txtContent.setText(TextUtils.isEmpty(bean.getLast_content()) ? "" : bean.getLast_content());
			setCountText(txtNewCount, bean.getUnread_cont());
			return convertView;
		}
	}
}
