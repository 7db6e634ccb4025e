/*
 * Runs one MediaRecorder or MediaPlayer at a time. A single Mutex is shared by recording and
 * playback: recorder and startPlay obtain it, and the finish methods release it only while an
 * Action is pending. A second start while either is busy therefore gets CANCEL. Each start stores
 * an Action holding the path and callback; the finish methods stop and release the Android object,
 * clear that state and report the status with a JSON object holding the path. Recording first goes
 * through a RECORD_AUDIO permission request, and lastRecorderAction keeps the previous recording's
 * settings for reRecorder.
 */
package fox.device.system.media.service;

import android.Manifest;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import fox.core.ICallback;
import fox.core.util.Mutex;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;

import java.io.IOException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioService {
	private static AudioService instance = new AudioService();
	private Logger logger = LoggerFactory.getLogger(AudioService.class);

	/**
	 * One lock for both recorder and player, so recording and playback exclude each other.
	 */
	private Mutex mutex = new Mutex();

	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer = null;

	private Action mPlayAction;
	private Action mRecorderAction;
	/**
	 * Set only when a recording finishes; reRecorder replays its path, limits and callback.
	 */
	private Action lastRecorderAction;

	public static AudioService getInstance() {
		return instance;
	}

	/**
	 * 开始录音
	 * 
	 * @param filePath
	 *            存放路径
	 * @param callback
	 *            结果回调
	 */
	public void startRecorder(final String filePath, final int maxDuration,
			final long maxFileSize, final ICallback callback) {
		// recorder runs only after the grant; a refusal reports ERROR without touching the mutex.
		PermissionCallback reqCallback = new PermissionCallback() {
			@Override
			public void onPermissionGranted(String[] permissions) {
				recorder(filePath, maxDuration, maxFileSize, callback);
			}

			@Override
			public void onPermissionDeclined(String[] permissions) {
				callback.run(ICallback.ERROR, "无权限录音", "{}");
			}
		};
		PermissionHelper
				.requestPermissions(
						new String[] { Manifest.permission.RECORD_AUDIO },
						"APP需要赋予录音的权限，不开启将无法正常工作！", reqCallback);
	}

	public void recorder(final String filePath, final int maxDuration,
			final long maxFileSize, final ICallback callback) {
		// 错误码：0-成功，1-录音或播放正在运行，2-操作失败

		if (!mutex.obtain()) {
			// 录音或播放正在运行
			callback.run(ICallback.CANCEL, "audio device is running", "{}");
			return;
		}

		// 初始化
		mRecorderAction = new Action(filePath, maxDuration, maxFileSize, callback);
		mRecorder = new MediaRecorder();
		// MediaRecorder requires the audio source before the output format, and the format before
		// the output file and encoder.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(filePath);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		// -1 leaves the limit unset; any other value, including 0, is handed to MediaRecorder.
		if (maxDuration != -1) {
			mRecorder.setMaxDuration(maxDuration);
		}
		if (maxFileSize != -1) {
			mRecorder.setMaxFileSize(maxFileSize);
		}

		mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				// Reaching either limit counts as success (status 0); finishRecorder then still
				// calls stop and release.
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					finishRecorder(0);// 录制时间达到上限
				} else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
					finishRecorder(0);// 录制已达大小记录
				}
			}
		});
		mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				// Every recorder error is reported as status 2 and tears the recorder down.
				finishRecorder(2, "录制错误", true);
			}
		});

		try {
			// 初始化后必须调用此方法
			mRecorder.prepare();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			finishRecorder(2, e.getMessage(), true);
			return;
		}

		// start方法必须在prepare方法调用后执行
		try {
			mRecorder.start();
		} catch (IllegalStateException e) {
			// 麦克风被占用时start会抛出异常，录音失败
			logger.error(e.getMessage(), e);
			finishRecorder(2, e.getMessage(), true);
		}
	}

	/**
	 * 重新录音 当录音错误时才调用此方法，它将停止并保存之前的录音文件，重新启动录音
	 */
	public void reRecorder() {
		// Obtaining and at once releasing serves only as a probe that no recording or playback
		// holds the lock.
		if (mutex.obtain()) {
			// 此时没有启动录音,继续执行上次录音
			mutex.release();
			if (lastRecorderAction != null) {
				recorder(lastRecorderAction.filePath,
						lastRecorderAction.maxDuration,
						lastRecorderAction.maxFileSize,
						lastRecorderAction.callback);
			}
		} else {
			if (lastRecorderAction != null) {
				// 停止录制
				finishRecorder(0, "", false);
				recorder(lastRecorderAction.filePath,
						lastRecorderAction.maxDuration,
						lastRecorderAction.maxFileSize,
						lastRecorderAction.callback);
			}
		}
	}

	/**
	 * 停止录音
	 */
	public void stopRecorder() {
		finishRecorder(0);
	}

	private void finishRecorder(int status) {
		finishRecorder(status, "", true);
	}

	/**
	 * Runs under the object lock, so a stop racing a listener-triggered finish tears down once;
	 * the second caller finds mRecorder and mRecorderAction null and does nothing.
	 */
	private synchronized void finishRecorder(int status, String msg,
			boolean needCallback) {
		// 停止录制
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// 未开始录制或尚未录到数据时stop会抛出异常，录音失败
				if (status == 0) {
					status = 2;
					msg = e.getMessage();
				}
			}
			mRecorder.release();
			mRecorder = null;
		}
		// 录音回调
		if (mRecorderAction != null) {
			mutex.release();

			String filePath = mRecorderAction.filePath;
			ICallback callback = mRecorderAction.callback;

			lastRecorderAction = mRecorderAction;
			mRecorderAction = null;

			// reRecorder passes false, so the stopped recording sends no result before the
			// restart.
			if (needCallback) {
				try {
					// 返回结果
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("path", filePath);
					callback.run(status, msg, jsonObj.toString());
				} catch (Exception e) {
					msg = e.getMessage();
					logger.error(msg, e);

					callback.run(ICallback.ERROR, msg, "{}");
				}
			}
		}
	}

	public void startPlay(final String filePath, final ICallback callback) {
		// 错误码：0-成功，1-录音或播放正在运行，2-操作失败

		if (!mutex.obtain()) {
			// 录音或播放正在运行
			callback.run(ICallback.CANCEL, "audio device is running", "{}");
			return;
		}

		// Stored before the player exists, so a setDataSource or prepare failure can still release
		// the mutex through finishPlayer.
		mPlayAction = new Action(filePath, callback);

		mPlayer = new MediaPlayer();
		try {
			// 1.设置文件路径，
			mPlayer.setDataSource(filePath);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							finishPlayer(0);
						}
					});
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					finishPlayer(2, "播放失败");
					// Returning true marks the error handled, so MediaPlayer does not also fire
					// the completion listener and report success.
					return true;
				}
			});
			// 2.prepare()会让MediaPlayer组件进入到Prepared状态。
			mPlayer.prepare();
			// 3.start()会让MediaPlayer组件进入到Started状态。
			mPlayer.start();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			finishPlayer(2, e.getMessage());
		}

	}

	public void stopPlay() {
		finishPlayer(0);
	}

	private void finishPlayer(int status) {
		finishPlayer(status, "");
	}

	private synchronized void finishPlayer(int status, String msg) {
		// 停止播放
		if (mPlayer != null) {
			try {
				// stop throws on a player that never reached Prepared; the player is released
				// regardless.
				mPlayer.stop();
			} catch (IllegalStateException e) {
				// 未准备好的播放器不能stop，直接释放
			}
			mPlayer.release();
			mPlayer = null;
		}
		// 播放回调
		if (mPlayAction != null) {
			mutex.release();

			String filePath = mPlayAction.filePath;
			ICallback callback = mPlayAction.callback;

			mPlayAction = null;

			try {
				// 返回结果
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("path", filePath);
				callback.run(status, msg, jsonObj.toString());
			} catch (Exception e) {
				msg = e.getMessage();
				logger.error(msg, e);

				callback.run(ICallback.ERROR, msg, "{}");
			}
		}
	}

	/**
	 * Per-operation record read by the finish methods and reRecorder; the playback constructor
	 * leaves both limits at 0.
	 */
	private class Action {
		private String filePath;
		private long startTime;
		private ICallback callback;
		private int maxDuration;
		private long maxFileSize;

		public Action(String filePath, ICallback callback) {
			super();
			this.filePath = filePath;
			this.startTime = System.currentTimeMillis();
			this.callback = callback;
		}

		public Action(String filePath, int maxDuration, long maxFileSize,
				ICallback callback) {
			super();
			this.filePath = filePath;
			this.startTime = System.currentTimeMillis();
			this.maxDuration = maxDuration;
			this.maxFileSize = maxFileSize;
			this.callback = callback;
		}
	}
}
