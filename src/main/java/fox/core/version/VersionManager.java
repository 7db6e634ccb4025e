/*
 * Runs at boot and decides whether the app may continue after bringing its version data up to
 * date. start first extracts the bundled version through VersionRelease. If updates are enabled,
 * version addresses exist and the remote version differs from the local one, it runs two update
 * passes through Renovator, first the APK tasks and then the other tasks. The final update code or
 * exception becomes a dialog choice. isAppNeedUpdate can then override that choice, and the result
 * is mapped to a Status.
 */
package fox.core.version;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import fox.core.IntentInvoker;
import fox.core.Platform;
import fox.core.boot.IBoot;
import fox.core.boot.IProgressMonitor;
import fox.core.boot.Status;
import fox.core.boot.SubProgressMonitor;
import fox.core.comm.Address;
import fox.core.comm.AddressManager;
import fox.core.preference.ConfigPreference;
import fox.core.util.AlertDialog;
import fox.core.version.exceptions.NotAddressSetException;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统版本管理器,负责进行系统的更新支持
 */
public class VersionManager implements IBoot {

	private static Logger logger = LoggerFactory.getLogger(VersionManager.class);

	private String name = "版本管理模块";

	/**
	 * Set by start and cleared by stop; isStarted only reports it and nothing else reads it.
	 */
	private boolean started = false;

	private String localVersionPath;

	private String remoteVersionPath;

	public String getName() {
		return name;
	}

	/**
	 * The parent monitor is split 20, 40 and 40 between the bundled release, the APK pass and the
	 * second update pass.
	 */
	public Status start(Context context, IProgressMonitor monitor) {

		started = true;
		IProgressMonitor subMonitor = new SubProgressMonitor(monitor, 20);

		VersionRelease versionRelease = VersionRelease.getInstance();
		versionRelease.release(subMonitor);

		ConfigPreference configPreference = ConfigPreference.getInstance();
		// The bundled release above runs even when updates are off; only an explicit false skips
		// the update, since the default is true.
		if (configPreference.getBoolean("version", "updateEnabled", true) == false) {
			logger.warn("自动更新功能已经关闭");
			return new Status(0);
		}

		// 获取可供使用的下载点,如果没有发现可用的下载地址,则跳过更新
		List<Address> addressList = AddressManager.getVersionAddressList();
		if (addressList == null || addressList.size() == 0) {
			logger.warn("下载地址列表为空，不进行更新");
			return new Status(0);
		}

		// Any value other than "options" removes the "忽略" (ignore) choice from the failure dialogs
		// below.
		String updatePolicy = configPreference.getString("version", "updatePolicy", "options");
		Renovator renovator = Renovator.getInstance();

		int alertResult = 0;
		try {
			// A null remote version skips the equality shortcut, so the update passes still run.
			String latestRemoteVersion = renovator.getRemoteVersion();
			if (latestRemoteVersion != null) {
				String curVersion = renovator.getLocalVersion();
				if (latestRemoteVersion.equals(curVersion)) {
					logger.info("程版本号一致,不进行更新检查");
					return new Status(0);
				}
			}

			String versionURL = (AddressManager.getVersionAddress()).getHttpAddress();

			// 更新应用程序安装包
			subMonitor = new SubProgressMonitor(monitor, 40);
			List<String> taskNameList = renovator.getApkUpdateTaskNames();
			UpdateStatus updateStatus = renovator.checkAndUpdate(versionURL, taskNameList, subMonitor);

			int updateCode = updateStatus.getCode();

			// The second pass runs only when the APK pass returned 2 or 0; any other APK code goes
			// straight to the dialog mapping.
			if (updateCode == 2 || updateCode == 0) {
				subMonitor = new SubProgressMonitor(monitor, 40);
				taskNameList = renovator.getUpdateTaskNames();
				updateStatus = renovator.checkAndUpdate(versionURL, taskNameList, subMonitor);
			}

			updateCode = updateStatus.getCode();

			// AlertDialog.show returns the command paired with the chosen label: 0 exit, 1 ignore,
			// 2 retry. For example, with policy "options", picking "重试" gives 2.
			if (updateCode == 1) {
				String[] options = null;
				int[] command = null;
				if (updatePolicy.equals("options")) {
					options = new String[] { "退出", "忽略", "重试" };
					command = new int[] { 0, 1, 2 };
				} else {
					options = new String[] { "退出", "重试" };
					command = new int[] { 0, 2 };

				}
				alertResult = AlertDialog.show("提示", "更新失败，网络错误", options, command);
			} else if (updateCode == 3) {

				String[] options = null;
				int[] command = null;
				if (updatePolicy.equals("options")) {
					options = new String[] { "退出", "忽略", "重试" };
					command = new int[] { 0, 1, 2 };
				} else {
					options = new String[] { "退出", "重试" };
					command = new int[] { 0, 2 };

				}
				alertResult = AlertDialog.show("提示", "更新失败，" + updateStatus.getMessage(), options, command);

			} else if (updateCode == 5) {
				// Codes 5 and 8 map to 0, the same value as "退出" (exit), without showing a dialog.
				alertResult = 0;
			} else if (updateCode == 8) {
				alertResult = 0;
			} else if (updateCode == 0) {
				// Only codes 0 and 2 record the remote version, which may be null if
				// getRemoteVersion returned null.
				renovator.recordVersion(latestRemoteVersion);
				alertResult = 1;
			} else if (updateCode == 7) {
				alertResult = 2;
			} else if (updateCode == 2) {
				renovator.recordVersion(latestRemoteVersion);
				alertResult = 1;
			} else {
				alertResult = 1;
			}

		} catch (NotAddressSetException e) {
			logger.error(e.getMessage(), e);
			String[] options = null;
			int[] command = null;
			if (updatePolicy.equals("options")) {
				options = new String[] { "退出", "忽略" };
				command = new int[] { 0, 1 };
			} else {
				options = new String[] { "退出" };
				command = new int[] { 0 };
			}
			alertResult = AlertDialog.show("提示", "更新地址配置错误", options, command);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);

			String[] options = null;
			int[] command = null;
			if (updatePolicy.equals("options")) {
				options = new String[] { "退出", "忽略", "重试" };
				command = new int[] { 0, 1, 2 };
			} else {
				options = new String[] { "退出", "重试" };
				command = new int[] { 0, 2 };
			}
			alertResult = AlertDialog.show("提示", "更新失败，网络错误", options, command);

		} catch (Exception e) {
			// Any other failure is logged and treated as exit without a dialog.
			logger.error(e.getMessage(), e);
			alertResult = 0;
		}

