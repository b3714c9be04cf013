/*
 * Records microphone audio to AMR files in MianConstant.f_audio through one shared MediaRecorder
 * and reports to a single OnRecorderListener. start opens a new file and begins polling, and stop
 * or cancel ends a take. After every end or error, initRecorder resets and reconfigures the
 * recorder, so the next start only has to set the output file. While recording, a runnable
 * reposted every 150 ms reports the amplitude, counts down the last seconds and ends the take
 * itself near the 60-second cap.
 */
package com.galrovia.mianmian.util;

import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;

import com.galrovia.mianmian.MianConstant;

import java.io.File;

public class RecorderUtil {
	private static RecorderUtil mRecorderUtil;

	private static final int SAMPLE_RATE = 8000;
	private static final int MAX_DURATION = 60;// 秒
	private static final int MIN_DURATION = 1;// 秒

	private Runnable mAmpRunnable;

	private File mCurrentAudioFile;
	private MediaRecorder mRecorder;
	private OnRecorderListener mListener;
	private Handler mHandler;
	private long mStartTime;
	private boolean mIsRecording;
	private int mDuration;

	private RecorderUtil() {
		// The Handler binds to the looper of the thread that first calls getInstance, and the
		// polling runnable runs on that thread.
		mHandler = new Handler();
		mAmpRunnable = new Runnable() {

			@Override
			public void run() {
				int amp = getAmplitude();
				if (mListener != null) {
					mListener.onUpdateAmpDisplay(amp);
					long time = System.currentTimeMillis();
					// Whole seconds left before the cap, truncated: 51.2 s elapsed gives (60000 -
					// 51200) / 1000 = 8. left reaches 1, which ends the take, once more than 58 s
					// have passed.
					int left = (int) ((MAX_DURATION * 1000 - time + mStartTime) / 1000);
					if (left < 10 && left > 0) {// 最后10秒需要倒计时
						mListener.onSecondsLeft(left);
						// 最后1秒倒计时的时候停止录音并返回数据
						if (left == 1) {
							// The recording ends here as on release, so the file is complete. Listeners
							// get the full 60 s as the duration.
							mHandler.removeCallbacks(mAmpRunnable);
							mIsRecording = false;
							try {
								mRecorder.stop();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								initRecorder();
							}
							mListener.onRecordStop(MAX_DURATION, getCurrentAudioFileUri());
							return;
						}
					}
				}

				// Keeps polling until stop, cancel or the countdown removes the callback.
				mHandler.postDelayed(this, 150);
			}
		};

		initRecorder();
	}

	private void initRecorder() {
		// reset brings an existing recorder back to its initial state so it can be configured
		// again. The calls below keep MediaRecorder's required order: source, then format, then
		// encoder.
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
		} else {
			mRecorder.reset();
		}
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setAudioSamplingRate(SAMPLE_RATE);

		mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				if (mListener != null) {
					mListener.onError();
				}
				initRecorder();
			}
		});
	}

	public static RecorderUtil getInstance() {
		if (mRecorderUtil == null) {
			synchronized (RecorderUtil.class) {
				if (mRecorderUtil == null) {
					mRecorderUtil = new RecorderUtil();
				}
			}
		}
		return mRecorderUtil;
	}

	public void start() {
		if (mIsRecording) {
			return;
		}
		mCurrentAudioFile = new File(MianConstant.f_audio, MianUtil.randomName("amr"));
		mRecorder.setOutputFile(mCurrentAudioFile.getAbsolutePath());
		try {
			mRecorder.prepare();
			mRecorder.start();
			mIsRecording = true;
			mStartTime = System.currentTimeMillis();
			mHandler.post(mAmpRunnable);
			if (mListener != null) {
				mListener.onStart();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mListener != null) {
				mListener.onError();
			}
			initRecorder();
		}
	}

	public void stop() {
		try {
			if (mIsRecording) {
				mIsRecording = false;
				mRecorder.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			initRecorder();
		}

		mHandler.removeCallbacks(mAmpRunnable);

		long time = System.currentTimeMillis();

		// Duration is in whole seconds, truncated: 800 ms gives 0, which counts as too short, so
		// the file is deleted.
		mDuration = (int) ((time - mStartTime) / 1000);

		if (mDuration < MIN_DURATION) {
			mCurrentAudioFile.delete();
			if (mListener != null) {
				mListener.onShortDuration();
			}
		} else {
			if (mListener != null) {
				long length = mCurrentAudioFile.length();
				// A take of a second or more whose file is missing or empty is reported as an
				// error, not as a stop.
				if (!mCurrentAudioFile.exists() || length == 0) {
					mListener.onError();
					return;
				}
				mListener.onRecordStop(mDuration, getCurrentAudioFileUri());

			}
		}
	}

	public Uri getCurrentAudioFileUri() {
		return Uri.fromFile(mCurrentAudioFile);
	}

	/**
	 * Throws the current take away: the file is deleted and forgotten, and the listener gets
	 * onCancel instead of onRecordStop.
	 */
	public void cancel() {
		try {
			mRecorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			initRecorder();
		}

		mHandler.removeCallbacks(mAmpRunnable);
		mCurrentAudioFile.delete();
		mCurrentAudioFile = null;
		mDuration = 0;
		mIsRecording = false;
		if (mListener != null) {
			mListener.onCancel();
		}
	}

	public int getAmplitude() {
		int amp = 0;
		if (mRecorder != null) {
			// getMaxAmplitude returns the peak since the previous call, up to 32767, so dividing
			// by 2700 gives a level from 0 to 12.
			amp = mRecorder.getMaxAmplitude() / 2700;
		}
		return amp;
	}

	public void setOnRecorderListener(OnRecorderListener listener) {
		mListener = listener;
	}

	public interface OnRecorderListener {
		/**
		 * 录音开始
		 */
		void onStart();

		/**
		 * 更新振幅显示
		 * 
		 * @param amp
		 */
		void onUpdateAmpDisplay(int amp);

		/**
		 * 录音时间剩余秒数
		 * 
		 * @param time
		 */
		void onSecondsLeft(int time);

		/**
		 * 录音停止，返回录音文件路径
		 * 
		 * @param time
		 * @param uri
		 */
		void onRecordStop(int time, Uri uri);

		/**
		 * 录音取消
		 */
		void onCancel();

		/**
		 * 录音文件小于最小时间
		 */
		void onShortDuration();

		/**
		 * 录音时发生异常
		 */
		void onError();
	}
}
