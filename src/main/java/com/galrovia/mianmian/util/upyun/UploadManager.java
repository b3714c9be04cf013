package com.galrovia.mianmian.util.upyun;

import android.net.Uri;
import android.text.TextUtils;

import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.Logger;
import com.galrovia.mianmian.util.MianUtil;

import java.io.File;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Uploads a picture or a voice file to the file storage at the server setting (system property
 * mianmian.server, POST upload?name=FILE with the file as body) and hands back the URL that
 * serves it.
 */
public class UploadManager {

	public static enum FileType {
		TYPE_IMAGE, TYPE_AUDIO
	}

	public interface UploadListener {
		void onUploadStart();

		void onUploadFinished(String url);

		void onUploadFailed();
	}

	private static UploadManager mInstance;

	private UploadManager() {
	}

	public static UploadManager getInstance() {
		if (mInstance == null) {
			synchronized (UploadManager.class) {
				if (mInstance == null) {
					mInstance = new UploadManager();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Called on the UI thread; uploads in the background and calls back on the UI thread. A failed
	 * upload finishes with an empty url, which the callers treat as the failure.
	 */
	public void uploadInNewThread(final FileType type, final String path, final UploadListener listener) {
		listener.onUploadStart();
		new SimpleTask<String>() {

			@Override
			protected String doInBackGround() {
				return upload(type, path);
			}

			@Override
			protected void onPostExcute(String url) {
				listener.onUploadFinished(url);
			}
		};
	}

	/**
	 * Uploads on the caller's thread (a background one) and calls back there. A failed upload
	 * calls onUploadFailed.
	 */
	public void uploadDirectly(FileType type, String path, UploadListener listener) {
		listener.onUploadStart();
		String url = upload(type, path);
		if (TextUtils.isEmpty(url)) {
			listener.onUploadFailed();
		} else {
			listener.onUploadFinished(url);
		}
	}

	/**
	 * Returns the URL of the stored file, or "" when the upload failed. The path may also be a file
	 * uri, as the group chat hands in its message's uri.
	 */
	private String upload(FileType type, String path) {
		try {
			File file = new File(path.startsWith("file:") ? Uri.parse(path).getPath() : path);
			HttpPost post = new HttpPost(System.getProperty("mianmian.server") + "upload?name="
					+ URLEncoder.encode(file.getName(), HTTP.UTF_8));
			post.setEntity(new FileEntity(file, ContentType.create(type == FileType.TYPE_IMAGE ? "image/jpeg"
					: "audio/amr")));
			HttpResponse response = new DefaultHttpClient().execute(post);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				JSONObject result = MianUtil.getJsonObject(EntityUtils.toString(response.getEntity(), HTTP.UTF_8));
				if (MianUtil.getInt(result.opt("state")) == 1) {
					return result.optString("url");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.e("上传失败：" + path);
		return "";
	}
}
