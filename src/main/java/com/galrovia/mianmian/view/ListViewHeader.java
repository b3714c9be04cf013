/*
 * BaseView's constructor runs initView before this constructor's body, so the views are found
 * first and the icon and text are set afterwards. The badge starts hidden. Click listeners attach
 * to the whole container, not just the text.
 */
package com.galrovia.mianmian.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.mianmian.R;

/**
 * A list header row: an icon, a text and a count of new items that shows only when above 0.
 */
public class ListViewHeader extends BaseView {

	private View mContainer;
	private ImageView mImg;
	private TextView mTxt;
	private TextView mTxtNew;

	public ListViewHeader(Activity activity, int drawableId, int stringId) {
		super(activity);
		// mImg is already set here because super(activity) ran initView.
		mImg.setImageResource(drawableId);
		mTxt.setText(stringId);
	}

	@Override
	protected void initView() {
		mContainer = getViewById(R.id.container_listview_header);
		mImg = getViewById(R.id.img_listview_header);
		mTxt = getViewById(R.id.txt_listview_header);
		mTxtNew = getViewById(R.id.txt_listview_header_new);
		// The header shows no count until setNewCount is called with a value above 0.
		resetNewCount();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.view_listview_header;
	}

	public void setText(String text) {
		mTxt.setText(text);
	}

	/**
	 * A count of 0 or below hides the badge, and 3 shows it with the text "3".
	 */
	public void setNewCount(int count) {
		if (count > 0) {
			mTxtNew.setVisibility(View.VISIBLE);
			mTxtNew.setText(String.valueOf(count));
		} else {
			mTxtNew.setVisibility(View.GONE);
		}
	}

	public void resetNewCount() {
		setNewCount(0);
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mContainer.setOnClickListener(listener);
	}
}
