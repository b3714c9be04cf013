package com.galrovia.mianmian.util;

import android.media.MediaPlayer;
import android.net.Uri;

import com.galrovia.mianmian.MianApp;

/**
 * Plays one voice clip at a time (a new clip stops the one playing) and the short new-message
 * sound.
 */
public class MediaPlayerUtil {
	private static MediaPlayerUtil mMediaPlayerUtil;
	private MediaPlayer mPlayer;
	private Uri mCurrentUri;
	private OnAudioPlayCompleteListener mListener;

	public interface OnAudioPlayCompleteListener {
		void onComplete();
	}

	private MediaPlayerUtil() {
	}

	public static MediaPlayerUtil getInstance() {
		if (mMediaPlayerUtil == null) {
			synchronized (MediaPlayerUtil.class) {
				if (mMediaPlayerUtil == null) {
					mMediaPlayerUtil = new MediaPlayerUtil();
				}
			}
		}
		return mMediaPlayerUtil;
	}

	/**
	 * 播放提示音（raw 资源），不影响正在播放的语音
	 */
	public void play(int rawResId) {
		try {
			MediaPlayer player = MediaPlayer.create(MianApp.getApp(), rawResId);
			if (player != null) {
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tapping the clip that is playing stops it; any other clip stops the current one and starts.
	 * 
	 * @return true 表示开始播放，false 表示已停止
	 */
	public boolean switchPlay(Uri uri) {
		boolean isPlayingThis = mPlayer != null && uri != null && uri.equals(mCurrentUri);
		stop();
		if (isPlayingThis) {
			return false;
		}
		return start(uri);
	}

	public void setOnCompleteListener(OnAudioPlayCompleteListener listener) {
		mListener = listener;
	}

	public void release() {
		stop();
		mListener = null;
	}

	private boolean start(Uri uri) {
		if (uri == null) {
			return false;
		}
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(MianApp.getApp(), uri);
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			// Also called after an error, since no error listener is set.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stop();
					if (mListener != null) {
						mListener.onComplete();
					}
				}
			});
			// Remote clips load without blocking the UI thread.
			mPlayer.prepareAsync();
			mCurrentUri = uri;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			stop();
			return false;
		}
	}

	private void stop() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mCurrentUri = null;
	}
}
