/*
 * Hosts the app: on creation it registers itself with Platform, sets up log4j file logging, then
 * shows a splash (plus an advert for three seconds when one exists) while a background thread runs
 * BootManager.load with a ProgressMonitor. The boot statuses decide whether the activity finishes,
 * restarts the app, or swaps a BrowserView into the workbench. Activity results and permission
 * results go to listeners kept in two SparseArrays keyed by request code. One lock guards both
 * arrays and the request-code counter. onResume registers with Platform again, and onDestroy
 * unloads through BootManager.
 */
package fox.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import fox.app.view.Advert;
import fox.app.view.BrowserView;
import fox.app.view.Splash;
import fox.core.IntentInvoker;
import fox.core.IntentListener;
import fox.core.PermissionListener;
import fox.core.Platform;
import fox.core.UIEventExecutor;
import fox.core.boot.BootManager;
import fox.core.boot.NullProgressMonitor;
import fox.core.boot.Status;
import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;
import fox.core.version.Renovator;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主页面
 * 
 */
public class MainActivity extends Activity implements IntentInvoker,
		UIEventExecutor {
	private static Logger logger = LoggerFactory.getLogger(MainActivity.class);

	/**
	 * Holds listeners waiting for startActivityForResult, keyed by request code; an entry is
	 * removed when its result arrives or when the launch throws, so each listener fires at most
	 * once, and reusing a pending code replaces the earlier listener.
	 */
	private SparseArray<IntentListener> intentListenerRegister = new SparseArray<IntentListener>();
	private SparseArray<PermissionListener> permissionListenerRegister = new SparseArray<PermissionListener>();
	private Lock lock = new ReentrantLock();
	/**
	 * Holds the last code handed out by getRequestCode.
	 */
	private int seed = 0;

	/**
	 * Set on each prepare and rePrepare, so it is the thread that ran onCreate or onResume.
	 */
	private Thread uiThread;
	private Splash splash;
	private Advert advert;
	private BrowserView browserView;
	private long startTime;

	public void run(Runnable action) {
		runOnUiThread(action);
	}

	public boolean isUIThread() {
		return Thread.currentThread() == uiThread;
	}

	/**
	 * The first call returns 1, and later calls count upward; if the increment wraps past
	 * Integer.MAX_VALUE to a negative value, the counter restarts at 0 and returns 0.
	 */
	public int getRequestCode() {
		lock.lock();
		try {
			seed++;
			if (seed < 0) {
				seed = 0;
			}
			return seed;
		} finally {
			lock.unlock();
		}
	}

	public void invoke(Intent action) {
		if (logger.isDebugEnabled()) {
			logger.debug("调用intent");
		}

		startActivity(action);
	}

	public void invoke(int requestCode, Intent action,
			IntentListener actionListener) {
		if (logger.isDebugEnabled()) {
			logger.debug("调用intent,requestCode:" + requestCode);
		}

		// The listener is stored before the launch so that onActivityResult can always find it.
		lock.lock();
		try {
			intentListenerRegister.put(requestCode, actionListener);
		} finally {
			lock.unlock();
		}

		try {
			startActivityForResult(action, requestCode);
		} catch (Throwable e) {
			// Removes the entry after a failed launch so the listener is never called and no stale
			// entry is left behind.
			lock.lock();
			try {
				intentListenerRegister.remove(requestCode);
			} finally {
				lock.unlock();
			}
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (logger.isDebugEnabled()) {
			logger.debug("处理intent结果,requestCode:" + requestCode + ",resultCode:" + resultCode);
		}

		IntentListener intentListener;
		// The lookup and the removal share one lock so a listener is taken exactly once; a code
		// with no entry is ignored.
		lock.lock();
		try {
			intentListener = intentListenerRegister.get(requestCode);
			intentListenerRegister.remove(requestCode);
		} finally {
			lock.unlock();
		}

		if (intentListener != null) {
			try {
				// Listener exceptions are logged and do not reach the framework.
				intentListener.handleResult(requestCode, resultCode, data);
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	public void requestPermissions(String[] permissions, int requestCode,
			PermissionListener permissionListener) {
		if (logger.isDebugEnabled()) {
			logger.debug("请求permission,requestCode:" + requestCode);
		}

		// Follows the same register, launch and undo-on-failure order as invoke.
		lock.lock();
		try {
			permissionListenerRegister.put(requestCode, permissionListener);
		} finally {
			lock.unlock();
		}

		try {
			ActivityCompat.requestPermissions(this, permissions, requestCode);
		} catch (Throwable e) {
			lock.lock();
			try {
				permissionListenerRegister.remove(requestCode);
			} finally {
				lock.unlock();
			}
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (logger.isDebugEnabled()) {
			logger.debug("处理request permission结果,requestCode:" + requestCode);
		}

		PermissionListener permissionListener;
		lock.lock();
		try {
			permissionListener = permissionListenerRegister.get(requestCode);
			permissionListenerRegister.remove(requestCode);
		} finally {
			lock.unlock();
		}

		if (permissionListener != null) {
			try {
				permissionListener.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	public void boot() {
		if (logger.isDebugEnabled()) {
			logger.debug("启动程序...");
		}

		splash = new Splash(this);
		splash.show();

		advert = new Advert(this);

		if (advert.hasAdvert()) {
			advert.show();

			// Dismisses the advert on its own thread after 3000 ms, whatever state the boot is in.
			Thread advertThread = new Thread() {
				public void run() {
					try {
						Thread.sleep(3000);

						advert.dismiss();
					} catch (Exception e) {
					}
				};
			};
			advertThread.start();
		}

		Thread bootThread = new Thread() {
			public void run() {
				ProgressMonitor monitor = new ProgressMonitor(MainActivity.this);
				Status[] statusList = BootManager.load(MainActivity.this, monitor);

				// Checks the statuses in order and stops at the first code of 1 or 4 (finish) or 3
				// (restart). Any other codes pass, and only then does finishBoot run, still on
				// this boot thread.
				for (int i = 0; i < statusList.length; i++) {
					if (statusList[i].getResultCode() == 1) {
						cancelBoot();

						return;
					} else if (statusList[i].getResultCode() == 3) {
						reBoot();
						return;
					} else if (statusList[i].getResultCode() == 4) {
						cancelBoot();

						return;
					}
				}

				finishBoot();
			};
		};
		bootThread.start();
	}

	/**
	 * Only forwards to super; all setup happens in the one-argument onCreate.
	 */
	public void onCreate(@Nullable Bundle savedInstanceState,
						 @Nullable PersistableBundle persistentState) {
		// 调用父类
		super.onCreate(savedInstanceState, persistentState);
	}

	/**
	 * Returns the text unchanged when maxLength is -1 or its GBK byte length fits. Otherwise it
	 * drops three chars at a time until the bytes are at most maxLength-3, then appends "...".
	 * Example: maxLength 10 with 8 Chinese chars (16 bytes) cuts to 5 chars (10 bytes), then 2
	 * chars (4 bytes), and returns those 2 chars plus "..." for 7 bytes.
	 */
	private String cutString(String text, int maxLength) {
		String outText = text;

		if (maxLength == -1) {
			return outText;
		}

		try {
			int size = text.getBytes("GBK").length;

			if (size <= maxLength) {
				return outText;
			}

			do {
				text = text.substring(0, text.length() - 3);

				size = text.getBytes("GBK").length;
			} while (size > maxLength - 3);

			outText = text + "...";
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// On an encoding error the partly cut text comes back without the suffix.
			outText = text;
		}

		return outText;
	}

	/**
	 * Called from the boot thread through ProgressMonitor; it truncates on the caller's thread and
	 * posts only the splash update to the UI thread.
	 */
	public void setBootStatus(String text, final int finishRate) {
		int maxLength = splash.getMaxDisplayCharNum();

		final String finalText = cutString(text, maxLength);

		runOnUiThread(new Runnable() {
			public void run() {
				splash.setStatus(finalText, finishRate);
			}
		});
	}

	public void cancelBoot() {
		finish();
	}

	/**
	 * Clears the Renovator and ConfigPreference state, closes this activity, and relaunches the
	 * package's launch intent with CLEAR_TOP so the boot starts fresh.
	 */
	public void reBoot() {
		Renovator.reset();
		ConfigPreference.reset();

		finish();

        /*
         * 重新启动
         */
		Context ctx = getBaseContext();
		PackageManager pm = ctx.getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(ctx.getPackageName());
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(launchIntent);
	}

	public void finishBoot() {
		// The user may have left while the boot ran: a destroyed activity takes no fragment.
		if (isDestroyed()) {
			return;
		}

		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

		// add fragment
		browserView = new BrowserView();
		// Puts the browser into the R.id.workbench container from activity_main.
		transaction.replace(R.id.workbench, browserView);

		// This may run off the UI thread after the state has been saved, and a plain commit would
		// throw IllegalStateException in that case.
		transaction.commitAllowingStateLoss();

		// 启动画面是否自动关闭
		String auto = getResources().getString(R.string.splash_auto_close);

		if ("true".equalsIgnoreCase(auto)) {
			// 启动画面显示时长
			String durationText = getResources().getString(R.string.splash_duration);

			// splash_duration must parse as an integer number of milliseconds; the sleep blocks
			// whichever thread called finishBoot.
			long duration = Integer.parseInt(durationText);

			try {
				Thread.sleep(duration);
			} catch (InterruptedException ex) {
			}

			splash.dismiss();
		}

		if (logger.isDebugEnabled()) {
			long time = System.currentTimeMillis() - startTime;

			logger.debug("启动程序完成，耗时:" + time + "毫秒");
		}
	}

	private void prepare() {
		Log.d("fox", "准备环境");

		// Records the current thread for isUIThread.
		uiThread = Thread.currentThread();

		// Registers this activity as the intent invoker, the UI executor and the main activity, so
		// Platform already holds it when BootManager.load runs.
		Platform platform = Platform.getInstance();
		platform.setIntentInvoker(this);
		platform.setUIEventExecutor(this);
		platform.setMainActivity(this);
	}

	private void rePrepare() {
		Log.d("fox", "重新准备环境");

		uiThread = Thread.currentThread();

		Platform platform = Platform.getInstance();
		platform.setIntentInvoker(this);
		platform.setUIEventExecutor(this);
		platform.setMainActivity(this);
	}

	private void config() {
		configLog();
	}

	/**
	 * Creates the .nomedia marker so Android's media scanner skips the app's files; errors are
	 * ignored.
	 */
	public void configOther() {
		try {
			FileAccessor fa = FileAccessor.getInstance();
			boolean exists = fa.isFile(".nomedia");

			if (!exists) {
				fa.createNewFile(".nomedia");
			}
		} catch (Throwable e) {
		}
	}

	public void configLog() {
		try {
			String logFileName = getResources().getString(R.string.app_log_file);
			File file = FileAccessor.getInstance().getFile(logFileName);
			File parentFile = file.getParentFile();
			boolean dirReady = true;

			// If the log directory can neither be found nor created, log4j is left unconfigured
			// and only logcat gets the message.
			if (!parentFile.isDirectory()) {
				dirReady = parentFile.mkdirs();
			}

			if (!dirReady) {
				Log.d("fox", "logger无法初始化，文件系统访问失败！");
				return;
			}

			final LogConfigurator logConfigurator = new LogConfigurator();
			logConfigurator.setFileName(file.getAbsolutePath());
			logConfigurator.setRootLevel(Level.DEBUG);
			logConfigurator.setLevel("org.apache", Level.ERROR);
			// Uses a rolling file of up to 5 MB with at most 10 backups, at DEBUG level except
			// org.apache at ERROR.
			logConfigurator.setMaxBackupSize(10);
			logConfigurator.setMaxFileSize(1024 * 1024 * 5);
			logConfigurator.configure();
		} catch (Exception e) {
			Log.d("fox", e.getMessage(), e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// startTime is taken first so the boot-duration log in finishBoot covers the whole
		// startup.
		startTime = System.currentTimeMillis();

		super.onCreate(savedInstanceState);
		// The layout must exist before boot, because finishBoot replaces R.id.workbench.
		setContentView(R.layout.activity_main);

		prepare();
		config();
		boot();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registers again with Platform, which may have been handed another activity while this
		// one was paused.
		rePrepare();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			NullProgressMonitor monitor = new NullProgressMonitor();
			// Unload errors are swallowed so destruction always completes.
			BootManager.unload(this, monitor);
		} catch (Throwable e) {
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press without repeats is passed to browserView.toBack, and its return value
		// reports whether the press was handled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return browserView.toBack();
		}
		return super.onKeyDown(keyCode, event);
	}
}
