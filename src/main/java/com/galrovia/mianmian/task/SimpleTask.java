/*
 * Does nothing by default: doInBackGround returns null, and the result is passed to onPostExcute
 * with no null check.
 */
package com.galrovia.mianmian.task;

import com.galrovia.mianmian.base.BaseTask;

public class SimpleTask<T> extends BaseTask<T> {

	@Override
	protected T doInBackGround() {
		return null;
	}

	@Override
	protected void onPostExcute(T t) {
		
	}

	@Override
	protected void onPostExecute(Void result) {
		onPostExcute(mTResult);
	}
	
}
