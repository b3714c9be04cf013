/*
 * Shows one image in a zoomable PhotoView, loaded by ImageLoader from the "image_url" intent extra
 * with the app's default options. Tapping the photo closes the page, and finish replaces the
 * closing transition with a fade.
 */
package com.galrovia.mianmian.activity;

import android.view.View;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseActivity;
import com.galrovia.mianmian.view.photoview.PhotoView;
import com.galrovia.mianmian.view.photoview.PhotoViewAttacher;
import com.nostra13.universalimageloader.core.ImageLoader;

/**<h2>显示单张图片</h2><br>
 * @ClassName ActivityShowImage
 */
public class ActivityShowImage extends BaseActivity {

	private PhotoView mPhotoView;

	@Override
	protected void initViews() {
		mPhotoView=getViewById(R.id.photoview_activity_show_image);
		mPhotoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			
			@Override
			public void onPhotoTap(View view, float x, float y) {
				finish();
			}
		});
		String url =  getIntent().getStringExtra("image_url");
		ImageLoader.getInstance().displayImage(url, mPhotoView, MianApp.getOptionsDefault());
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_show_image;
	}

	@Override
	public void finish() {
		super.finish();
		// Must follow super.finish to take effect; 0 means the page underneath gets no enter
		// animation.
		overridePendingTransition(0, R.anim.anim_fade_out);
	}
}
