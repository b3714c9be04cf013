package com.galrovia.mianmian.view.gif;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF (87a/89a) into frames the size of its logical screen. Each frame is the screen
 * after its image is drawn over the earlier ones, as the disposal methods of the graphic control
 * extensions say; getDelay gives each frame's time in milliseconds.
 */
public class GifDecoder
{

	/** 帧间隔为0时按100毫秒显示 */
	private static final int	DEFAULT_DELAY = 100;

	private byte[]				mData;
	private int					mPos;
	private int					mWidth;
	private int					mHeight;
	private int[]				mGlobalColors;
	private int[]				mCanvas;

	// 图形控制扩展的值，只作用于其后的一幅图像
	private int					mDisposal;
	private int					mDelay;
	private int					mTransIndex = -1;

	private List<Bitmap>		mFrames = new ArrayList<Bitmap>();
	private List<Integer>		mDelays = new ArrayList<Integer>();

	/**
	 * Reads the whole stream and decodes every frame. A truncated or broken stream keeps the
	 * frames decoded before the fault.
	 */
	public void read(InputStream is)
	{
		mFrames.clear();
		mDelays.clear();
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0)
			{
				out.write(buf, 0, n);
			}
			is.close();
			mData = out.toByteArray();
			readContents();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		mData = null;
		mCanvas = null;
	}

	public int getFrameCount()
	{
		return mFrames.size();
	}

	public Bitmap getFrame(int index)
	{
		return mFrames.get(index);
	}

	public int getDelay(int index)
	{
		return mDelays.get(index);
	}

	private void readContents()
	{
		if (mData.length < 13 || mData[0] != 'G' || mData[1] != 'I' || mData[2] != 'F')
		{
			return;
		}
		// Header (6), then the logical screen descriptor.
		mPos = 6;
		mWidth = readShort();
		mHeight = readShort();
		int packed = read();
		mPos += 2; // background colour index, pixel aspect ratio
		mGlobalColors = (packed & 0x80) != 0 ? readColors(2 << (packed & 7)) : null;
		mCanvas = new int[mWidth * mHeight];

		int[] saved = null;
		int lastDisposal = 0;
		int[] lastRect = null;
		while (mPos < mData.length)
		{
			int code = read();
			if (code == 0x2C) // image descriptor
			{
				int[] rect = { readShort(), readShort(), readShort(), readShort() };
				int p = read();
				int[] colors = (p & 0x80) != 0 ? readColors(2 << (p & 7)) : mGlobalColors;
				byte[] pixels = decodeImageData(rect[2] * rect[3]);

				// The previous image's disposal applies before this one is drawn: 2 clears its
				// area, 3 restores the screen as it was before it.
				if (lastDisposal == 2)
				{
					fill(lastRect, 0);
				} else if (lastDisposal == 3 && saved != null)
				{
					System.arraycopy(saved, 0, mCanvas, 0, mCanvas.length);
				}
				saved = mDisposal == 3 ? mCanvas.clone() : null;
				draw(rect, colors, pixels, (p & 0x40) != 0);

				mFrames.add(Bitmap.createBitmap(mCanvas, mWidth, mHeight, Bitmap.Config.ARGB_8888));
				mDelays.add(mDelay > 0 ? mDelay : DEFAULT_DELAY);
				lastDisposal = mDisposal;
				lastRect = rect;
				mDisposal = 0;
				mDelay = 0;
				mTransIndex = -1;
			} else if (code == 0x21) // extension
			{
				if (read() == 0xF9) // graphic control
				{
					read(); // block size, 4
					int p = read();
					mDisposal = (p >> 2) & 7;
					mDelay = readShort() * 10;
					int trans = read();
					mTransIndex = (p & 1) != 0 ? trans : -1;
				}
				readBlocks();
			} else // 0x3B trailer, or anything unknown
			{
				break;
			}
		}
	}

	/**
	 * Draws an image's colour indices onto the screen at its place. Interlaced images hold rows
	 * 0, 8, 16... then 4, 12... then 2, 6... then 1, 3...
	 */
	private void draw(int[] rect, int[] colors, byte[] pixels, boolean interlaced)
	{
		int iw = rect[2];
		int ih = rect[3];
		int pass = 0;
		int step = 8;
		int row = 0;
		for (int i = 0; i < ih; i++)
		{
			int line = i;
			if (interlaced)
			{
				while (row >= ih && pass < 3)
				{
					pass++;
					row = 8 >> pass;
					step = 16 >> pass;
				}
				line = row;
				row += step;
			}
			int y = rect[1] + line;
			if (y >= mHeight)
			{
				continue;
			}
			for (int x = 0; x < iw; x++)
			{
				int index = pixels[i * iw + x] & 0xff;
				int cx = rect[0] + x;
				if (cx < mWidth && index != mTransIndex && colors != null && index < colors.length)
				{
					mCanvas[y * mWidth + cx] = colors[index];
				}
			}
		}
	}

	private void fill(int[] rect, int color)
	{
		for (int y = rect[1]; y < rect[1] + rect[3] && y < mHeight; y++)
		{
			for (int x = rect[0]; x < rect[0] + rect[2] && x < mWidth; x++)
			{
				mCanvas[y * mWidth + x] = color;
			}
		}
	}

	/**
	 * LZW-decodes an image's data sub-blocks into count colour indices. Codes are read least
	 * significant bit first; the code size grows by one each time the table fills its current
	 * width, up to 12 bits, and a clear code starts the table over.
	 */
	private byte[] decodeImageData(int count)
	{
		int minCodeSize = read();
		byte[] data = readBlocks();
		byte[] out = new byte[count];
		int clear = 1 << minCodeSize;
		int codeSize = minCodeSize + 1;
		int next = clear + 2;
		int old = -1;
		int first = 0;
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear; i++)
		{
			suffix[i] = (byte) i;
		}
		int bits = 0;
		int datum = 0;
		int in = 0;
		int op = 0;
		while (op < count)
		{
			while (bits < codeSize)
			{
				if (in >= data.length)
				{
					return out;
				}
				datum |= (data[in++] & 0xff) << bits;
				bits += 8;
			}
			int code = datum & ((1 << codeSize) - 1);
			datum >>= codeSize;
			bits -= codeSize;

			if (code == clear)
			{
				codeSize = minCodeSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == clear + 1 || code > next) // end of information, or a broken code
			{
				break;
			}
			if (old == -1)
			{
				out[op++] = suffix[code];
				old = code;
				first = code;
				continue;
			}
			int current = code;
			int sp = 0;
			// A code not yet in the table stands for the previous string plus its first byte.
			if (code == next)
			{
				stack[sp++] = (byte) first;
				code = old;
			}
			while (code >= clear)
			{
				stack[sp++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xff;
			stack[sp++] = (byte) first;
			while (sp > 0 && op < count)
			{
				out[op++] = stack[--sp];
			}
			if (next < 4096)
			{
				prefix[next] = (short) old;
				suffix[next] = (byte) first;
				next++;
				if (next == (1 << codeSize) && codeSize < 12)
				{
					codeSize++;
				}
			}
			old = current;
		}
		return out;
	}

	private int[] readColors(int size)
	{
		int[] colors = new int[size];
		for (int i = 0; i < size; i++)
		{
			colors[i] = 0xff000000 | (read() << 16) | (read() << 8) | read();
		}
		return colors;
	}

	/**
	 * Reads data sub-blocks (a length byte, then that many bytes) up to the empty one and returns
	 * their bytes joined.
	 */
	private byte[] readBlocks()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size;
		while ((size = read()) > 0)
		{
			out.write(mData, mPos, Math.min(size, mData.length - mPos));
			mPos += size;
		}
		return out.toByteArray();
	}

	private int read()
	{
		return mPos < mData.length ? mData[mPos++] & 0xff : 0;
	}

	private int readShort()
	{
		return read() | (read() << 8);
	}
}
