/*
 * Decodes GIF resources into frames and shows them in ImageViews, holding three caches keyed by
 * resource id. Raw resource bytes are read once and kept in mDataSparse. Decoders built from those
 * bytes sit behind soft references, so memory pressure can drop them. The first frame of each GIF
 * is kept for showing a still image while a list scrolls. disPlayGif builds an AnimationDrawable
 * from a decoder's frames, recycle frees a decoder's bitmaps, and getGifDecoder rebuilds any
 * decoder that was dropped.
 */
package com.galrovia.mianmian.view.gif;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.widget.ImageView;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.util.Logger;
import com.galrovia.mianmian.util.MianUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

public class GifLoader
{

	private static final int BUFFER_SIZE	= 4096;

	private static GifLoader						mGifLoader;

	/**
	 * Soft references to decoders; cleared references are enqueued on mReferenceQueueGifDecoder
	 * and pruned the next time a decoder is built.
	 */
	private SparseArray<GifDecoderRef>	mSparseGifDecoder			= new SparseArray<GifDecoderRef>();

	private ReferenceQueue<GifDecoder>	mReferenceQueueGifDecoder	= new ReferenceQueue<GifDecoder>();
	private SparseArray<Bitmap>					mSparseFirstFrame			= new SparseArray<Bitmap>();
	/**
	 * Raw bytes per resource are never removed here, so a decoder can be rebuilt without reopening
	 * the resource.
	 */
	private SparseArray<byte[]>					mDataSparse					= new SparseArray<byte[]>();

	private GifLoader()
	{
	}

	public static GifLoader getInstance()
	{
		if (mGifLoader == null)
		{
			synchronized (GifLoader.class)
			{
				if (mGifLoader == null)
				{
					mGifLoader = new GifLoader();
				}
			}
		}
		return mGifLoader;
	}

	/**
	 * Returns the cached decoder while its soft reference still holds one; otherwise decodes the
	 * cached bytes anew, stores a new reference and then drains the queue, removing each cleared
	 * reference from the array by identity.
	 */
	public GifDecoder getGifDecoder(int resId)
	{
		GifDecoder decoder = null;
		GifDecoderRef ref = mSparseGifDecoder.get(resId);
		if (ref != null)
		{
			decoder = ref.get();
		}
		if (decoder == null)
		{
			decoder = new GifDecoder();
			decoder.read(getInputStream(resId));
			GifDecoderRef newRef = new GifDecoderRef(decoder,
					mReferenceQueueGifDecoder);
			mSparseGifDecoder.put(resId, newRef);
			Reference<? extends GifDecoder> pendingRemovedRef = null;
			while ((pendingRemovedRef = mReferenceQueueGifDecoder.poll()) != null)
			{
				// The new reference is put before polling, so a stale reference for the same id
				// has already been replaced and indexOfValue gives -1 for it.
				int index = mSparseGifDecoder.indexOfValue((GifDecoderRef) pendingRemovedRef);
				if (index > -1)
				{
					mSparseGifDecoder.removeAt(index);
				}
				Logger.e("soft_refrence was removed");
			}
		}
		return decoder;
	}

	/**
	 * Strips a trailing .gif, for example a.gif to a, then starts the animation 100 ms after
	 * setting the drawable.
	 */
	public void disPlayGif(final ImageView img, String name)
	{
		int index = name.lastIndexOf(".gif");
		int resId = MianUtil.getImgResIdByName(index > 0 ? name.substring(0,
				index) : name);
		final AnimationDrawable drawable = getDrawable(resId);
		img.setImageDrawable(drawable);
		img.postDelayed(new Runnable()
		{
			public void run()
			{
				drawable.start();
			}
		}, 100);
	}
	
	/**
	 * While scrolling, only the cached first frame is shown; otherwise the full animation is built
	 * and started as in the two-argument overload.
	 */
	public void disPlayGif(final ImageView img, String name, boolean isScrolling)
	{
		int index = name.lastIndexOf(".gif");
		int resId = MianUtil.getImgResIdByName(index > 0 ? name.substring(0,
				index) : name);
		if(isScrolling)
		{
			Bitmap bmp = mSparseFirstFrame.get(resId);
			if (bmp == null)
			{
				// decoding fills the first-frame cache
				getDrawable(resId);
				bmp = mSparseFirstFrame.get(resId);
			}
			img.setImageBitmap(bmp);
		}else{
			final AnimationDrawable drawable = getDrawable(resId);
			img.setImageDrawable(drawable);
			img.postDelayed(new Runnable()
			{
				public void run()
				{
					drawable.start();
				}
			}, 100);
		}
		
	}

	/**
	 * Recycles every frame bitmap of a decoder still in memory and drops the decoder and the first
	 * frame from the caches, so the next call decodes afresh.
	 */
	public void recycle(int resId)
	{
		GifDecoderRef ref = mSparseGifDecoder.get(resId);
		if (ref != null)
		{
			GifDecoder decoder = ref.get();
			if (decoder != null)
			{
				int length = decoder.getFrameCount();
				for (int i = 0; i < length; i++)
				{
					if (!decoder.getFrame(i).isRecycled())
					{
						decoder.getFrame(i).recycle();
					}
				}
			}
			mSparseGifDecoder.remove(resId);
			mSparseFirstFrame.remove(resId);
		}
	}

	/**
	 * Builds a looping AnimationDrawable that uses each frame's delay as its duration. Frame 0 is
	 * stored in the first-frame cache only if none is cached yet, so the cache keeps the first
	 * bitmap it saw for that id.
	 */
	private AnimationDrawable getDrawable(int resId)
	{
		GifDecoder decoder = getGifDecoder(resId);
		AnimationDrawable drawable = new AnimationDrawable();
		int size = decoder.getFrameCount();
		for (int i = 0; i < size; i++)
		{
			Bitmap bmp = decoder.getFrame(i);
			if (i == 0)
			{
				Bitmap bitmap = mSparseFirstFrame.get(resId);
				if (bitmap == null)
				{
					mSparseFirstFrame.put(resId, bmp);
				}
			}
			int duration = decoder.getDelay(i);
			drawable.addFrame(new BitmapDrawable(bmp), duration);
		}
		drawable.setOneShot(false);
		return drawable;
	}

	/**
	 * 根据resId缓存的字节数组生成InputStream，并由此返回
	 * 
	 * @return
	 */
	public InputStream getInputStream(int resId)
	{
		// Each call wraps the same cached array in a new stream, so every decoder reads from
		// position 0.
		byte[] data = mDataSparse.get(resId);
		if (data == null)
		{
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
	private byte[] getByteArrayFromInputStream(int resId)
	{
		byte[] result = new byte[0];
		try
		{
			InputStream is = MianApp.getApp().getResources()
					.openRawResource(resId);
			ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
			byte[] buff = new byte[BUFFER_SIZE];
			int rc = 0;
			// Copies in 4096-byte chunks until read returns no more data. Any exception is
			// swallowed and an empty array is returned, which decodes to no frames.
			while ((rc = is.read(buff, 0, BUFFER_SIZE)) > 0)
			{
				swapStream.write(buff, 0, rc);
			}
			is.close();
			result = swapStream.toByteArray();
		} catch (Exception e)
		{
		}
		return result;
	}

	public InputStream getInputStreamFromByteArray(byte[] data)
	{
		return new ByteArrayInputStream(data);
	}

	public static class GifDecoderRef extends SoftReference<GifDecoder>
	{

		public GifDecoderRef(GifDecoder decoder,
				ReferenceQueue<? super GifDecoder> queue)
		{
			super(decoder, queue);
		}

	}
}
