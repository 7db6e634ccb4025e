/*
 * Decides whether local resources and the APK need updating and drives those updates, through one
 * lazily created instance. Task lists are parsed from configuration on first request and then
 * cached. Callers pick tasks by request path, and findUpdateTask looks each one up in the general
 * list first and then in the APK list. getRemoteVersion tries the version addresses in turn,
 * downloads the remote version file to a temporary file and returns its text, while
 * getLocalVersion and recordVersion read and overwrite the local copy. check only adds up what
 * needs downloading, whereas checkAndUpdate runs check and then update for each task and can stop
 * early on certain status codes.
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

/**
 * 版本检测和升级器
 */
public class Renovator {

    private static Logger logger = LoggerFactory.getLogger(Renovator.class);
    private static Renovator instance;
    /**
     * Service segment sent, along with the chosen address and the remote version path, in both
     * HttpRequester calls made by getRemoteVersion.
     */
    private static String FILE_SERVICE = "publicity/fileService"; //下载版本文件的后缀URL

    /**
     * Stays null until getUpdateTasks first parses it, and stays null if the parser returns null,
     * so the next call parses again.
     */
    private List<IUpdateTask> updateTasks;                        //更新任务列表
    /**
     * Filled the same way by getApkUpdateTasks, cached separately from the general list.
     */
    private List<IUpdateTask> apkUpdateTasks;                     //apk更新任务列表
    /**
     * Only the write lock is used, held around the lazy parse in both task getters so two threads
     * cannot parse the same list at once; the list is returned after the lock is released.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Charset used to turn both the downloaded and the local version bytes into text.
     */
    private String encoding = "UTF-8"; //版本文件编码
    private String remoteVersionPath;  //远程版本存放路径
    private String localVersionPath;   //本地版本存放路径

    private Renovator() {
        // Both paths are read once from the "version" section, so later configuration changes
        // apply only after reset() and a new getInstance().
        ConfigPreference configPreference = ConfigPreference.getInstance();
        String defaultRemoteVersionPath = "update/resource/android/configuration/version.ini";
        remoteVersionPath = configPreference.getString("version", "remoteVersionFile", defaultRemoteVersionPath);

        String defaultLocalVersionPath = "version/version.ini";
        localVersionPath = configPreference.getString("version", "localVersionFile", defaultLocalVersionPath);
    }

    /**
     * 获取版本器单实例
     *
     * @return 版本器实例
     */
    public synchronized static Renovator getInstance() {
        // The method is synchronized, so concurrent first calls still create a single instance.
        if (instance == null) {
            instance = new Renovator();
        }
        return instance;
    }

    /**
     * 重置版本器单实例
     */
    public static synchronized void reset() {
        // References already handed out keep their old paths and cached task lists; only later
        // getInstance calls build a fresh object that rereads configuration.
        instance = null;
    }

    /**
     * 获取更新任务列表
     *
     * @return 更新任务列表
     */
    public List<IUpdateTask> getUpdateTasks() {
        lock.writeLock().lock();
        try {
            // Definitions come from the "updateTasks" key, with the string resource as fallback,
            // and each task is built as an UpdateTask.
            if (updateTasks == null) {
                //定义默认版本检测列表
                Context context = Platform.getInstance().getContext();
                Resources resources = context.getResources();
                String defaultUpdateTasks = resources.getString(R.string.version_updateTasks);
                String updateTasksValue = ConfigPreference.getInstance().getString("version", "updateTasks", defaultUpdateTasks);
                updateTasks = UpdateTaskParser.parseUpdateTask(updateTasksValue, UpdateTask.class);
            }
        } finally {
            lock.writeLock().unlock();
        }
        return updateTasks;
    }

    /**
     * 获取更新任务名称列表
     *
     * @return 更新任务名称列表
     */
    public List<String> getUpdateTaskNames() {
        List<IUpdateTask> updateTaskList = getUpdateTasks();
        List<String> names = new ArrayList<String>();
        for (int i = 0, size = updateTaskList.size(); i < size; i++) {
            IUpdateTask updateTask = updateTaskList.get(i);
            // The request path serves as the task name; findUpdateTask matches names against it.
            String name = updateTask.getRequestPath();
            names.add(name);

        }
        return names;
    }

