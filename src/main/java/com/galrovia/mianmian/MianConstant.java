package com.galrovia.mianmian;

import java.io.File;

/**
 * Folders and files of the app, under its external files folder (its internal files folder when
 * there is no external storage). MianApp.onCreate creates the folders.
 */
public class MianConstant {
	private static final File ROOT = MianApp.getApp().getExternalFilesDir(null) != null ? MianApp
			.getApp().getExternalFilesDir(null) : MianApp.getApp().getFilesDir();

	/** 语音文件夹 */
	public static final String f_audio = new File(ROOT, "audio").getAbsolutePath();
	/** 图片缓存文件夹 */
	public static final String f_image_cache = new File(ROOT, "image_cache").getAbsolutePath();
	/** 裁剪后的头像 */
	public static final String f_avatar_crop = new File(f_image_cache, "avatar_crop.jpg").getAbsolutePath();
	/** 裁剪后的群头像 */
	public static final String f_avatar_temp = new File(f_image_cache, "avatar_temp.jpg").getAbsolutePath();
}
