/*
 * Application subclass whose onCreate runs before any screen. It records the instance for getApp,
 * creates the audio and image cache folders, and starts the shared ImageLoader with the default
 * options and a 50 MB disk cache. The Api and both option sets are built on first request and then
 * reused from static fields, so every caller shares them. MianConstant's paths read getApp() when
 * that class first loads, so they depend on mApp being set first.
 */
package com.galrovia.mianmian;

import android.app.Application;

import com.galrovia.mianmian.task.Api;
import com.galrovia.mianmian.util.MianUtil;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;

/**
 * The application: holds the one Api, the screen size and the default image options, sets up
 * the image loader and creates the app's folders.
 */
public class MianApp extends Application {
	private static MianApp mApp;
	private static Api mApi;
	private static DisplayImageOptions mOptionsDefault;
	private static DisplayImageOptions mOptionsDefaultAvatar;

	/** 测试环境：打开日志，使用测试服务器地址 */
	public static boolean mIsTest;

	/** 屏幕参数，由 MianUtil.initScreenParams 填写 */
	public static int mScreenWidth;
	public static int mScreenHeight;
	public static float mScreenDensity;

	/** 是否导入新手机号的通讯录：0 未选择，1 导入，-1 不导入 */
	public static int mAllowImportNewPhoneContactStatus = 0;

	/** 首页已打开 */
	public static boolean mIsAppLaunched;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before the MianConstant reads below, whose static initializer calls getApp()
		// and would otherwise see null.
		mApp = this;

		// mkdirs returns false without throwing when the folder already exists, so this also works
		// on later launches.
		new File(MianConstant.f_audio).mkdirs();
		new File(MianConstant.f_image_cache).mkdirs();

		// The disk cache must be an LruDiscCache: MianUtil.displayImageWithCropType keeps the
		// cropped avatars on disk only with that cache.
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(getOptionsDefault());
		// If the cache folder cannot be opened, no disk cache is set on the builder and
		// initialisation still goes ahead.
		try {
			// The limit is 50 * 1024 * 1024 = 52,428,800 bytes, and files are named by the MD5
			// hash of each image URI.
			builder.diskCache(new LruDiscCache(new File(MianConstant.f_image_cache),
					new Md5FileNameGenerator(), 50 * 1024 * 1024));
		} catch (IOException e) {
			e.printStackTrace();
		}
		ImageLoader.getInstance().init(builder.build());
	}

	public static MianApp getApp() {
		return mApp;
	}

	public static Api getApi() {
		// Double-checked locking: the outer test skips the lock once the Api exists, and the inner
		// test stops two threads that both saw null from each building one.
		if (mApi == null) {
			synchronized (MianApp.class) {
				if (mApi == null) {
					mApi = new Api();
				}
			}
		}
		return mApi;
	}

	public static void initScreenParams() {
		MianUtil.initScreenParams();
	}

	/**
	 * Built on the first call, which onCreate makes, and the same instance then serves as the
	 * loader's default options.
	 */
	public static DisplayImageOptions getOptionsDefault() {
		if (mOptionsDefault == null) {
			mOptionsDefault = getOptions(R.drawable.img_default);
		}
		return mOptionsDefault;
	}

	public static DisplayImageOptions getOptionsDefaultAvatar() {
		if (mOptionsDefaultAvatar == null) {
			mOptionsDefaultAvatar = getOptions(R.drawable.img_avatar_default);
		}
		return mOptionsDefaultAvatar;
	}

	/**
	 * One drawable serves as the loading, empty-URI and failure placeholder, and every image is
	 * kept in both the memory and disk caches.
	 */
	private static DisplayImageOptions getOptions(int defaultResId) {
		return new DisplayImageOptions.Builder().showImageOnLoading(defaultResId)
				.showImageForEmptyUri(defaultResId).showImageOnFail(defaultResId)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}
}
