/*
 * Stand-in for ShareSDK's Platform (cn.sharesdk.framework.Platform): no account is ever
 * authorized here, and share() reports onCancel to the listener on the main Looper.
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {
	public static final int SHARE_WEBPAGE = 4;
	public static final int ACTION_SHARE = 9;

	private PlatformActionListener mListener;

	public boolean isValid() {
		// no account of this platform is authorized in the stand-in
		return false;
	}

	public void removeAccount() {
		// no account to remove
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	public void SSOSetting(boolean disabled) {
		// no client app to sign in with
	}

	public void share(ShareParams params) {
		final PlatformActionListener listener = mListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(() -> listener.onCancel(this, ACTION_SHARE));
		}
	}

	public static class ShareParams {
		private HashMap<String, Object> mParams = new HashMap<>();

		public void setTitle(String title) {
			mParams.put("title", title);
		}

		public void setText(String text) {
			mParams.put("text", text);
		}

		public void setImageUrl(String imageUrl) {
			mParams.put("imageUrl", imageUrl);
		}

		public void setShareType(int shareType) {
			mParams.put("shareType", shareType);
		}

		public void setUrl(String url) {
			mParams.put("url", url);
		}

		public void setTitleUrl(String titleUrl) {
			mParams.put("titleUrl", titleUrl);
		}

		public void setSite(String site) {
			mParams.put("site", site);
		}

		public void setSiteUrl(String siteUrl) {
			mParams.put("siteUrl", siteUrl);
		}
	}
}
