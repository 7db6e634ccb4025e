/*
 * Exposes device operations to JavaScript in the web view through @JavascriptInterface methods.
 * These cover closing the main activity, vibrating, playing a bundled ring sound, checking a
 * device-management app and restarting its services, encrypting strings to and from files, screen
 * orientation and the app version name. The constructor captures the context and resources from
 * the Platform singleton, so Platform must be initialised before this proxy is built. The ring
 * MediaPlayer is kept in a field and reused across playRing calls. checkMdm drives initMDM, which
 * relies on isAppInstalled and isServiceWork.
 */
package fox.core.proxy.platform;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Vibrator;

import fox.core.Platform;
import fox.core.preference.ConfigPreference;
import fox.core.proxy.IProxy;
import fox.core.resource.FileAccessor;
import fox.core.util.EncryptAssistance;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xwalk.core.JavascriptInterface;

public class PlatformProxy implements IProxy {
	
	private static Logger logger = LoggerFactory.getLogger(PlatformProxy.class);
	
	/**
	 * Captured once at construction and used later by the asset, orientation and MDM code, so they
	 * reflect the Platform state at that moment.
	 */
	private Context context;
	private Resources resources;
	/**
	 * Reassigned on every vibrator() call; nothing else reads it.
	 */
	private Vibrator vibrator;

	public PlatformProxy(){
		context = Platform.getInstance().getContext();
		resources = Platform.getInstance().getResources();
	}

	@JavascriptInterface
	public void stop() {
		// Finishing the main activity closes the screen that hosts the web page.
		Platform.getInstance().getMainActivity().finish();
	}

	@JavascriptInterface
	public void vibrator(){
		vibrator = (Vibrator) Platform.getInstance().getMainActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// The values alternate wait and vibrate in milliseconds: wait 100, buzz 400, wait 100,
		// buzz 400, which is 1000 ms in total.
		long[] pattern = {100, 400, 100, 400};   // 停止 开启 停止 开启
		// A repeat index of -1 plays the pattern once without looping.
		vibrator.vibrate(pattern,-1);
	}
	
