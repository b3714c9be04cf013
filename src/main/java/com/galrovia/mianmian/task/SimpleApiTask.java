package com.galrovia.mianmian.task;

import java.util.Map;

public class SimpleApiTask extends ApiTask {

	public SimpleApiTask(Map<String, String> mParams) {
		super(mParams);
	}

	public SimpleApiTask(String mParams) {
		super(mParams);
	}

	@Override
	protected void onPostExcute(String t) {
		
	}

}
