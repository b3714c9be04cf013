/*
 * Runs a subclass's doInBackGround off the main thread as soon as the task is constructed. Where
 * the API allows, it uses the parallel thread-pool executor and falls back to serial execute on
 * failure. The result is kept in mTResult.
 */
package com.galrovia.mianmian.base;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.galrovia.mianmian.util.MianUtil;

import java.util.Map;

@SuppressLint("NewApi")
public abstract class BaseTask<T> extends AsyncTask<Void, Void, Void> {

	protected Map<String, String> mParams;
	protected T mTResult;

	public BaseTask() {
		startTask();
	}

	public BaseTask(Map<String, String> params) {
		mParams = params;
		startTask();
	}

	/**
	 * The JSON string is converted to a parameter map before the task starts.
	 */
	public BaseTask(String jsonStr) {
		this(MianUtil.getMapFromJsonStr(jsonStr));
	}

	private void startTask() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception e) {
				execute();
			}
		} else {
			execute();
		}
	}

	protected abstract void onPostExcute(T result);

	protected abstract T doInBackGround();

	protected void onExcuteError(String... msg) {

	}

	/**
	 * Passes the framework callback to doInBackGround; the task's own result is always null and
	 * the real value stays in mTResult.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		mTResult = doInBackGround();
		return null;
	}

}
