/*
 * Turns a configuration string into a list of update tasks of a given class. Tasks are separated
 * by ";", and each one is wrapped either in square brackets with fields in a fixed order or in
 * braces with comma-separated name:value pairs. Download unit size, unit count and large-file size
 * default to values read once from the "version" configuration section when the class loads, and
 * each task starts from those values unless its definition overrides them. A task that cannot be
 * created or parsed is logged and dropped, so the result can be shorter than the number of items.
 */
package fox.core.version;

import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;
import fox.core.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateTaskParser {

    private static Logger logger = LoggerFactory.getLogger(UpdateTaskParser.class);
    /**
     * Used when configuration lacks the keys: 3 * 1024 * 1024 = 3145728 bytes per unit, 50 units,
     * and 5 * 1024 * 1024 = 5242880 bytes as the large-file size.
     */
    private static long downloadUnitSize = 3 * 1024 * 1024;   //默认下载块单位大小为3M
    private static int downloadUnitCount = 50;                //默认下载块单位数量为50
    private static long largeFileSize = 5 * 1024 * 1024;      //默认大文件大小为5M

    static {
        // Runs once when the class loads, so later configuration changes do not reach these
        // defaults through this class.
        ConfigPreference configPreference = ConfigPreference.getInstance();
        downloadUnitSize = configPreference.getLong("version", "downloadUnitSize", downloadUnitSize);
        downloadUnitCount = configPreference.getInt("version", "downloadUnitCount", downloadUnitCount);
        largeFileSize = configPreference.getLong("version", "largeFileSize", largeFileSize);
    }

    /**
     * 创建更新任务
     *
     * @param clazz 创建更新任务泛型
     * @return 更新任务
     */
    private static IUpdateTask newUpdateTask(Class<? extends IUpdateTask> clazz) {
        // Needs an accessible no-argument constructor; on failure it logs and returns null, and
        // the caller's first setter call then throws inside its own try, which drops the task.
        IUpdateTask updateTask = null;
        try {
            updateTask = clazz.newInstance();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return updateTask;
    }

    /**
     * 解析出版本更新任务列表
     *
     * @param src 解析资源
     * @return 版本更新任务列表
     */
    public static List<IUpdateTask> parseUpdateTask(String src, Class<? extends IUpdateTask> clazz) {
        List<IUpdateTask> updateTaskList = null;
        // Null or empty input returns null rather than an empty list.
        if (src != null && src.length() != 0) {
            String items[] = StringUtil.split(src, ";");
            if (items.length != 0) {
                updateTaskList = new ArrayList<IUpdateTask>();
                for (int i = 0; i < items.length; i++) {
                    String item = items[i];
                    // The first and last characters choose the format: square brackets for
                    // positional fields, braces for named fields; anything else is logged and
                    // skipped.
                    int length = item.length();

                    //使用定长数组定义属性
                    if (item.charAt(0) == '[' && item.charAt(length - 1) == ']') {
                        String value = item.substring(1, length - 1);
                        IUpdateTask updateTask = parseTaskForArray(value, clazz);
                        if (updateTask != null) {
                            updateTaskList.add(updateTask);
                        }
                    }
                    //使用JSON定义属性
                    else if (item.charAt(0) == '{' && item.charAt(length - 1) == '}') {
                        // The body inside the braces is read as plain name:value pairs separated
                        // by commas, with no handling of quotes or nesting.
                        String value = item.substring(1, length - 1);
                        IUpdateTask updateTask = parseTaskForJson(value, clazz);
                        if (updateTask != null) {
                            updateTaskList.add(updateTask);
                        }
                    } else {
                        logger.error("更新任务解析错误 src:" + item);
                    }
                }
            }
        }
        return updateTaskList;
    }

    /**
     * 使用Json格式属性定义解析更新任务
     *
     * @param src 资源
     * @return 更新任务
     */
    private static IUpdateTask parseTaskForJson(String src, Class<? extends IUpdateTask> clazz) {
        FileAccessor fileAccessor = FileAccessor.getInstance();
        String items[] = StringUtil.split(src, ",");
        IUpdateTask updateTask = null;
        try {
            updateTask = newUpdateTask(clazz);

            //设置默认属性，如果属性存在、再会覆盖
            updateTask.setDownloadUnitCount(downloadUnitCount);
            updateTask.setDownloadUnitSize(downloadUnitSize);
            updateTask.setLargeFileSize(largeFileSize);

            for (int i = 0; i < items.length; i++) {
                String attr[] = StringUtil.split(items[i], ":");
                String name = attr[0];
                // The value is everything after the name and one separator character, so it may
                // itself contain colons; e.g. "timeout:3000" gives the name "timeout" and the
                // value "3000".
                String value = items[i].substring(name.length() + 1);
                // The first five names match without regard to case, but downloadUnitCount,
                // downloadUnitSize and largeFileSize must match case exactly or they get the
                // unknown-attribute warning.
                if ("requestPath".equalsIgnoreCase(name)) {
                    updateTask.setRequestPath(value);
                } else if ("savePath".equalsIgnoreCase(name)) {
                    File saveFile = fileAccessor.getFile(value);
                    updateTask.setSaveFile(saveFile);
                } else if ("updatedRestart".equalsIgnoreCase(name)) {
                    // Any value other than "true", in any letter case, gives false.
                    boolean updatedRestart = "true".equalsIgnoreCase(value);
                    updateTask.setUpdatedRestart(updatedRestart);
                } else if ("necessary".equalsIgnoreCase(name)) {
                    boolean necessary = "true".equalsIgnoreCase(value);
                    updateTask.setNecessary(necessary);
                } else if ("timeout".equalsIgnoreCase(name)) {
                    // A non-numeric timeout or size throws here, and the catch below discards the
                    // whole task.
                    int timeout = Integer.parseInt(value);
                    updateTask.setTimeout(timeout);
                } else if ("downloadUnitCount".equals(name)) {
                    int downloadUnitCount = Integer.parseInt(value);
                    updateTask.setDownloadUnitCount(downloadUnitCount);
                } else if ("downloadUnitSize".equals(name)) {
                    long downloadUnitSize = Long.parseLong(value);
                    updateTask.setDownloadUnitSize(downloadUnitSize);
                } else if ("largeFileSize".equals(name)) {
                    long largeFileSize = Long.parseLong(value);
                    updateTask.setLargeFileSize(largeFileSize);
                } else {
                    // Unknown names only produce a warning; the task is still kept.
                    StringBuilder buffer = new StringBuilder();
                    buffer.append("更新任务解析错误，未知属性 attr:").append(name);
                    logger.warn(buffer.toString());
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            updateTask = null;
        }
        return updateTask;
    }

    /**
     * 利用定长数组和属性顺序定义解析版本更新任务
     *
     * @param src 资源
     * @return 更新任务
     */
    private static IUpdateTask parseTaskForArray(String src, Class<? extends IUpdateTask> clazz) {
        FileAccessor fileAccessor = FileAccessor.getInstance();
        String items[] = StringUtil.split(src, ",");
        IUpdateTask updateTask = null;
        try {
            updateTask = newUpdateTask(clazz);
            // Two fields set the request path and save path, and three also set the restart flag;
            // in both cases the necessary flag and timeout keep whatever the task class starts
            // with.
            if (items.length == 2) {
                String requestPath = items[0];
                File saveFile = fileAccessor.getFile(items[1]);
                updateTask.setRequestPath(requestPath);
                updateTask.setSaveFile(saveFile);
                updateTask.setDownloadUnitCount(downloadUnitCount);
                updateTask.setDownloadUnitSize(downloadUnitSize);
                updateTask.setLargeFileSize(largeFileSize);
            } else if (items.length == 3) {
                String requestPath = items[0];
                File saveFile = fileAccessor.getFile(items[1]);
                boolean updatedRestart = "true".equalsIgnoreCase(items[2]);
                updateTask.setRequestPath(requestPath);
                updateTask.setSaveFile(saveFile);
                updateTask.setUpdatedRestart(updatedRestart);
                updateTask.setDownloadUnitCount(downloadUnitCount);
                updateTask.setDownloadUnitSize(downloadUnitSize);
                updateTask.setLargeFileSize(largeFileSize);
            } else {
                // Any other count is read as eight positional fields; fewer than eight, including
                // a single field, throws an index error that drops the task, and fields after the
                // eighth are ignored.
                String requestPath = items[0];              //请求路径
                File saveFile = fileAccessor.getFile(items[1]);        //本地保存路径
                boolean updatedRestart = "true".equalsIgnoreCase(items[2]);         //是否更新重启
                boolean necessary = "true".equalsIgnoreCase(items[3]);              //是否必要任务
                int timeout = Integer.parseInt(items[4]);   //连接超时时间
                int downloadUnitCount = Integer.parseInt(items[5]);  //下载单元的数量
                long downloadUnitSize = Long.parseLong(items[6]);    //下载块的文件单位大小
                long largeFileSize = Long.parseLong(items[7]);       //大文件大小
                updateTask.setRequestPath(requestPath);
                updateTask.setSaveFile(saveFile);
                updateTask.setUpdatedRestart(updatedRestart);
                updateTask.setTimeout(timeout);
                updateTask.setNecessary(necessary);
                updateTask.setDownloadUnitCount(downloadUnitCount);
                updateTask.setDownloadUnitSize(downloadUnitSize);
                updateTask.setLargeFileSize(largeFileSize);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            updateTask = null;
        }
        return updateTask;
    }
}
