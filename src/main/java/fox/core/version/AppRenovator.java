/*
 * Manages application updates: it reads the local version text from a file, fetches the remote
 * version by trying the version addresses in turn, and runs configured update tasks that check and
 * then update. One lazily created instance holds two task lists, general and APK. Each list is
 * parsed once from a preference string, with a string resource as the fallback, under a shared
 * write lock. Callers pass request paths, which are matched against the general list first and
 * then the APK list. The matched tasks run in order, with progress split evenly across them, and
 * some status codes end the run early.
 */
package fox.core.version;

import android.content.Context;
import android.content.res.Resources;

import fox.core.Platform;
import fox.core.R;
import fox.core.boot.IProgressMonitor;
import fox.core.boot.SubProgressMonitor;
import fox.core.comm.Address;
import fox.core.comm.AddressManager;
import fox.core.comm.http.HttpRequester;
import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;
import fox.core.version.exceptions.NotAddressConnectException;
import fox.core.version.exceptions.NotAddressSetException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppRenovator {
	
	private static Logger logger = LoggerFactory.getLogger(AppRenovator.class);	
	private static AppRenovator instance;
	/**
	 * Service path sent with both the existence check and the download of the remote version file.
	 */
	private static String FILE_SERVICE = "publicity/fileService";
	private String remoteVersionPath;	
	private String localVersionPath;
	/**
	 * Guards the one-time parsing of both task lists; the write lock is taken even to read, so two
	 * threads never parse at once, and the list is returned after the unlock.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	private List<IUpdateTask> updateTasks;	
	private List<IUpdateTask> apkUpdateTasks;
	private String encoding = "UTF-8";
	
	private AppRenovator() {
		ConfigPreference pref = ConfigPreference.getInstance();
		// Both paths are read from the "version" preference section only once, here; a changed
		// preference takes effect only after reset() and a new getInstance().
		remoteVersionPath = pref.getString("version", "remoteAppVersionFile", "update/resource/android/configuration/appversion.ini");
		localVersionPath = pref.getString("version", "localVersionFile", "version/appversion.ini");
	}

	public static synchronized AppRenovator getInstance() {
		if (instance == null) {
			instance = new AppRenovator();
		}
		return instance;
	}

	/**
	 * Drops the singleton so the next getInstance() re-reads the paths and re-parses the tasks; an
	 * instance a caller already holds keeps its old state.
	 */
	public synchronized static void reset() {
		instance = null;
	}

	/**
	 * On the first call, parses UpdateTask objects from the "updateTasks" preference, falling back
	 * to the version_updateTasks resource; later calls return that same list.
	 */
	public List<IUpdateTask> getUpdateTasks() {
		lock.writeLock().lock();		
		try {
			if (updateTasks == null) {
				// lazy load
				Platform platform = Platform.getInstance();				
				Context context = platform.getContext();
				Resources resources = context.getResources();
				String defaultTaskStr = resources.getString(R.string.version_updateTasks);	
				ConfigPreference pref = ConfigPreference.getInstance();
				String taskStr = pref.getString("version", "updateTasks", defaultTaskStr);
				
				updateTasks = UpdateTaskParser.parseUpdateTask(taskStr, UpdateTask.class);
			}
		}finally {
			lock.writeLock().unlock();
		}
		return updateTasks;
	}
	
	/**
	 * Returns each task's request path in list order; these are the names that check and
	 * checkAndUpdate accept, and the default when they get null.
	 */
	public List<String> getUpdateTaskNames() {
		List<IUpdateTask> updateTasks = getUpdateTasks();
		List<String> names = new ArrayList<String>();
		int size = updateTasks.size();
		for (int i = 0; i < size; i++) {
			IUpdateTask updateTask = updateTasks.get(i);
			String name = updateTask.getRequestPath();
			names.add(name);
		}
		return names;
	}

	/**
	 * Same as getUpdateTasks, but for the APK list: it uses the "apkUpdateTasks" preference, the
	 * apk_version_updateTasks resource and ApkUpdateTask.
	 */
	public List<IUpdateTask> getApkUpdateTasks() {
		lock.writeLock().lock();		
		try {
			if (apkUpdateTasks == null) {
				// lazy load
				Platform platform = Platform.getInstance();				
				Context context = platform.getContext();
				Resources resources = context.getResources();
				String defaultTaskStr = resources.getString(R.string.apk_version_updateTasks);	
				ConfigPreference pref = ConfigPreference.getInstance();
				String taskStr = pref.getString("version", "apkUpdateTasks", defaultTaskStr);
				
				apkUpdateTasks = UpdateTaskParser.parseUpdateTask(taskStr, ApkUpdateTask.class);
			}
		}finally {
			lock.writeLock().unlock();
		}
		return apkUpdateTasks;
	}
	
	public List<String> getApkUpdateTaskNames() {
		List<IUpdateTask> updateTasks = getApkUpdateTasks();
		List<String> names = new ArrayList<String>();
		int size = updateTasks.size();
		for (int i = 0; i < size; i++) {
			IUpdateTask updateTask = updateTasks.get(i);
			String name = updateTask.getRequestPath();
			names.add(name);
		}
		return names;
	}
	
	/**
	 * Probes the version addresses until one answers the existence check, then downloads the
	 * remote version file and returns its UTF-8 text. Returns null when a reachable server reports
	 * the file absent. Throws NotAddressSetException when the list is empty or no address
	 * answered, and IOException when the download or the read fails.
	 */
	public String getRemoteVersion() throws NotAddressSetException, NotAddressConnectException, IOException  {
		String remoteVersion = null;
		
		List<Address> addressList = AddressManager.getVersionAddressList();
		if (addressList == null || addressList.size() == 0) {
			String message = "下载地址列表为空";
			logger.info(message);
			throw new NotAddressSetException(message);
		}

		FileAccessor fileAccessor = FileAccessor.getInstance();	
		// The download goes to the local path plus "_tmp", so fetching never overwrites the
		// recorded local version file.
		String tempVersionPath = localVersionPath + "_tmp";
		File tempFile = fileAccessor.getFile(tempVersionPath);					
		List<Exception> errorList = new ArrayList<Exception>();
		
		boolean isExists = false;		
		String httpAddress = null;
		// The loop stops when nextVersionAddressIndex comes back to startIndex after one full
		// cycle, or at the first address whose check returns without throwing.
		int index = AddressManager.getVersionAddressIndex();
		int startIndex = index;
		do {
			Address webAddress = AddressManager.getVersionAddress();
			String address = webAddress.getHttpAddress();
			// An address with no HTTP form is skipped; continue still tests the while condition,
			// so a list holding only such addresses ends the loop.
			if (address == null) {
				index = AddressManager.nextVersionAddressIndex();
				continue;
			}
			
			try {
				// A check that returns, even with false, counts as reaching a server; setting
				// httpAddress is what later tells "file absent" (null result) apart from "nothing
				// reached" (exception).
				isExists = HttpRequester.isRemoteFileExists(address, FILE_SERVICE, remoteVersionPath, -1);
				httpAddress = address;
				break;
			}catch (Exception e) {
				String message = e.getMessage();
				logger.error(message, e);
				errorList.add(e);
				index = AddressManager.nextVersionAddressIndex();
			}
		}while (index != startIndex);
		
		if (isExists) {
			InputStream inputStream = null;
			try {
				boolean isDownloadSuccess = HttpRequester.download(httpAddress, FILE_SERVICE, remoteVersionPath, tempFile, -1);
				if (!isDownloadSuccess) {					
					throw new IOException("cant not download version file");
				}
				
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				inputStream = fileAccessor.openRawInputStream(tempFile);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = inputStream.read(buffer)) != -1) {
					bout.write(buffer, 0, len);
				}
				remoteVersion = bout.toString(encoding);				
			}catch (Exception e) {	
				String message = e.getMessage();
				logger.error(message, e);
				// Any failure, including a download that reports false, is rethrown as IOException
				// with the original cause kept.
				throw new IOException(e.getMessage(), e);
			}finally {
				if(inputStream != null) {
					try {
						inputStream.close();
					}catch (Exception e) {
					
					}				
				}
			}
		}else {
			if (httpAddress == null) {
				String message = "下载地址列表配置错误";
				logger.info(message);
				throw new NotAddressSetException(message);
			}
		}
		
		return remoteVersion;
	}
	
	/**
	 * Reads the whole local version file as UTF-8; returns "" rather than null when the file is
	 * missing, and rethrows read errors after logging them.
	 */
	public String getLocalVersion() throws Exception {
		String localVersion = "";
		FileAccessor fileAccessor = FileAccessor.getInstance();	
		File localFile = fileAccessor.getFile(localVersionPath);
		if (localFile.exists() == true) {
			InputStream inputStream = null;
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				inputStream = fileAccessor.openRawInputStream(localFile);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = inputStream.read(buffer)) != -1) {
					bout.write(buffer, 0, len);
				}
				localVersion = bout.toString(encoding);				
			}catch (Exception e) {	
				String message = e.getMessage();
				logger.error(message, e);
				throw e;	
			}finally {
				if(inputStream != null) {
					try {
						inputStream.close();
					}catch (Exception e) {
					
					}				
				}
			}
		}
		return localVersion;
	}

	/**
	 * Overwrites the local version file with the text and returns true once it is flushed. Null
	 * writes nothing, and write errors are logged; both return false.
	 */
	public boolean recordVersion(String version) {
		boolean recorded = false;
		if (version != null) {
			FileAccessor fileAccessor = FileAccessor.getInstance();	
			File localFile = fileAccessor.getFile(localVersionPath);	
			OutputStream outputStream = null;
			try {
				outputStream = new BufferedOutputStream(new FileOutputStream(localFile));			
				byte[] bytes = version.getBytes();
				outputStream.write(bytes);	
				outputStream.flush();
				recorded = true;		
			} catch (Exception e) {
				logger.error(e.getMessage(), e);								
			} finally {						
				if (outputStream != null) {
					try{
						outputStream.close();
					}catch(Exception e) {
						
					}
				}
			}
		}
		return recorded;
	}
	
	/**
	 * Searches the general list first and the APK list only if nothing matched, so a path in both
	 * lists resolves to the general task. Returns null when neither list has it. requestPath must
	 * be non-null.
	 */
	private IUpdateTask findUpdateTask(String requestPath) {
		IUpdateTask updateTask = null;
		List<IUpdateTask> updateTasks = getUpdateTasks();		
		int i = 0;
		for(int size=updateTasks.size(); i<size; i++) { 
			IUpdateTask task = updateTasks.get(i);
			if (requestPath.equals(task.getRequestPath())) {
				updateTask = task;
				break;
			}
		}
		
		if (updateTask == null) {
			List<IUpdateTask> apkUpdateTasks = getApkUpdateTasks();
			i = 0;
			for(int size=apkUpdateTasks.size(); i<size; i++) { 
				IUpdateTask task = apkUpdateTasks.get(i);
				if (requestPath.equals(task.getRequestPath())) {
					updateTask = task;
					break;
				}
			}	
		}
		
		return updateTask;
	}
	
	/**
	 * Runs the tasks in order against one address. The check gets 30% of a task's progress share,
	 * and on code 10 the update gets the other 70%. Codes 7, 8 and 5 end the run with that status.
	 * For a necessary task, codes 1, 3 and 6 roll back its progress and end the run. Any other
	 * code moves on to the next task.
	 */
	private UpdateStatus doCheckAndUpdate(String address, List<IUpdateTask> updateTaskList, IProgressMonitor monitor) {
		UpdateStatus updateStatus = null;
		
		int size = updateTaskList.size();
		// Each task's share of 100 units: with 3 tasks it is 33, so the check gets (int)9.9 = 9
		// and the update gets (int)23.1 = 23. Above 100 tasks the share is raised from 0 to 1,
		// which makes the check share 0. An empty list makes this division throw.
		int itemTaskSize = 100/size;
		if (itemTaskSize == 0) {
			itemTaskSize = 1;
		}
		
		for (int i = 0; i < size; i++) {
			SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, (int) (itemTaskSize * 0.3));
			IUpdateTask updateTask = updateTaskList.get(i);
			updateTask.setAddress(address);	
			updateStatus = updateTask.check(subMonitor);
			int code = updateStatus.getCode();
			if (code == 10) {
				subMonitor.done();
				subMonitor = new SubProgressMonitor(monitor, (int) (itemTaskSize * 0.7));
				updateStatus = updateTask.update(subMonitor);
				code = updateStatus.getCode();
			}
			
			if (7 == code) {
				subMonitor.done();								
				return updateStatus;
			}else if (8 == code) {
				subMonitor.done();								
				return updateStatus;
			}else if (5 == code) {
				subMonitor.done();
				return updateStatus;
			}else if (updateTask.getNecessary()) {
				if (code == 1) {
					subMonitor.rollback();								
					return updateStatus;
				}else if (code == 3) {
					subMonitor.rollback();								
					return updateStatus;
				}else if (code == 6) {
					subMonitor.rollback();								
					return updateStatus;
				}				
			}
			subMonitor.done();
		}

		// Reaching here means no task ended the run, so code 0 is returned whatever codes the
		// individual tasks gave.
		monitor.done();
		updateStatus = new UpdateStatus(0, "");
		
		return updateStatus;
	}
	
	/**
	 * Maps request paths to tasks, using every general task name when the paths are null. Runs
	 * them against the given address, or the current version address when it is null.
	 */
	public UpdateStatus checkAndUpdate(String address, List<String> requestPaths, IProgressMonitor monitor) {
		if (requestPaths == null) {
			requestPaths = getUpdateTaskNames();
		}
		List<IUpdateTask> updateTaskList = new ArrayList<IUpdateTask>();
		int size = requestPaths.size();
		for (int i=0; i<size; i++) {
			String requestPath = requestPaths.get(i);
			IUpdateTask updateTask = findUpdateTask(requestPath);
			updateTaskList.add(updateTask);
		}
		
		if (address == null) {
			Address webAddress = AddressManager.getVersionAddress();
			address = webAddress.getHttpAddress();
		}
		
		return doCheckAndUpdate(address, updateTaskList, monitor);
	}
	
	/**
	 * Checks only and never updates: each task gets an equal progress share for its check. Every
	 * task that reports code 10 adds its pending download count and size to the totals. Returns
	 * code 10 with those totals as data when the summed count is above zero, otherwise code 2.
	 */
	public UpdateStatus check(String address, List<String> requestPaths, IProgressMonitor monitor) {		
		if (requestPaths == null) {
			requestPaths = getUpdateTaskNames();
		}
	
		List<IUpdateTask> updateTaskList = new ArrayList<IUpdateTask>();
		int size = requestPaths.size();
		for (int i = 0; i<size; i++) {
			String requestPath = requestPaths.get(i);
			IUpdateTask updateTask = findUpdateTask(requestPath);
			updateTaskList.add(updateTask);
		}
		
		if (address == null) {
			Address webAddress = AddressManager.getVersionAddress();
			address = webAddress.getHttpAddress();
		}
		
		int itemTaskSize = 100/size;
		if (itemTaskSize == 0) {
			itemTaskSize = 1;
		}
		
		int needDownloadCount = 0;
		// The size is summed as a long, so totals beyond the int range do not wrap.
		long needDownloadSize = 0;
		
		for (int i = 0; i < size; i++) {
			SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, itemTaskSize);
			IUpdateTask updateTask = updateTaskList.get(i);
			updateTask.setAddress(address);	
			
			UpdateStatus searchUpdateStatus = updateTask.check(subMonitor);
			int code = searchUpdateStatus.getCode();
			if (10 == code) {
				needDownloadCount = needDownloadCount + updateTask.getNeedDownloadCount();
				needDownloadSize = needDownloadSize + updateTask.getNeedDownloadSize();
			}
			
			subMonitor.done();
		}
		
		monitor.done();
		
		UpdateStatus updateStatus = null;
		if (needDownloadCount > 0) {
			updateStatus = new UpdateStatus(10, "");
			updateStatus.setData("needDownloadCount", needDownloadCount);
			updateStatus.setData("needDownloadSize", needDownloadSize);				
		}else {
			updateStatus = new UpdateStatus(2, "");
		}
						
		return updateStatus;
	}
	
}
