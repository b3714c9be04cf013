package com.galrovia.mianmian.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galrovia.mianmian.R;

/**
 * ListView with pull-to-refresh and load-more. Its own header (XListViewHeader) is the first
 * header row: pulling down at the top makes it taller, and releasing past its content height
 * calls onRefresh until stopRefresh. With pull-load on, a footer shows and reaching the bottom
 * (or tapping the footer) calls onLoadMore.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** 手指移动1.8像素，头部长高1像素 */
	private static final float OFFSET_RADIO = 1.8f;

	private XListViewHeader mHeaderView;
	private View mFooterView;
	private View mFooterContent;
	private boolean mIsFooterAdded;

	private IXListViewListener mListener;
	private OnScrollListener mScrollListener;

	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad;
	private boolean mPullRefreshing;
	private boolean mIsAtBottom;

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
		super.setOnScrollListener(this);
		mHeaderView = new XListViewHeader(context);
		addHeaderView(mHeaderView);

		mFooterView = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterContent.setVisibility(View.GONE);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onLoadMore();
				}
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, before the first adapter.
		if (!mIsFooterAdded) {
			mIsFooterAdded = true;
			addFooterView(mFooterView);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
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

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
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

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Load-more fires once each time the last row comes into view, and only when there are
		// rows besides the headers and footers.
		boolean isAtBottom = totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount;
		if (isAtBottom && !mIsAtBottom && mEnablePullLoad && mListener != null) {
			mListener.onLoadMore();
		}
		mIsAtBottom = isAtBottom;
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