    /**
     * 获取apk更新任务列表
     *
     * @return apk更新任务列表
     */
    public List<IUpdateTask> getApkUpdateTasks() {
        lock.writeLock().lock();
        try {
            if (apkUpdateTasks == null) {
                //定义默认版本检测列表
                Context context = Platform.getInstance().getContext();
                Resources resources = context.getResources();
                // Same scheme as getUpdateTasks, but with the "apkUpdateTasks" key, its own
                // resource default and ApkUpdateTask instances.
                String defaultUpdateTasks = resources.getString(R.string.apk_version_updateTasks);
                String updateTasksValue = ConfigPreference.getInstance().getString("version", "apkUpdateTasks", defaultUpdateTasks);
                apkUpdateTasks = UpdateTaskParser.parseUpdateTask(updateTasksValue, ApkUpdateTask.class);
            }
        } finally {
            lock.writeLock().unlock();
        }
        return apkUpdateTasks;
    }

    /**
     * 获取apk更新任务名称列表
     *
     * @return apk更新任务名称列表
     */
    public List<String> getApkUpdateTaskNames() {
        List<IUpdateTask> updateTaskList = getApkUpdateTasks();
        List<String> names = new ArrayList<String>();
        for (int i = 0, size = updateTaskList.size(); i < size; i++) {
            IUpdateTask updateTask = updateTaskList.get(i);
            String name = updateTask.getRequestPath();
            names.add(name);
        }
        return names;
    }

