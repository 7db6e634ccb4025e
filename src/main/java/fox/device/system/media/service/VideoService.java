/*
 * Records video by launching the RecordActivity screen instead of driving a recorder directly.
 * startRecorder requests CAMERA and RECORD_AUDIO first. recorder then builds an explicit Intent
 * carrying the path and limits as extras and launches it through the platform IntentInvoker under
 * a fresh request code. The registered listener maps the activity's result code onto the callback;
 * no state is kept between calls.
 */
package fox.device.system.media.service;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import fox.core.ICallback;
import fox.core.IntentInvoker;
import fox.core.IntentListener;
import fox.core.Platform;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.device.system.view.camera.RecordActivity;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoService {
	private static VideoService instance = new VideoService();
	private Logger logger = LoggerFactory.getLogger(VideoService.class);

	public static VideoService getInstance() {
		return instance;
	}

	/**
	 * 开始录像
	 * 
	 * @param filePath
	 *            存放路径
	 * @param callback
	 *            结果回调
	 */
	public void startRecorder(final String filePath, final boolean front, final int maxDuration,
			final long maxFileSize,final int quality, final ICallback callback) {
		// Recording starts only if both permissions are granted; a refusal reports ERROR straight
		// away.
		PermissionCallback reqCallback = new PermissionCallback() {
			@Override
			public void onPermissionGranted(String[] permissions) {
				recorder(filePath, front, maxDuration, maxFileSize, quality, callback);
			}

			@Override
			public void onPermissionDeclined(String[] permissions){
				callback.run(ICallback.ERROR, "无权限录像", "");
			}
		};
		PermissionHelper.requestPermissions(new String[] {
				Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO }, "APP需要赋予录像的权限，不开启将无法正常工作！",
				reqCallback);
	}

	public void recorder(final String filePath, final boolean front, final int maxDuration,
			final long maxFileSize, final int quality, final ICallback callback){
		Platform platform = Platform.getInstance();
		IntentInvoker invoker = platform.getIntentInvoker();
		// The fresh request code ties the activity's result to the listener handed to invoke.
		int requestCode = invoker.getRequestCode();
		// 处理录像界面返回的结果
		IntentListener listener = new IntentListener() {
			@Override
			public void handleResult(int requestCode, int resultCode, Intent data) {
				// 处理返回结果 
				if(resultCode == Activity.RESULT_OK) {
					try {
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("path", filePath);
						callback.run(ICallback.SUCCESS, "", jsonObj.toString());
					} catch (Exception e) {
						String msg = e.getMessage();
						logger.error(msg, e);
						callback.run(ICallback.ERROR, msg, "{}");
					}
				}else if(resultCode == Activity.RESULT_CANCELED) {
					// 可能是点击取消按钮或不设置返回码的情况
					callback.run(ICallback.CANCEL, "", "{}");
				}else {
					callback.run(ICallback.ERROR, "", "{}");
				} 
			}
		};
		
		String mainPkgName = platform.getMainActivity().getPackageName();

		// 创建Intent,调用一个新的Activity
		Intent intent = new Intent();
		// The component is resolved inside the host app's own package, so RecordActivity must be
		// part of that app.
		ComponentName componentName = new ComponentName(mainPkgName,
				RecordActivity.class.getName());
		intent.setComponent(componentName);
		intent.setAction(mainPkgName);
		// These extras are the only channel for the recording settings into the activity.
		intent.putExtra("deviceType", "recorder");

		intent.putExtra("path", filePath);
		intent.putExtra("maxDuration", maxDuration);
		intent.putExtra("maxFileSize", maxFileSize);
		intent.putExtra("quality", quality);
		intent.putExtra("front", front);

		// Launches the activity; the outcome reaches callback only through listener.handleResult.
		invoker.invoke(requestCode, intent, listener);
	}
}