	/**
	 * Created lazily on the first playRing call and kept afterwards; it is replaced only when a
	 * call arrives while the sound is still playing.
	 */
	private MediaPlayer mMediaPlayer = null;
	@JavascriptInterface
	public void playRing() {
		if (mMediaPlayer == null) {
			mMediaPlayer = createRingPlayer();
			mMediaPlayer.setLooping(false);
		}
		// Exceptions from prepare are only printed, and playback is still attempted below.
		try {
			mMediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A call that arrives mid-playback stops the current player and starts a new one, so the
		// ring restarts from the beginning instead of overlapping.
		if (mMediaPlayer.isPlaying()) {
			// stop
			mMediaPlayer.stop();
			mMediaPlayer = createRingPlayer();
			mMediaPlayer.setLooping(false);
			mMediaPlayer.start();
		} else if (!mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
		}
	}

	// MediaPlayer.create cannot open a file:///android_asset/ URI, so the asset is opened by descriptor.
	private MediaPlayer createRingPlayer() {
		MediaPlayer player = new MediaPlayer();
		try {
			AssetFileDescriptor fd = context.getAssets().openFd("gif/ring1.mp3");
			// The descriptor can point into the whole application package, so the start offset and
			// length are needed to select just this asset's bytes.
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			player.prepare();
		} catch (IOException e) {
			// On failure the player is still returned, but it has no data source.
			logger.error(e.getMessage(), e);
		}
		return player;
	}

	@JavascriptInterface
	public int checkMdm(){
		Platform instance = Platform.getInstance();
		ConfigPreference pref = ConfigPreference.getInstance();
		boolean isCheckMdm = pref.getBoolean("startup", "checkMdm", false);
		int mdmStatus = 0;
		if (isCheckMdm) {
			mdmStatus = initMDM(instance.getMainActivity());
		}
		return mdmStatus;
	}
	/**
	 * 验证APP是否安装
	 * @param context
	 * @param packageName 应用的PackageName
	 * @return true：已安装，false：未安装
	 */
	public boolean isAppInstalled(Context context,String packageName){
		PackageManager pm = context.getPackageManager();
		boolean installed =false;
		try{
			// Only whether the lookup succeeds matters; NameNotFoundException is the signal that
			// the package is absent.
			pm.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
			installed =true;
		}catch(PackageManager.NameNotFoundException e){
			installed =false;
		}
		return installed;
	}

	/**
	 * 验证Service的启动状态
	 * @param context
	 * @param serviceName
	 * @return true:已启动，false:未启动
	 */
	public boolean isServiceWork(Context context, String serviceName) {
		boolean isWork = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService((Context.ACTIVITY_SERVICE));
		// Only the first 100 running services are examined, and their full class names must match
		// serviceName exactly.
		List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(100);
		if (runningServices.size() <= 0) {
			return false;
		}
		for (int i = 0; i < runningServices.size(); i++) {
			String className = runningServices.get(i).service.getClassName().toString();
			if (className.equals(serviceName)) {
				isWork = true;
				break;
			}
		}
		return isWork;
	}

	/**
	 * 检查MDM的安装和登录状态，并启动未运行的MDM服务
	 */
	private int initMDM(Context context){
		final String MDM_PUSH_SERVICE = "com.trustmobi.emm.Service.PushService";
		final String MDM_GPS_SERVICE = "com.trustmobi.emm.Service.GpsService";
		final String MDM_CLIENT_MONITOR_SERVICE = "com.trustmobi.emm.Service.ServiceRealTimeMonitor";
		final String MDM_NET_TRAFFIC_SERVICE = "com.trustmobi.emm.Service.ServiceNetTraffic";

		final String MDM_PUSH_SERVICE_ACTION = "android.intent.action.START_MOBIMDM_PUSH_SERVICE";
		final String MDM_GPS_SERVICE_ACTION = "android.intent.action.START_MOBIMDM_GPSSERVICE";
		final String MDM_CLIENT_MONITOR_SERVICE_ACTION = "android.intent.action.START_MOBIMDM_MONITORSERVICE";
		final String MDM_NET_TRAFFIC_SERVICE_ACTION = "android.intent.action.START_MOBIMDM_NET_SERVICE";
		final String MDM_PACKAGE_NAME = "com.trustmobi.emm";
		Context ctx = null;

		final int MDM_OK = 0;
		final int MDM_NO_INSTALLED = 1;
		final int MDM_NO_LOGIN = 2;

		// Checks run in order: package installed, then the login flag in that package's
		// preferences, then each of four services is started by action if it is not running.
		boolean isMDMInstalled = isAppInstalled(context,MDM_PACKAGE_NAME);
		if (!isMDMInstalled) {
			return MDM_NO_INSTALLED;
		} else {
			try {
				// CONTEXT_IGNORE_SECURITY gives a context of the other package, so its shared
				// preferences can be opened below.
				ctx = context.createPackageContext(MDM_PACKAGE_NAME, Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			SharedPreferences allWorldSp = ctx.getSharedPreferences("allWorldSp", Context.MODE_MULTI_PROCESS | Context.MODE_WORLD_READABLE);
			// A missing "hasLogin" key counts as not logged in, which gives code 2.
			boolean mdmHasLogin = allWorldSp.getBoolean("hasLogin", false);
			if (!mdmHasLogin) {
				return MDM_NO_LOGIN;
			} else {
				boolean isMDMServiceWork = isServiceWork(context, MDM_PUSH_SERVICE);
				if (!isMDMServiceWork) {
					Intent mdmPushServiceIntent = new Intent();
					mdmPushServiceIntent.setAction(MDM_PUSH_SERVICE_ACTION);
					// Setting the package restricts the action intent to services of the
					// device-management app.
					mdmPushServiceIntent.setPackage(MDM_PACKAGE_NAME);
					context.startService(mdmPushServiceIntent);
				}

				boolean isGpsServiceWork = isServiceWork(context, MDM_GPS_SERVICE);
				if (!isGpsServiceWork) {
					Intent mdmGpsServiceIntent = new Intent();
					mdmGpsServiceIntent.setAction(MDM_GPS_SERVICE_ACTION);
					mdmGpsServiceIntent.setPackage(MDM_PACKAGE_NAME);
					context.startService(mdmGpsServiceIntent);
				}

				boolean isMonitorServiceWork = isServiceWork(context, MDM_CLIENT_MONITOR_SERVICE);
				if (!isMonitorServiceWork) {
					Intent mdmMonitorServiceIntent = new Intent();
					mdmMonitorServiceIntent.setAction(MDM_CLIENT_MONITOR_SERVICE_ACTION);
					mdmMonitorServiceIntent.setPackage(MDM_PACKAGE_NAME);
					context.startService(mdmMonitorServiceIntent);
				}

				boolean isNetServiceWork = isServiceWork(context, MDM_NET_TRAFFIC_SERVICE);
				if (!isNetServiceWork) {
					Intent mdmNetServiceIntent = new Intent();
					mdmNetServiceIntent.setAction(MDM_NET_TRAFFIC_SERVICE_ACTION);
					mdmNetServiceIntent.setPackage(MDM_PACKAGE_NAME);
					context.startService(mdmNetServiceIntent);
				}
				// startService only requests a start, so 0 is returned without waiting for any
				// service to be running.
				return MDM_OK;
			}
		}
	}

	@JavascriptInterface
	public String encryptString(String content){
		// Returns whatever EncryptAssistance produces; no encoding of the result is added here.
		return EncryptAssistance.encrypt(content);
	}
	@JavascriptInterface
	public boolean encryptStringToFile(String path, String content){
		String encryptStr = EncryptAssistance.encrypt(content);
		FileAccessor fileAccessor = FileAccessor.getInstance();
		boolean success = false;
		try {
			// The ciphertext is written as UTF-8 text; an IOException turns into a false return
			// instead of reaching JavaScript.
			fileAccessor.setContentAsString(path, encryptStr, "utf-8");
			success = true;
		} catch (IOException e) {
			success = false;
		}

		return success;
	}

	@JavascriptInterface
	public String decryptString(String content){
		return EncryptAssistance.decrypt(content);
	}
	@JavascriptInterface
	public String decryptStringToFile(String path) throws Exception {
		String decryptStr = null;
		FileAccessor fileAccessor = FileAccessor.getInstance();
		String content;
		try {
			content = fileAccessor.getContentAsString(path, "utf-8");
			if (content == null) {
				return decryptStr;
			}
		} catch (IOException e) {
			return decryptStr;
		}
		decryptStr = EncryptAssistance.decrypt(content);

		return decryptStr;
	}
	
	@JavascriptInterface
	public void setOrientionPortrait() {
		// Portrait is requested only when the current configuration is landscape, so a call in
		// portrait changes nothing.
		if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Platform.getInstance().getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@JavascriptInterface
	public void setOrientionLandscape() {
		// Landscape is requested only when the current configuration is portrait.
		if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Platform.getInstance().getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	@JavascriptInterface
	public int getOriention(){
		Activity activity = Platform.getInstance().getMainActivity();
		// Returns the requested orientation constant (for example -1 unspecified, 0 landscape, 1
		// portrait), not the orientation currently on screen.
		return activity.getRequestedOrientation();
	}
	
	@JavascriptInterface
	public String getAppVersion() {
		String appVersion = null;
		try {
			String mainPackageName = Platform.getInstance().getContext().getPackageName();
			Context context = Platform.getInstance().getContext();
			PackageInfo pi = context.getPackageManager().getPackageInfo(mainPackageName, 0);
			appVersion = pi.versionName;
		} catch (Exception e) {
			// Any failure, such as a missing package, yields the literal "unknow".
			appVersion = "unknow";
			logger.error(e.getMessage(), e);
		}
		
		return appVersion;
	}
}
