/*
 * Control runs through a chain of activity results. The take or pick call launches an outside app,
 * and onActivityResult passes the returned file or uri to the crop app. The crop result then calls
 * onCropFinished with mDestImageUrl. A cancelled step anywhere ends the chain with nothing shown.
 */
package com.galrovia.mianmian.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galrovia.mianmian.MianConstant;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.util.MianUtil;

import java.io.File;

/**
 * Screen that takes a photo or picks a picture, crops it 1:1 into mDestImageUrl and hands the file
 * to onCropFinished. Every subclass sets mIsNeedCrop. Its request codes stay clear of the subclasses'
 * own (ActivityGroupInfo uses 4 and 5).
 */
public abstract class BasePhotoActivity extends BaseActivity {
	private static final int REQUEST_TAKE_PHOTO = 1001;
	private static final int REQUEST_SELECT_PICTURE = 1002;
	private static final int REQUEST_CROP = 1003;

	/** 是否需要裁剪 */
	protected boolean mIsNeedCrop;
	/** 裁剪后图片的保存路径 */
	protected String mDestImageUrl;
	/** 拍照图片的保存路径 */
	private String mPhotoPath;

	/**
	 * 设置 mDestImageUrl、mIsNeedCrop；在 initViews 之前调用
	 */
	protected abstract void initPhotoParams();

	/**
	 * 裁剪完成
	 */
	protected abstract void onCropFinished(String path);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The camera result does not carry the file, so its path survives a restart of the screen.
		if (savedInstanceState != null) {
			mPhotoPath = savedInstanceState.getString("photo_path");
		}
		// Runs before super.onCreate so the subclass's mDestImageUrl and mIsNeedCrop are set
		// before the base class builds the screen.
		initPhotoParams();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photo_path", mPhotoPath);
	}

	protected void startActivityToTakePhoto() {
		// Each shot gets a random file name in the image cache folder, so it does not overwrite
		// another file.
		mPhotoPath = new File(MianConstant.f_image_cache, MianUtil.randomName("jpg")).getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPhotoPath)));
		try {
			startActivityForResult(intent, REQUEST_TAKE_PHOTO);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			MianUtil.showToast(R.string.no_camera_app);
		} catch (Exception e) {
			MianUtil.showToast(R.string.take_photo_error);
		}
	}

	protected void startActivityToSelectPicture() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		try {
			startActivityForResult(intent, REQUEST_SELECT_PICTURE);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			MianUtil.showToast(R.string.no_picture_library_app);
		} catch (Exception e) {
			MianUtil.showToast(R.string.select_picture_error);
		}
	}

	private void startActivityToCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// Equal aspect values of 1 fix a square crop.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		// With return-data false the cropper writes to the EXTRA_OUTPUT file instead of putting a
		// bitmap in the result Intent.
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mDestImageUrl)));
		try {
			startActivityForResult(intent, REQUEST_CROP);
		} catch (Exception e) {
			e.printStackTrace();
			MianUtil.showToast(R.string.select_picture_error);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}

		// A subclass's own request codes match no case and pass through untouched, so a subclass
		// can call super and then handle its own codes.
		switch (requestCode) {
		case REQUEST_TAKE_PHOTO:
			if (TextUtils.isEmpty(mPhotoPath)) {
				MianUtil.showToast(R.string.take_photo_error);
			} else {
				startActivityToCrop(Uri.fromFile(new File(mPhotoPath)));
			}
			break;

		case REQUEST_SELECT_PICTURE:
			// Both the Intent and its uri are checked, since either may be null.
			Uri uri = data == null ? null : data.getData();
			if (uri == null) {
				MianUtil.showToast(R.string.select_picture_error);
			} else {
				startActivityToCrop(uri);
			}
			break;

		case REQUEST_CROP:
			// The cropper returns no data, so the output file named in startActivityToCrop is the
			// only result.
			onCropFinished(mDestImageUrl);
			break;
		}
	}
}
