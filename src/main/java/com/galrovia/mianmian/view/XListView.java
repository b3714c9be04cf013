package com.galrovia.mianmian.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView with pull-to-refresh. Its own header (XListViewHeader) is the first header row: pulling
 * down at the top makes it taller, and releasing past its content height calls onRefresh until
 * stopRefresh. It has no load-more footer, so the list ends at its last row.
 */
public class XListView extends ListView {

	/** 手指移动1.8像素，头部长高1像素 */
	private static final float OFFSET_RADIO = 1.8f;

	private XListViewHeader mHeaderView;

	private IXListViewListener mListener;

	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing;

	private float mLastY = -1;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeaderView = new XListViewHeader(context);
		addHeaderView(mHeaderView);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setListViewType(XListViewHeader.ListViewType type) {
		mHeaderView.setListViewType(type);
	}

	/**
	 * Turning it off hides the header content but leaves a running refresh open, so stopRefresh
	 * and stopRefreshRightNow still close it and report its height.
	 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderView.setContentVisible(enable);
	}

	/** Every caller turns load-more off, and there is no footer to show it. */
	public void setPullLoadEnable(boolean enable) {
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			stopRefreshRightNow();
		}
	}

	/**
	 * Ends the refresh at once and returns the header height that was showing (px). A caller that
	 * prepends rows uses it to keep the old top row where it was.
	 */
	public int stopRefreshRightNow() {
		int offset = mHeaderView.getVisibleHeight();
		mPullRefreshing = false;
		mHeaderView.setVisibleHeight(0);
		mHeaderView.setState(XListViewHeader.STATE_NORMAL);
		return offset;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// At the top a pull grows the header, and pushing back shrinks it.
			if (canPull() && (mHeaderView.getVisibleHeight() > 0 || deltaY > 0)) {
				int height = mHeaderView.getVisibleHeight() + (int) (deltaY / OFFSET_RADIO);
				mHeaderView.setVisibleHeight(height);
				mHeaderView.setState(height > mHeaderView.getContentHeight()
						? XListViewHeader.STATE_READY : XListViewHeader.STATE_NORMAL);
				setSelection(0);
			}
			break;
		default:
			mLastY = -1;
			if (canPull()) {
				if (mHeaderView.getVisibleHeight() > mHeaderView.getContentHeight()) {
					mPullRefreshing = true;
					mHeaderView.setVisibleHeight(mHeaderView.getContentHeight());
					mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else {
					mHeaderView.setVisibleHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean canPull() {
		return mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0;
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
