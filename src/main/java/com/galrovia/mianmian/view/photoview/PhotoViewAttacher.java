package com.galrovia.mianmian.view.photoview;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Turns a tap (click) on an ImageView into onPhotoTap, with the point where the finger went down
 * as fractions of the view's width and height (0 to 1).
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnClickListener {

	private OnPhotoTapListener mPhotoTapListener;
	private float mDownX;
	private float mDownY;

	public PhotoViewAttacher(ImageView imageView) {
		imageView.setOnTouchListener(this);
		imageView.setOnClickListener(this);
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
		}
		// Not consumed: the view goes on to turn the touch into a click.
		return false;
	}

	@Override
	public void onClick(View v) {
		if (mPhotoTapListener != null) {
			float x = v.getWidth() > 0 ? mDownX / v.getWidth() : 0;
			float y = v.getHeight() > 0 ? mDownY / v.getHeight() : 0;
			mPhotoTapListener.onPhotoTap(v, x, y);
		}
	}

	public interface OnPhotoTapListener {
		void onPhotoTap(View view, float x, float y);
	}
}
