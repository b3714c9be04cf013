/*
 * A Service that holds a 1×1 pixel window on screen for as long as it exists: onCreate adds a
 * plain View to the WindowManager and onDestroy removes it, so the two must stay paired. The other
 * lifecycle callbacks only log under the tag "RongYunMessageService--->" and defer to Service.
 * onBind returns null, so binding clients get no binder.
 */
package com.galrovia.mianmian.util.rongyun;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.galrovia.mianmian.util.Logger;

public class MianmianKeepingService extends Service {

	private View mPixcelView;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mLp;

	@Override
	public void onCreate() {
		Logger.e("RongYunMessageService--->", "onCreate");
		super.onCreate();

		mPixcelView = new View(this);

		createView();
	}

	private void createView(){
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		mLp = new WindowManager.LayoutParams();
		// Adding a TYPE_PHONE window requires the system alert window permission.
		// FLAG_NOT_FOCUSABLE leaves key input to other windows, and the 1×1 size at the top-left
		// corner keeps the view practically invisible.
		mLp.type = WindowManager.LayoutParams.TYPE_PHONE;
		mLp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mLp.gravity = Gravity.LEFT | Gravity.TOP;
		mLp.x = 0;
		mLp.y = 0;
		mLp.width = 1;
		mLp.height = 1;
		mLp.format = PixelFormat.RGBA_8888;

		mWindowManager.addView(mPixcelView, mLp);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Deprecated
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Logger.e("RongYunMessageService--->", "onStart");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.e("RongYunMessageService--->", "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	int i;

	@Override
	public void onDestroy() {
		mWindowManager.removeView(mPixcelView);
		super.onDestroy();
		Logger.e("RongYunMessageService--->", "onDestroy");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.e("RongYunMessageService--->", "onUnbind");
		return super.onUnbind(intent);
	}
}
