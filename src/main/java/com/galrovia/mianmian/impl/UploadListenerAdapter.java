/*
 * Implements every upload callback as an empty method, so subclasses override only the events they
 * need.
 */
package com.galrovia.mianmian.impl;

import com.galrovia.mianmian.util.upyun.UploadManager;

public class UploadListenerAdapter implements UploadManager.UploadListener {

	@Override
	public void onUploadStart() {
		
	}

	@Override
	public void onUploadFinished(String imgUrl) {
		
	}

	@Override
	public void onUploadFailed() {
		
	}

}
