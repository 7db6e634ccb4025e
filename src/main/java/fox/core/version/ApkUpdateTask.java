/*
 * Updates installed APKs from a remote file service in two steps. check must run first: it lists
 * the remote files, parses package name, version name and version code from each .apk file name,
 * keeps the newest entry per package, and stores those newer than the installed version in
 * downloadApkInfoList. update then walks that list, asks the user according to the configured
 * policy, downloads each APK (or reuses a local copy whose MD5 matches), checks the archive's
 * version, and starts the installer intent. Results are UpdateStatus codes: 10 updates pending, 2
 * none needed, 0 done, 8 main package installer started, 3 download failed, 4 version mismatch, 5
 * exit.
 */
package fox.core.version;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import fox.core.Platform;
import fox.core.boot.IProgressMonitor;
import fox.core.comm.http.HttpRequester;
import fox.core.preference.ConfigPreference;
import fox.core.util.AlertDialog;
import fox.core.util.MD5Util;
import fox.core.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApkUpdateTask implements IUpdateTask{
	private static Logger logger = LoggerFactory.getLogger(ApkUpdateTask.class);
	
	/**
	 * The service path given to every HttpRequester call, together with address.
	 */
	private static String FILE_SERVICE = "publicity/fileService";
	private String address;
	private String requestPath;
	private File saveFile;
	private int timeout=180000;
	private boolean updatedRestart=false;	
	private boolean necessary=true;
	/**
	 * downloadUnitSize, largeFileSize and downloadUnitCount are only stored and returned by
	 * accessors in this class.
	 */
	private long downloadUnitSize=-1;
	private long largeFileSize=5*1024*1024;
	private int downloadUnitCount=-1;
	/**
	 * Filled by check and consumed by update. It is cleared at the start of each check, so it
	 * always reflects the most recent listing.
	 */
	private List<ApkInfo> downloadApkInfoList = new ArrayList<ApkInfo>();
	
	/**
	 * Returns null when the package is not installed or the lookup throws. Callers treat null as
	 * "needs download".
	 */
	private ApkInfo getApkInfo(String packageName) {
		ApkInfo apkInfo = null;
		try{
			Context context = Platform.getInstance().getContext();
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			apkInfo = new ApkInfo();
			apkInfo.packageName = packageName;
			apkInfo.versionCode = packageInfo.versionCode;
			apkInfo.versionName = packageInfo.versionName;
		}catch(Exception e){
			logger.warn("查找apk信息失败 packageName:"+packageName+" ,cause:"+e.getMessage());
			apkInfo = null;
		}
		return apkInfo;
	}
	
	/**
	 * The APK is stored as saveFile/fileName. A non-empty existing file is reused when its MD5
	 * equals the remote stamp, ignoring case; otherwise breakpointDownload fetches it. Any
	 * exception leaves downloaded false, giving code 3.
	 */
	private UpdateStatus downloadAndInstall(ApkInfo apkInfo){
		UpdateStatus updateStatus = null;
		File apkFile = new File(saveFile, apkInfo.fileName);
		boolean downloaded = false;
		try{
			boolean needDownload = true;
			if(apkFile.isFile() && apkFile.length() > 0){
				String remoteMd5 = HttpRequester.getRemoteFileStamp(this.address, FILE_SERVICE, apkInfo.remotePath, timeout);
				String localMd5 = MD5Util.digestMD5(apkFile);
				if(localMd5 != null && localMd5.equalsIgnoreCase(remoteMd5)){
					needDownload = false;
				}
			}
			if(needDownload){
				downloaded = HttpRequester.breakpointDownload(this.address, FILE_SERVICE, apkInfo.remotePath, apkFile, this.timeout, -1, null);
			}else{
				downloaded = true;
			}
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}
		if(!downloaded){
			updateStatus = new UpdateStatus(3, "下载失败");
		}else{
			PackageInfo packageInfo = null;
			try{
				PackageManager packageManager = Platform.getInstance().getContext().getPackageManager();
				packageInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
			}catch(Exception e){
				logger.warn(e.getMessage(), e);
			}
			// The archive's versionCode must equal the one parsed from the file name. Otherwise
			// code 4 is returned and no install is started. Code 0 only means the installer intent
			// was sent.
			if(packageInfo != null && packageInfo.versionCode == apkInfo.versionCode){
				Intent intent = new Intent();
		    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	intent.setAction(Intent.ACTION_VIEW);
		    	intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		    	Platform.getInstance().getIntentInvoker().invoke(intent);
		    	updateStatus = new UpdateStatus(0, "");
			}else{
				String msg = "更新失败，APK版本信息不一致("+apkInfo.packageName+")";
				logger.warn(msg);
				updateStatus = new UpdateStatus(4, msg);
			}
		}
		return updateStatus;
	}
	
	public UpdateStatus check(IProgressMonitor monitor) {
		UpdateStatus updateStatus = null;
		monitor.setTaskName("APK版本更新检查");
		if(logger.isDebugEnabled()){
			logger.debug("检查APK版本是否需要更新 path:"+requestPath);
		}
		String[] list = null;
		downloadApkInfoList.clear();
		try{
			list = HttpRequester.listRemoteFile(this.address, FILE_SERVICE, requestPath, "relative", timeout);
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}
		if(list != null && list.length != 0){
			List<ApkInfo> apkInfoList = new ArrayList<ApkInfo>();
			for(int i=0; i < list.length; i++){
				try{
					String[] fields = StringUtil.split(list[i], "\t");
					// Only listing entries whose first tab-separated field is "-" are used, and
					// the remote path is taken from the last field.
					if(fields.length == 0 || !"-".equals(fields[0])){
						continue;
					}
					ApkInfo apkInfo = new ApkInfo();
					apkInfo.remotePath = fields[fields.length-1];
					String fileName = apkInfo.remotePath;
					// Parsing example: "apps/com.demo-v1.2-45.apk" gives fileName
					// "com.demo-v1.2-45.apk", packageName "com.demo" (text before the first "-"),
					// ver "1.2-45" (text between the last "v" and the last "."), versionName "1.2"
					// and versionCode 45. Any parse failure is logged, and that entry is skipped.
					if(!fileName.endsWith(".apk")){
						throw new Exception("apk文件名格式错误 fileName:"+fileName);
					}
					int index = fileName.lastIndexOf("/");
					if(index == -1){
						throw new Exception("apk文件名格式错误 fileName:"+fileName);
					}
					fileName = fileName.substring(index + 1);
					apkInfo.fileName = fileName;
					index = fileName.indexOf("-");
					if(index == -1){
						throw new Exception("apk文件名格式错误 fileName:"+fileName);
					}
					String packageName = fileName.substring(0, index); 
					int dotIndex = fileName.lastIndexOf(".");
					String ver = fileName.substring(fileName.lastIndexOf("v")+1, dotIndex);
					index = ver.indexOf("-");
					String versionName = ver.substring(0, index);
					int versionCode = Integer.parseInt(ver.substring(index+1));
					apkInfo.packageName = packageName;
					apkInfo.versionCode = versionCode;
					apkInfo.versionName = versionName;
				
					// ApkInfo.equals compares only packageName, so indexOf finds the earlier entry
					// for the same package. The higher versionCode wins; on a tie, versionName is
					// compared as a string, not numerically.
					index =	apkInfoList.indexOf(apkInfo);
					if(index != -1){
						ApkInfo listedApkInfo = apkInfoList.get(index);
						if(listedApkInfo.versionCode < apkInfo.versionCode){
							apkInfoList.remove(index);
							apkInfoList.add(apkInfo);
						}else if(listedApkInfo.versionCode == apkInfo.versionCode){
							if(listedApkInfo.versionName.compareTo(apkInfo.versionName) < 0){
								apkInfoList.remove(index);
								apkInfoList.add(apkInfo);
							}
						}
					}else{
						apkInfoList.add(apkInfo);
					}
				}catch(Exception e){
					logger.error(e.getMessage(), e);
				}
			}
			int size = apkInfoList.size();
			for(int i=0; i < size; i++){
				ApkInfo apkInfo = apkInfoList.get(i);
				// The installed version counts as up to date when its versionCode is higher, or
				// equal with a versionName that is not lower as a string. A package that is not
				// installed is always queued.
				ApkInfo curApkInfo = getApkInfo(apkInfo.packageName);
				boolean upToDate = false;
				if(curApkInfo != null){
					if(curApkInfo.versionCode > apkInfo.versionCode){
						upToDate = true;
					}else if(curApkInfo.versionCode == apkInfo.versionCode){
						if(curApkInfo.versionName.compareTo(apkInfo.versionName) >= 0){
							upToDate = true;
						}
					}
				}
				if(upToDate){
					String packageName = apkInfo.packageName;
					logger.info("APK["+packageName+"],已经是最新版本，不需要更新");
				}else{
					downloadApkInfoList.add(apkInfo);
				}
			}
			monitor.setTaskName("APK更新检查完成");
			monitor.worked(100);
			monitor.done();
			if(downloadApkInfoList.size() > 0){
				updateStatus = new UpdateStatus(10, "");
			}else{
				updateStatus = new UpdateStatus(2, "");
			}
		}else{
			// Both an empty listing and a failed listing (list left null) end here with code 2 and
			// an empty message.
			StringBuilder infoSb = new StringBuilder();
			logger.warn("服务器没有APK");
			monitor.setTaskName("APK版本更新检查完成,不需要更新");
			monitor.done();
			updateStatus = new UpdateStatus(2, infoSb.toString());
		}
		return updateStatus;
	}
	
	public UpdateStatus update(IProgressMonitor monitor) {
		UpdateStatus updateStatus = null;
		monitor.setTaskName("APK版本更新");
		ConfigPreference pref = ConfigPreference.getInstance();
		// The policy "quiet" installs without asking. "options" offers update, ignore and exit.
		// Any other value, including the default "force", offers only update and exit.
		String updatePolicy = pref.getString("version", "apkUpdatePolicy", "force");
		String mainPackageName = Platform.getInstance().getContext().getPackageName();
		int size = downloadApkInfoList.size();
		for(int i=0; i < size; i++){
			ApkInfo apkInfo = downloadApkInfoList.get(i);
			boolean isMainPackage = mainPackageName.equals(apkInfo.packageName);
			int action = -1;
			final int OPTION_YES_ACTION = 0;
			final int OPTION_NO_ACTION = 1;
			final int OPTION_OTHER_ACTION = 2;
			if(!updatePolicy.equals("quiet")){
				String[] options = null;
				if(updatePolicy.equals("options")){
					options = new String[]{"更新","忽略","退出"};
				}else{
					options = new String[]{"更新","退出"};
				}
				int[] optionCodes = null;
				if(updatePolicy.equals("options")){
					optionCodes = new int[]{OPTION_YES_ACTION,OPTION_NO_ACTION,OPTION_OTHER_ACTION};
				}else{
					optionCodes = new int[]{OPTION_YES_ACTION,OPTION_OTHER_ACTION};
				}
				String infoCont = "检测到新版本，是否进行更新？";
				if(!isMainPackage){
					infoCont += "("+apkInfo.packageName+")";
				}
				// action is compared against the codes passed in optionCodes, so the position of
				// each option in both arrays must stay aligned.
				action = AlertDialog.show("提示", infoCont, options, optionCodes);
			}else{
				action = OPTION_YES_ACTION;
			}
			// After a successful install of the main package, the method returns 8 at once. A
			// version mismatch shows the message, then returns 5 for the main package or 4 when
			// necessary is set. Other failures return when necessary is set or the package is the
			// main one; otherwise the loop continues with the next APK.
			if(action == OPTION_YES_ACTION){
				monitor.setTaskName("下载APK["+apkInfo.packageName+"]");
				updateStatus = downloadAndInstall(apkInfo);
				int code = updateStatus.getCode();
				if(code == 0){
					if(isMainPackage){
						updateStatus = new UpdateStatus(8, "");
						return updateStatus;
					}
				}else if(code == 4){
					AlertDialog.show("提示", updateStatus.getMessage(), new String[]{"确定"}, new int[]{0});
					if(isMainPackage){
						updateStatus = new UpdateStatus(5, "");
						return updateStatus;
					}else if(getNecessary()){
						return updateStatus;
					}
				}else if(getNecessary() || isMainPackage){
					return updateStatus;
				}
			}else if(action == OPTION_NO_ACTION){
				String packageName = apkInfo.packageName;
				logger.info("APK["+packageName+"],忽略更新");
				continue;
			}else if(action == OPTION_OTHER_ACTION){
				updateStatus = new UpdateStatus(5, "");
				return updateStatus;
			}
		}
		// This is reached only when every APK was installed, ignored, or failed in a way that did
		// not stop the loop.
		updateStatus = new UpdateStatus(0, "");
		return updateStatus;
	}
	
	public ApkUpdateTask(){
	}
	
	public int getNeedDownloadCount(){
		return downloadApkInfoList.size();
	}
	
	/**
	 * Returns the number of pending APKs, the same value as getNeedDownloadCount.
	 */
	public long getNeedDownloadSize(){
		return downloadApkInfoList.size();
	}
	
	/**
	 * Sets only address, requestPath, saveFile and timeout; every other field keeps its default.
	 */
	public ApkUpdateTask(String address, String requestPath, File saveFile, int timeout, int batchDownloadThreshold){
		this.address = address;
		this.requestPath = requestPath;
		this.saveFile = saveFile;
		this.timeout = timeout;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getRequestPath() {
		return requestPath;
	}

	public void setRequestPath(String requestPath) {
		this.requestPath = requestPath;
	}

	public File getSaveFile() {
		return saveFile;
	}

	public void setSaveFile(File saveFile) {
		this.saveFile = saveFile;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isUpdatedRestart() {
		return updatedRestart;
	}

	public void setUpdatedRestart(boolean updatedRestart) {
		this.updatedRestart = updatedRestart;
	}
	
	/**
	 * necessary defaults to true, so by default a failed download of any APK ends update with that
	 * failure status.
	 */
	public boolean getNecessary() {
		return necessary;
	}

	public void setNecessary(boolean necessary) {
		this.necessary = necessary;
	}

	public void setDownloadUnitSize(long downloadUnitSize) {
		this.downloadUnitSize = downloadUnitSize;
	}
	
	/**
	 * Equality is by packageName alone, and the other object is cast without a type check;
	 * List.indexOf in check relies on this to find entries for the same package.
	 */
	private class ApkInfo{
		public String packageName;
		public String versionName;
		public int versionCode;
		public String fileName;
		public String remotePath;
		public boolean equals(Object other){
			ApkInfo otherApkInfo = (ApkInfo)other;
			return this.packageName.equals(otherApkInfo.packageName);
		}
	}

	public long getDownloadUnitSize() {
		return downloadUnitSize;
	}

	public void setDownloadUnitCount(int downloadUnitCount) {
		this.downloadUnitCount = downloadUnitCount;
	}

	public int getDownloadUnitCount() {
		return downloadUnitCount;
	}

	public void setLargeFileSize(long largeFileSize) {
		this.largeFileSize = largeFileSize;
	}

	public long getLargeFileSize() {
		return largeFileSize;
	}
	
	
}
