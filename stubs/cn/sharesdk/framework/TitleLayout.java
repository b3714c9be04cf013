/*
 * Stand-in for ShareSDK's TitleLayout (cn.sharesdk.framework.TitleLayout), the title bar of its
 * authorize page: a back button, a divider and the title, in that order.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TitleLayout extends LinearLayout {
	private ImageView mBtnBack;
	private TextView mTvTitle;

	public TitleLayout(Context context) {
		super(context);
		mBtnBack = new ImageView(context);
		addView(mBtnBack);
		addView(new View(context));
		mTvTitle = new TextView(context);
		addView(mTvTitle);
	}

	public ImageView getBtnBack() {
		return mBtnBack;
	}

	public TextView getTvTitle() {
		return mTvTitle;
	}
}
