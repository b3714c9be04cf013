package com.galrovia.mianmian.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrovia.mianmian.R;

/**
 * Pull-to-refresh header of XListView. Its visible height follows the drag; the content (arrow,
 * spinner, status text) keeps its own height at the bottom, so it slides into view.
 */
public class XListViewHeader extends LinearLayout {

	public enum ListViewType {
		/** 普通列表：箭头和“下拉刷新/松开刷新/正在刷新” */
		TYPE_NORMAL,
		/** 聊天记录：只转圈，下拉加载更早的消息 */
		TYPE_CHAT
	}

	public static final int STATE_NORMAL = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_REFRESHING = 2;

	private View mContainer;
	private View mContent;
	private ImageView mImgArrow;
	private ProgressBar mProgressBar;
	private TextView mTxtStatus;
	private ListViewType mType = ListViewType.TYPE_NORMAL;
	private int mState;

	public XListViewHeader(Context context) {
		super(context);
		mContainer = LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		// The container starts with no height: the header is hidden until pulled.
		addView(mContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		mContent = mContainer.findViewById(R.id.xlistview_header_content);
		mImgArrow = mContainer.findViewById(R.id.img_xlistview_header);
		mProgressBar = mContainer.findViewById(R.id.xlistview_header_progressbar);
		mTxtStatus = mContainer.findViewById(R.id.txt_xlistview_header_status);
		setState(STATE_NORMAL);
	}

	public void setListViewType(ListViewType type) {
		mType = type;
		setState(mState);
	}

	public void setState(int state) {
		mState = state;
		if (mType == ListViewType.TYPE_CHAT) {
			mImgArrow.setVisibility(View.GONE);
			mTxtStatus.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			return;
		}
		mTxtStatus.setVisibility(View.VISIBLE);
		mImgArrow.setVisibility(state == STATE_REFRESHING ? View.GONE : View.VISIBLE);
		mProgressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		// The arrow points down while pulling and up once releasing would refresh.
		mImgArrow.setRotation(state == STATE_READY ? 180 : 0);
		if (state == STATE_READY) {
			mTxtStatus.setText(R.string.release_refresh);
		} else if (state == STATE_REFRESHING) {
			mTxtStatus.setText(R.string.refreshing);
		} else {
			mTxtStatus.setText(R.string.pull_refresh);
		}
	}

	public void setContentVisible(boolean visible) {
		mContent.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Height to pull past before a release refreshes, and the height kept while refreshing.
	 */
	public int getContentHeight() {
		return mContent.getLayoutParams().height;
	}

	public void setVisibleHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContainer.getLayoutParams();
		lp.height = Math.max(height, 0);
		mContainer.setLayoutParams(lp);
	}

	public int getVisibleHeight() {
		return mContainer.getLayoutParams().height;
	}
}