		Status status = null;

		// Runs whatever the update outcome was, and any result but "0" replaces alertResult. A
		// lookup error ("2") also forces the reinstall prompt.
		String apkCheckResult = isAppNeedUpdate();
		if ("0".equals(apkCheckResult) == false) {
			logger.warn("APP为非最新版本,请进行更新");
			status = new Status(4, "APP为非最新版本,请重新下载安装");

			int result = 0;

			String[] options = new String[] { "退出", "下载" };
			// The status is already set to 4 here, so choosing "下载" (5) only opens the download
			// page and does not let start continue.
			result = AlertDialog.show("提示", "APP为非最新版本,请重新下载安装", options, new int[] { 0, 5 });
			if (result == 5) {
				// 使用系统的浏览器进行下载
				IntentInvoker invoker = Platform.getInstance().getIntentInvoker();
				String packageName = Platform.getInstance().getContext().getPackageName();
				// Read per package name and URL-decoded; if decoding throws, the raw stored value
				// is used.
				String address = configPreference.getString("version", "downloadAddress_" + packageName, "http://www.baidu.com");
				try {
					address = URLDecoder.decode(address, "utf-8");
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				Uri uri = Uri.parse(address);
				Intent intent = new Intent("android.intent.action.VIEW", uri);
				invoker.invoke(intent);
			}

		} else {
			// Maps alertResult as 0 to 4, 1 to 0, 2 to 3 and anything else to 0.
			if (alertResult == 0) {
				status = new Status(4);
			} else if (alertResult == 1) {
				status = new Status(0);
			} else if (alertResult == 2) {
				status = new Status(3);
			} else {
				status = new Status(0);
			}
		}

		return status;
	}

	public Status stop(Context context, IProgressMonitor monitor) {
		started = false;
		return new Status(0);
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Returns "0" when there is no remote app version or it equals the installed versionName
	 * exactly, "1" when they differ, and "2" when anything throws.
	 */
	public String isAppNeedUpdate() {
		String needUpdate = "0";
		AppRenovator appRenovator = AppRenovator.getInstance();
		try {
			String appVersion = appRenovator.getRemoteVersion();
			if (appVersion == null) {
				needUpdate = "0";
			} else {
				String packageName = Platform.getInstance().getContext().getPackageName();
				Context context = Platform.getInstance().getContext();
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
				logger.debug("本地版本号=" + packageInfo.versionName + ";服务器版本号=" + appVersion);

				String localVersion = packageInfo.versionName;

				needUpdate = localVersion.equals(appVersion) ? "0" : "1";
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			needUpdate = "2";
		}
		return needUpdate;
	}

}
