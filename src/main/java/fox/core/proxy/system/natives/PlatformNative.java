/*
 * Provides application-level actions to scripts: closing or relaunching the main activity, reading
 * package version data, reading the local version held by Renovator, and checking for updates.
 * Each branch of call either answers through the callback directly or hands off to checkVersion or
 * getApkInfo, which catch their own exceptions and answer with an ERROR and a JSON data string.
 * checkVersion runs on a new thread, so its callback fires after call has returned and off the
 * thread that invoked call.
 */
package fox.core.proxy.system.natives;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import fox.core.ICallback;
import fox.core.Platform;
import fox.core.boot.NullProgressMonitor;
import fox.core.proxy.system.INative;
import fox.core.version.Renovator;
import fox.core.version.UpdateStatus;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 平台模块
 *
 */
public class PlatformNative implements INative {
	private Logger logger = LoggerFactory.getLogger(PlatformNative.class);

	@Override
	public void call(final String action, final String param, final ICallback callback) {
		try {
			if ("shutdown".equalsIgnoreCase(action)) {
				final Activity mainActivity = Platform.getInstance().getMainActivity();
				mainActivity.finish();
			} else if ("restart".equalsIgnoreCase(action)) {
				final Activity mainActivity = Platform.getInstance().getMainActivity();
				mainActivity.finish();
				// The restart takes the launch intent of this same package and starts it from the
				// finishing activity; FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing
				// instance of the target.
				final Context baseContext = mainActivity.getBaseContext();
				Intent intent = baseContext.getPackageManager().getLaunchIntentForPackage(baseContext.getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mainActivity.startActivity(intent);
			} else if ("getAppVersionName".equalsIgnoreCase(action)) {
				Context context = Platform.getInstance().getContext();
				PackageManager pm = context.getPackageManager();
				String mainPkgName = context.getPackageName();
				PackageInfo mainPkgInfo = pm.getPackageInfo(mainPkgName, 0);
				String versionName = mainPkgInfo.versionName;
				callback.run(ICallback.SUCCESS, "", versionName);
			} else if ("getAppVersionCode".equalsIgnoreCase(action)) {
				Context context = Platform.getInstance().getContext();
				PackageManager pm = context.getPackageManager();
				String mainPkgName = context.getPackageName();
				PackageInfo mainPkgInfo = pm.getPackageInfo(mainPkgName, 0);
				// versionCode is an int, so the callback data here is a number rather than a
				// string, unlike getAppVersionName.
				callback.run(ICallback.SUCCESS, "", mainPkgInfo.versionCode);
			} else if ("getVersion".equalsIgnoreCase(action)) {
				String version = Renovator.getInstance().getLocalVersion();
				callback.run(ICallback.SUCCESS, "", version);
			} else if ("checkVersion".equalsIgnoreCase(action)) {
				// checkVersion runs on a separate thread, so call returns immediately and the
				// callback is invoked later from that thread.
				Thread thread = new Thread() {
					@Override
					public void run() {
						checkVersion(param, callback);
					}
				};
				thread.start();
			} else if ("getApkInfo".equalsIgnoreCase(action)) {
				// For getApkInfo the whole param string is used as the package name, not parsed as
				// JSON.
				getApkInfo(param, callback);
			} else {
				callback.run(ICallback.ERROR, "unknown action", "");
			}
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			callback.run(ICallback.ERROR, errorMsg, "");
		}
	}

	/**
	 * 检查应用版本
	 * 
	 * @param param
	 *            参数
	 * @param callback
	 *            回调接口
	 */
	public void checkVersion(String param, final ICallback callback) {
		try {
			Renovator renovator = Renovator.getInstance();
			String remoteVersion = renovator.getRemoteVersion();
			// When the remote version is known and equals the local one, the full check is skipped
			// and needUpdate false is returned; a null remote version always falls through to the
			// check.
			if (remoteVersion != null) {
				String localVersion = renovator.getLocalVersion();
				if (remoteVersion.equals(localVersion)) {
					logger.info("程版本号一致,不进行更新检查");
					JSONObject json = new JSONObject();
					json.put("needUpdate", false);
					callback.run(ICallback.SUCCESS, "", json.toString());
					return;
				}
			}

			// Only status code 10 yields needUpdate true together with the count and size values
			// from the status; every other code reports needUpdate false.
			UpdateStatus status = renovator.check(null, null, new NullProgressMonitor());
			if (status.getCode() == 10) {
				JSONObject json = new JSONObject();
				json.put("needUpdate", true);
				json.put("needDownloadCount", status.getData("needDownloadCount"));
				json.put("needDownloadSize", status.getData("needDownloadSize"));
				callback.run(ICallback.SUCCESS, "", json.toString());
			} else {
				JSONObject json = new JSONObject();
				json.put("needUpdate", false);
				callback.run(ICallback.SUCCESS, "", json.toString());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			callback.run(ICallback.ERROR, e.getMessage(), "{}");
		}
	}

	public void getApkInfo(String packageName, final ICallback callback) {
		try {
			Platform platform = Platform.getInstance();
			Context context = platform.getContext();
			PackageManager pm = context.getPackageManager();
			// A null or blank package name means this application's own package.
			if (packageName == null || packageName.trim().length() == 0) {
				packageName = context.getPackageName();
			}
			PackageInfo mainPkgInfo = pm.getPackageInfo(packageName, 0);
			if (mainPkgInfo != null) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("versionCode", mainPkgInfo.versionCode);
				jsonObject.put("versionName", mainPkgInfo.versionName);
				jsonObject.put("packageName", packageName);
				callback.run(ICallback.SUCCESS, "", jsonObject.toString());
			} else {
				callback.run(ICallback.ERROR, "package not found", "{}");
			}
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			callback.run(ICallback.ERROR, errorMsg, "{}");
		}
	}
}
