/*
 * Runs a form-encoded HTTP POST to the API in the background and returns the response body as a
 * String. The "method" parameter picks the URL path, and the other parameters become form fields.
 * onPostExecute then sends the result either to the error callback or to onPostExcute.
 */
package com.galrovia.mianmian.task;

import android.text.TextUtils;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.base.BaseTask;
import com.galrovia.mianmian.util.Logger;
import com.galrovia.mianmian.util.MianUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public abstract class ApiTask extends BaseTask<String> {

	/**
	 * Used for both the connect timeout and the read timeout, in milliseconds.
	 */
	private static final int REQUEST_TIMEOUT = 30 * 1000;// 设置请求超时30秒
	
	public ApiTask(Map<String, String> params) {
		super(params);
	}

	public ApiTask(String jsonStr) {
		super(jsonStr);
	}

	@Override
	public String doInBackGround() {
		// When there is no network, a JSON string with state "0" is returned without any request,
		// so onPostExcute still receives it.
		if (!MianUtil.isNetworkConnected()) { 
			return "{\"state\":\"0\",\"msg\":\"网络连接不可用\"}"; 
		}
		String result = null;
		HttpPost httppost = null;
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String method = "";
		if (mParams != null) {

			// The "method" entry is taken out of mParams, which changes the caller's map, so it is
			// not sent as a form field. Its value is appended to the base URL. For example,
			// "user/login" becomes the base host plus "user/login".
			method = mParams.get("method");
			if (TextUtils.isEmpty(method)) {
				method = "";
			}
			mParams.remove("method");
			Set<String> keys = mParams.keySet();
			for (String key : keys) {
				BasicNameValuePair param = new BasicNameValuePair(key,
						mParams.get(key));
				params.add(param);
			}
		}
		// MianApp.mIsTest chooses between the two base hosts.
		String url = (MianApp.mIsTest ? "http://203.0.113.10/" : "http://api.service.example/") + method;
		try {

			httppost = new HttpPost(url);
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			httppost.setEntity(entity);

			HttpClient httpClient = new DefaultHttpClient();
			// 请求超时
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, REQUEST_TIMEOUT);
			// 读取超时
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, REQUEST_TIMEOUT);
			HttpResponse httpRes = httpClient.execute(httppost);

			int httpStatus = httpRes.getStatusLine().getStatusCode();
			// Any status other than 200 leaves result null, and so does every exception except a
			// connect timeout. onPostExecute then routes that null to onExcuteError.
			if (httpStatus == HttpStatus.SC_OK) {
				HttpEntity resEntity = httpRes.getEntity();
				result = EntityUtils.toString(resEntity, HTTP.UTF_8);
			} else {
				Logger.e("调用接口出错", "statusCode-->" + httpStatus);
				
			}

		}  catch (ClientProtocolException e) {
			e.printStackTrace();
		}catch (ConnectTimeoutException e) {
			e.printStackTrace();
			// 提示连接超时
			return "{\"state\":\"0\",\"msg\":\"连接超时\"}"; 
		}  catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Void result) {
		if(mTResult == null) {
			onExcuteError();			
			return;
		}
		onPostExcute(mTResult);
	}
}
