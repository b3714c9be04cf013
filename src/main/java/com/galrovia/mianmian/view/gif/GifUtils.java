/*
 * Caches the raw bytes of a resource by resource id and hands out a fresh ByteArrayInputStream
 * over them on each call, so each resource is read from the app resources once. It is a lazily
 * created singleton with its own cache, separate from GifLoader's.
 */
package com.galrovia.mianmian.view.gif;

import android.util.SparseArray;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class GifUtils {

	private static final int BUFFER_SIZE = 4096;
	
	private static GifUtils mInstance;
	private SparseArray<byte[]> mDataSparse = new SparseArray<byte[]>();
	
	private GifUtils(){}
	public static GifUtils getInstance(){
		if (mInstance == null) {
			synchronized (GifUtils.class) {
				if (mInstance == null) {
					mInstance = new GifUtils();
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * 根据resId缓存的字节数组生成InputStream，并由此返回
	 * 
	 * @return
	 */
	public InputStream getInputStream(int resId) {
		// A missing entry reads the resource once; an empty array left by a failed read is cached
		// as well and returned on later calls.
		byte[] data = mDataSparse.get(resId);
		if (data == null) {
			data = getByteArrayFromInputStream(resId);
			mDataSparse.put(resId, data);
			Logger.e("GifDecoder", "--->Decoding---Length-->" + data.length);
		}
		return getInputStreamFromByteArray(data);
	}

	/**
	 * 将资源输入流转换为二进制字节数组
	 * 
	 * @param resId
	 * @return
	 */
	private byte[] getByteArrayFromInputStream(int resId) {
		byte[] result = new byte[0];
		try {
			InputStream is = MianApp.getApp().getResources()
					.openRawResource(resId);
			ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
			byte[] buff = new byte[BUFFER_SIZE];
			int rc = 0;
			// Reads 4096-byte chunks until read returns no more data; exceptions are swallowed,
			// leaving an empty array.
			while ((rc = is.read(buff, 0, BUFFER_SIZE)) > 0) {
				swapStream.write(buff, 0, rc);
			}
			is.close();
			result = swapStream.toByteArray();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Wraps the array without copying it, so every stream shares the cached bytes.
	 */
	public InputStream getInputStreamFromByteArray(byte[] data) {
		return new ByteArrayInputStream(data);
	}
}
