/*
 * Stand-in for the RongYun IM SDK's image message content (io.rong.message.ImageMessage): the
 * thumbnail and local picture uris and an extra. The IM stand-in (io.rong.imlib.RongIMClient)
 * stores the local picture with the server stand-in when sending and sets the remote uri the
 * receiver loads.
 */
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.RongIMClient;

public class ImageMessage extends RongIMClient.MessageContent {
	private Uri mThumUri;
	private Uri mLocalUri;
	private Uri mRemoteUri;
	private String mExtra;

	public static ImageMessage obtain(Uri thumUri, Uri localUri) {
		ImageMessage message = new ImageMessage();
		message.mThumUri = thumUri;
		message.mLocalUri = localUri;
		return message;
	}

	public Uri getThumUri() {
		return mThumUri;
	}

	public Uri getLocalUri() {
		return mLocalUri;
	}

	public Uri getRemoteUri() {
		return mRemoteUri;
	}

	public void setRemoteUri(Uri remoteUri) {
		mRemoteUri = remoteUri;
	}

	public String getExtra() {
		return mExtra;
	}

	public void setExtra(String extra) {
		mExtra = extra;
	}
}
