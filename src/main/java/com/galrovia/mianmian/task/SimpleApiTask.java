/*
 * Lets callers make an ApiTask with an anonymous subclass that overrides only onPostExcute.
 */
package com.galrovia.mianmian.task;

import java.util.Map;

public class SimpleApiTask extends ApiTask {

	public SimpleApiTask(Map<String, String> params) {
		super(params);
	}

	public SimpleApiTask(String jsonStr) {
		super(jsonStr);
	}

	@Override
	protected void onPostExcute(String t) {
		
	}

}
