/*
 * An ImageView whose one- and two-argument constructors pass on to the three-argument one, which
 * wires up a PhotoViewAttacher; setOnPhotoTapListener hands its listener to that attacher, so taps
 * arrive as fractions of the view's size.
 */
package com.galrovia.mianmian.view.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows one picture and reports taps on it through PhotoViewAttacher.
 */
public class PhotoView extends ImageView {

	private PhotoViewAttacher mAttacher;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mAttacher = new PhotoViewAttacher(this);
	}

	public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
		mAttacher.setOnPhotoTapListener(listener);
	}
}