    /**
     * 获取远程版本文件内容
     */
    public String getRemoteVersion() throws NotAddressSetException, NotAddressConnectException, IOException {
        List<Address> addressList = AddressManager.getVersionAddressList();
        if (addressList == null || addressList.size() == 0) {
            String message = "下载地址列表为空";
            logger.info(message);
            // Thrown before any file or network work when no version address is configured.
            throw new NotAddressSetException(message);
        }

        String remoteVersion = null;
        FileAccessor fileAccessor = FileAccessor.getInstance();
        // The download goes next to the local version file with a "_tmp" suffix, e.g.
        // "version/version.ini_tmp" with the default path, so the recorded local copy is not
        // changed until recordVersion.
        String tempVersionPath = this.localVersionPath + "_tmp";
        File remoteVersionFile = fileAccessor.getFile(tempVersionPath);

        String httpAddress = null;
        boolean remoteExists = false;

        // The starting index is remembered so the loop stops after one full round; every skip or
        // failure advances the manager's index, and each pass reads the address at the current
        // index.
        int addressIndex = AddressManager.getVersionAddressIndex();
        int endIndex = addressIndex;
        while (true) {
            Address address = AddressManager.getVersionAddress();
            String testHttpAddress = address.getHttpAddress();
            if (testHttpAddress == null) {
                addressIndex = AddressManager.nextVersionAddressIndex();
                if (addressIndex == endIndex) {
                    break;
                }
                continue;
            }
            // The first address whose existence probe returns, with true or false, is chosen; only
            // a thrown exception moves on to the next address.
            try {
                boolean exists = HttpRequester.isRemoteFileExists(testHttpAddress, FILE_SERVICE, this.remoteVersionPath, -1);
                httpAddress = testHttpAddress;
                remoteExists = exists;
                break;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                addressIndex = AddressManager.nextVersionAddressIndex();
                if (addressIndex == endIndex) {
                    break;
                }
            }
        }

        // Three outcomes: the file exists and is downloaded and read; an address answered but
        // reported no file, which returns null; or no address answered, which throws
        // NotAddressSetException.
        InputStream inputStream = null;
        if (remoteExists) {
            try {
                boolean isDownload = HttpRequester.download(httpAddress, FILE_SERVICE, this.remoteVersionPath, remoteVersionFile, -1);
                if (isDownload) {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    inputStream = fileAccessor.openRawInputStream(remoteVersionFile);
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    while ((count = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, count);
                    }

                    // Decoded with the encoding field; the temporary file is not deleted here.
                    remoteVersion = outputStream.toString(this.encoding);
                } else {
                    // Rethrown by the catch below as an IOException that keeps the message, the
                    // same as any read error.
                    throw new IOException("cant not download version file");
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new IOException(e.getMessage(), e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        } else if (httpAddress == null) {
            String message = "下载地址列表配置错误";
            logger.info(message);
            throw new NotAddressSetException(message);
        }

        return remoteVersion;
    }

    /**
     * 获取本地版本文件内容
     */
    public String getLocalVersion() throws Exception {
        // Returns an empty string, not null, when no local version file exists yet.
        String localVersion = "";
        FileAccessor fileAccessor = FileAccessor.getInstance();
        File localVersionFile = fileAccessor.getFile(this.localVersionPath);
        if (localVersionFile.exists()) {
            InputStream inputStream = null;
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                inputStream = fileAccessor.openRawInputStream(localVersionFile);
                byte[] buffer = new byte[1024];
                int count = 0;
                while ((count = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                }

                localVersion = outputStream.toString(this.encoding);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Logged, then passed on unchanged to the caller; the stream is still closed in
                // finally.
                throw e;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        }
        return localVersion;
    }

    /**
     * 记录版本备份
     *
     * @param remoteVersion 版本内容
     * @return 是否记录成功
     */
    public boolean recordVersion(String remoteVersion) {
        // Returns false for null content or any write error; on success the whole local file is
        // replaced with the given text.
        boolean isExecuted = false;
        if (remoteVersion != null) {
            FileAccessor fileAccessor = FileAccessor.getInstance();
            File localVersionFile = fileAccessor.getFile(this.localVersionPath);
            OutputStream outputStream = null;
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(localVersionFile));
                byte[] buffer = remoteVersion.getBytes();
                outputStream.write(buffer);
                outputStream.flush();
                isExecuted = true;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        }
        return isExecuted;
    }

    /**
     * 查找更新任务
     *
     * @param name 任务名称
     * @return 更新任务
     */
    private IUpdateTask findUpdateTask(String name) {
        // General tasks are searched first, so a request path present in both lists resolves to
        // the general task; returns null when neither list has it.
        List<IUpdateTask> updateTaskList = getUpdateTasks();
        IUpdateTask updateTask = null;
        for (int i = 0, size = updateTaskList.size(); i < size; i++) {
            IUpdateTask curUpdateTask = updateTaskList.get(i);
            if (name.equals(curUpdateTask.getRequestPath())) {
                updateTask = curUpdateTask;
                break;
            }
        }
        if (updateTask == null) {
            updateTaskList = getApkUpdateTasks();
            for (int i = 0, size = updateTaskList.size(); i < size; i++) {
                IUpdateTask curUpdateTask = updateTaskList.get(i);
                if (name.equals(curUpdateTask.getRequestPath())) {
                    updateTask = curUpdateTask;
                    break;
                }
            }
        }
        return updateTask;
    }

    /**
     * 进行更新检测并且更新
     *
     * @param httpAddress    http的Url
     * @param updateTaskList 更新任务列表
     * @param monitor        进度检测器
     * @return 更新状态
     */
    private UpdateStatus doCheckAndUpdate(String httpAddress, List<IUpdateTask> updateTaskList, IProgressMonitor monitor) {
        UpdateStatus updateStatus = null;
        int size = updateTaskList.size();
        // Each task gets an equal share of 100 progress units, at least 1: three tasks get 33
        // each, split into (int)(33*0.3)=9 for check and (int)(33*0.7)=23 for update; with more
        // than 100 tasks the share is 1 and both parts truncate to 0.
        int itemTaskSize = 100 / size;
        if (itemTaskSize == 0) {
            itemTaskSize = 1;
        }
        for (int i = 0; i < size; i++) {
            SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, (int) (itemTaskSize * 0.3));

            IUpdateTask updateTask = updateTaskList.get(i);
            // The address is set on every task before its check, replacing any address from an
            // earlier run.
            updateTask.setAddress(httpAddress);

            updateStatus = updateTask.check(subMonitor);

            int code = updateStatus.getCode();
            // Status 10 from check means an update is needed, so the check monitor is completed,
            // update runs under a second monitor, and its status replaces the check status.
            if (code == 10) {
                subMonitor.done();
                subMonitor = new SubProgressMonitor(monitor, (int) (itemTaskSize * 0.7));
                updateStatus = updateTask.update(subMonitor);
                code = updateStatus.getCode();
            }

            // Statuses 7, 8 and 5 end the whole run at once with that status, whether or not the
            // task is necessary.
            if (code == 7) {
                subMonitor.done();
                return updateStatus;
            } else if (code == 8) {
                subMonitor.done();
                return updateStatus;
            } else if (code == 5) {
                subMonitor.done();
                return updateStatus;
            } else {
                //必要任务失败时回滚进度并终止
                if (updateTask.getNecessary()) {
                    // Reached only for necessary tasks: statuses 1, 3 and 6 roll back this task's
                    // progress and end the run, while any other status, or any status from a task
                    // that is not necessary, completes this share and moves on.
                    if (code == 1) {
                        subMonitor.rollback();
                        return updateStatus;
                    } else if (code == 3) {
                        subMonitor.rollback();
                        return updateStatus;
                    } else if (code == 6) {
                        subMonitor.rollback();
                        return updateStatus;
                    }
                }
                subMonitor.done();
            }
        }
        // Reached only when no task ended the run early; early returns skip this call.
        monitor.done();

        // Status 0 marks a run in which every task was processed without an early stop.
        updateStatus = new UpdateStatus(0, "");
        return updateStatus;
    }

    /**
     * 进行更新检测并且更新
     *
     * @param httpAddress 访问地址
     * @param monitor     进度检测器
     * @return 更新状态
     */
    public UpdateStatus checkAndUpdate(String httpAddress, List<String> updateTaskNames, IProgressMonitor monitor) {
        // A null name list means every general task; APK tasks run only when named explicitly.
        if (updateTaskNames == null) {
            updateTaskNames = getUpdateTaskNames();
        }

        List<IUpdateTask> updateTaskList = new ArrayList<IUpdateTask>();
        for (int i = 0, size = updateTaskNames.size(); i < size; i++) {
            String name = updateTaskNames.get(i);
            // Tasks run in the order the names are given.
            IUpdateTask updateTask = findUpdateTask(name);
            updateTaskList.add(updateTask);
        }

        // A null address falls back to the current version address without probing it, unlike
        // getRemoteVersion.
        if (httpAddress == null) {
            Address address = AddressManager.getVersionAddress();
            httpAddress = address.getHttpAddress();
        }

        return doCheckAndUpdate(httpAddress, updateTaskList, monitor);
    }

    /**
     * 进行更新检测
     *
     * @param httpAddress 访问地址
     * @param monitor     进度检测器
     * @return 更新状态
     */
    public UpdateStatus check(String httpAddress, List<String> updateTaskNames, IProgressMonitor monitor) {
        // Task selection and the address fallback match checkAndUpdate, but no update is run.
        if (updateTaskNames == null) {
            updateTaskNames = getUpdateTaskNames();
        }

        List<IUpdateTask> updateTaskList = new ArrayList<IUpdateTask>();
        for (int i = 0, size = updateTaskNames.size(); i < size; i++) {
            String name = updateTaskNames.get(i);
            IUpdateTask updateTask = findUpdateTask(name);
            updateTaskList.add(updateTask);
        }

        if (httpAddress == null) {
            Address address = AddressManager.getVersionAddress();
            httpAddress = address.getHttpAddress();
        }

        int size = updateTaskList.size();
        // Here each task gets its whole share for the check alone; e.g. four tasks get 25 units
        // each.
        int itemTaskSize = 100 / size;
        if (itemTaskSize == 0) {
            itemTaskSize = 1;
        }
        int needDownloadCount = 0;
        long needDownloadSize = 0;
        for (int i = 0; i < size; i++) {
            SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, itemTaskSize);

            IUpdateTask updateTask = updateTaskList.get(i);
            updateTask.setAddress(httpAddress);

            UpdateStatus updateStatus = updateTask.check(subMonitor);
            int code = updateStatus.getCode();
            // Only tasks that report status 10 add to the totals, and their file counts and byte
            // sizes are summed across tasks.
            if (code == 10) {
                needDownloadCount += updateTask.getNeedDownloadCount();
                needDownloadSize += updateTask.getNeedDownloadSize();
            }
            subMonitor.done();
        }
        monitor.done();

        //需要更新
        UpdateStatus updateStatus;
        // The result depends only on the summed count: a positive count gives status 10 carrying
        // both totals, and otherwise status 2 is returned even if some check reported another
        // code.
        if (needDownloadCount > 0) {
            updateStatus = new UpdateStatus(10, "");
            updateStatus.setData("needDownloadCount", needDownloadCount);
            updateStatus.setData("needDownloadSize", needDownloadSize);
        } else {
            //已经为最新
            updateStatus = new UpdateStatus(2, "");
        }
        return updateStatus;
    }
}
