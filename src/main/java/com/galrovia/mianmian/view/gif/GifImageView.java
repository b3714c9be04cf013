package com.galrovia.mianmian.view.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galrovia.mianmian.util.MianUtil;

/**
 * ImageView that steps through GIF frames itself, one frame per setFrame call, and animates only
 * while not scrolling.
 */
public class GifImageView extends ImageView
{

	private GifDecoder										mGifDecoder;
	private int														mFrameCount;
	/**
	 * Starts as true, so no frame loop runs until setIsScrolling(false) is called.
	 */
	private boolean												mIsScrooling	= true;
	private Runnable											showBitmapRunnable	= new Runnable()
																							{
																								@Override
																								public void run()
																								{
																									setFrame();
																								}
																							};
	private int														mResId				= -1;
	private int														mCurrentFrameIndex	= -1;

	public GifImageView(Context context)
	{
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public GifImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Strips ".gif" only when it is not at position 0, so ".gif" alone is looked up unchanged. The
	 * decoder is fetched again when the resource changes or while scrolling (scrolling recycles its
	 * frames), and every call advances one frame.
	 */
	public void setGifImageResource(String name)
	{
		int index = name.lastIndexOf(".gif");
		int resId = MianUtil.getImgResIdByName(index > 0 ? name.substring(0,
				index) : name);
		if (resId != mResId || mIsScrooling)
		{
			mGifDecoder = GifLoader.getInstance().getGifDecoder(resId);
			mFrameCount = mGifDecoder.getFrameCount();
			mResId = resId;
		}
		setFrame();
	}

	private void setFrame()
	{
		// A loop already scheduled is dropped, so only one loop runs.
		removeCallbacks(showBitmapRunnable);
		// Wraps around: with 3 frames the index runs 0, 1, 2, 0.
		mCurrentFrameIndex++;
		if (mCurrentFrameIndex >= mFrameCount)
		{
			mCurrentFrameIndex = 0;
		}
		Bitmap bmp = mGifDecoder.getFrame(mCurrentFrameIndex);
		setImageBitmap(bmp);
		// Reschedules itself with the shown frame's own delay, which keeps the loop going.
		if (!mIsScrooling)
		{
			postDelayed(showBitmapRunnable,
					mGifDecoder.getDelay(mCurrentFrameIndex));
		}
	}

	public void setIsScrolling(boolean isScrolling)
	{
		mIsScrooling = isScrolling;
		// Scrolling frees the frame bitmaps of the current resource and stops the loop; stopping
		// fetches the decoder again.
		if (isScrolling)
		{
			GifLoader.getInstance().recycle(mResId);
			removeCallbacks(showBitmapRunnable);
		} else
		{
			mGifDecoder = GifLoader.getInstance().getGifDecoder(mResId);
			setFrame();
		}
	}

}
