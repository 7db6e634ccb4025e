/*
 * Dispatches calls for the audio and video devices. It parses the JSON params once, picks a branch
 * by device type and action, resolves the file to write or read, and hands off to the AudioService
 * or VideoService singletons. Those services report back later through the same callback. The temp
 * file generator built in the constructor supplies every recording path. Unknown types or actions,
 * and any exception thrown while dispatching, end in an ERROR callback with an empty JSON object.
 */
package fox.device.system.media;

import android.content.Context;
import android.content.res.Resources;

import fox.core.ICallback;
import fox.core.Platform;
import fox.core.proxy.device.IDevice;
import fox.core.resource.FileAccessor;
import fox.core.util.JsonHelper;
import fox.core.util.TempFileGenerator;
import fox.device.system.R;
import fox.device.system.media.service.AudioService;
import fox.device.system.media.service.VideoService;

import java.io.File;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理音频（录音、播放）与录像设备的调用
 */
public class MediaDevice implements IDevice {
	private Logger logger = LoggerFactory.getLogger(MediaDevice.class);
	/**
	 * Shared by the audio and video branches; it is the only source of recording paths, while
	 * playback paths come from FileAccessor instead.
	 */
	private TempFileGenerator tmpFileGenerator;

	/**
	 * Both resources are read once here; a non-numeric circle count makes Integer.parseInt throw,
	 * which fails construction. Generated files live under the configured temp dir plus "/media".
	 */
	public MediaDevice() {
		Context context = Platform.getInstance().getContext();
		Resources res = context.getResources();
		String circleCount = res.getString(R.string.device_circle_count);
		int maxCircleCount = Integer.parseInt(circleCount);
		String tmpDir = res.getString(R.string.device_tmp_dir);
		tmpFileGenerator = new TempFileGenerator(tmpDir + "/media",
				maxCircleCount);
	}

	@Override
	public void call(String deviceType, String action, String params,
			ICallback callback) {
		try {
			// Stays null when JsonHelper.isNullObject reports empty params, and the null is passed
			// as is to every getter below.
			JSONObject jsonParams = null;
			if (!JsonHelper.isNullObject(params)) {
				jsonParams = JsonHelper.parser(params);
			}
			if ("audio".equals(deviceType)) {
				if ("startRecorder".equals(action)) {
					// 录音
					String path = JsonHelper.getValue(jsonParams, "path", null);
					File tmpFile = null;
					// A caller-given path is mapped through the generator; otherwise a circular
					// temp file with extension 3gp is made, matching the THREE_GPP format
					// AudioService records in.
					if (path != null) {
						tmpFile = this.tmpFileGenerator.createTmpFile(path);
					} else {
						tmpFile = this.tmpFileGenerator
								.createCircleTmpFile("3gp");
					}
					// -1 is the sentinel AudioService checks to leave the duration or size limit
					// unset.
					int maxDuration = JsonHelper.getValueAsInt(jsonParams,
							"maxDuration", -1);
					long maxFileSize = JsonHelper.getValueAsLong(jsonParams,
							"maxFileSize", -1);

					// Returns once the permission request is issued; the recording result arrives
					// later through callback.
					AudioService.getInstance().startRecorder(
							tmpFile.getAbsolutePath(), maxDuration, maxFileSize,
							callback);
				} else if ("reRecorder".equals(action)) {
					// 录音错误后，重新录音
					AudioService.getInstance().reRecorder();
				} else if ("stopRecorder".equals(action)) {
					// 停止录音
					AudioService.getInstance().stopRecorder();
				} else if ("startPlay".equals(action)) {
					// 播放录音
					String path = JsonHelper.getValue(jsonParams, "path", null);
					FileAccessor fileAccessor = FileAccessor.getInstance();
					// Playback resolves the path through FileAccessor rather than the temp
					// generator, so any accessible file can be played.
					File tmpFile = fileAccessor.getFile(path);

					AudioService.getInstance().startPlay(
							tmpFile.getAbsolutePath(), callback);
				} else if ("stopPlay".equals(action)) {
					// 停止播放
					AudioService.getInstance().stopPlay();
				} else {
					callback.run(ICallback.ERROR,
							"unsupported action:" + action, "{}");
				}
			} else if ("video".equals(deviceType)) {
				if ("startRecorder".equals(action)) {
					// 录像
					String path = JsonHelper.getValue(jsonParams, "path", null);
					File tmpFile = null;
					if (path != null) {
						tmpFile = this.tmpFileGenerator.createTmpFile(path);
					} else {
						// Video falls back to an mp4 circular temp file when no path is given.
						tmpFile = this.tmpFileGenerator
								.createCircleTmpFile("mp4");
					}
					int maxDuration = JsonHelper.getValueAsInt(jsonParams,
							"maxDuration", -1);
					long maxFileSize = JsonHelper.getValueAsLong(jsonParams,
							"maxFileSize", -1);
					// Bounded before use: 9 becomes 1, -3 becomes 0, and 0 to 8 pass through
					// unchanged.
					int quality = JsonHelper.getValueAsInt(jsonParams,
							"quality", 0);
					if(quality > 8) {
						quality = 1;
					}
					if(quality < 0) {
						quality = 0;
					}
					// Sent to the recording screen as the "front" extra; defaults to false.
					boolean front = JsonHelper.getValueAsBoolean(jsonParams,
							"front", false);

					VideoService.getInstance().startRecorder(
							tmpFile.getAbsolutePath(), front, maxDuration,
							maxFileSize, quality, callback);
				} else {
					callback.run(ICallback.ERROR,
							"unsupported action:" + action, "{}");
				}
			} else {
				callback.run(ICallback.ERROR,
						"unsupported device type:" + deviceType, "{}");
			}
		} catch (Exception e) {
			// Covers parse failures and any exception from the service call, so a failure during
			// dispatch still reaches the caller with the exception message.
			logger.error(e.getMessage(), e);
			callback.run(ICallback.ERROR, e.getMessage(), "{}");
		}
	}
}
