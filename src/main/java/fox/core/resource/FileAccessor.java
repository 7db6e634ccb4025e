package fox.core.resource;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import fox.core.ICallback;
import fox.core.IntentInvoker;
import fox.core.IntentListener;
import fox.core.Platform;
import fox.core.R;
import fox.core.resource.scope.Scope;
import fox.core.security.ICipher;
import fox.core.security.SecurityManager;
import fox.core.security.io.SecurityInputStream;
import fox.core.security.io.SecurityOutputStream;
import fox.core.util.PropertiesUtil;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileAccessor {
    private static Logger logger = LoggerFactory.getLogger(FileAccessor.class);

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance, so
     * mimeTypeMap is shared by every caller.
     */
    private static FileAccessor instance = new FileAccessor();

    private FileAccessor() {
    }

    public static FileAccessor getInstance() {
        return instance;
    }

    /**
     * Used only as the charset for parsing the MIME mapping properties.
     */
    private String encoding = "UTF-8";
    private Map<String, String> mimeTypeMap;

    private Context getContext() {
        // The Context is fetched from Platform on every call, so Platform must hold a context
        // before any path method here runs.
        Platform platform = Platform.getInstance();
        return platform.getContext();
    }

    public String getLocalRoot() {
        Context context = this.getContext();
        File file = context.getFilesDir();
        return file.getAbsolutePath();
    }

    public String getLocalCacheRoot() {
        Context context = this.getContext();
        File file = context.getCacheDir();
        return file.getAbsolutePath();
    }

    public String getLocalExtRoot() {
        // An empty type argument asks for the app-specific external files root itself rather than
        // a named subfolder.
        File file = this.getContext().getExternalFilesDir("");
        return file.getAbsolutePath();
    }

    public String getLocalExtCacheRoot() {
        Context context = this.getContext();
        File file = context.getExternalCacheDir();
        return file.getAbsolutePath();
    }

    public String getDefaultRoot() {
        Context context = this.getContext();
        // The app_default_origin resource chooses which of the four roots receives bare relative
        // paths. A value that matches no scope falls back to the internal files directory, the
        // same as LocalScope.
        String origin = context.getResources().getString(R.string.app_default_origin);
        String path;
        if (Scope.LocalScope.match(origin)) {
            File file = context.getFilesDir();
            path = file.getAbsolutePath();
        } else if (Scope.LocalCacheScope.match(origin)) {
            File file = context.getCacheDir();
            path = file.getAbsolutePath();
        } else if (Scope.LocalExtScope.match(origin)) {
            File file = context.getExternalFilesDir("");
            path = file.getAbsolutePath();
        } else if (Scope.LocalExtCacheScope.match(origin)) {
            File file = context.getExternalCacheDir();
            path = file.getAbsolutePath();
        } else {
            File file = context.getFilesDir();
            path = file.getAbsolutePath();
        }
        return path;
    }

    /**
     * 格式化路径
     *
     * @param path 路径地址
     * @return 已格式化的路径
     */
    public String formatPath(String path) {
        // Turns backslashes into slashes, then strips every leading and trailing slash; inner runs
        // of slashes are left alone. Example: "\\a\\\\b\\" becomes "/a//b/" and then "a//b". An
        // empty string stays empty, and null throws NullPointerException at replace.
        String result = path;
        result = result.replace('\\', '/');
        while (result.length() > 0 && result.startsWith("/")) {
            result = result.substring(1);
        }
        while (result.length() > 0 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * 构造绝对路径
     *
     * @param path 单纯的目录路径或新url
     * @return 绝对路径
     */
    public String constructAbsolutePath(String path) {
        Platform platform = Platform.getInstance();
        final Context context = platform.getContext();
        String result;
        if (Scope.LocalScope.match(path)) {
            String protocol = Scope.LocalScope.getProtocol();
            // The scope's protocol is cut off, the rest is normalised, and it is joined to that
            // scope's root with exactly one slash.
            String relPath = path.substring(protocol.length());
            relPath = this.formatPath(relPath);
            File filesDir = context.getFilesDir();
            result = filesDir.getAbsolutePath() + "/" + relPath;
        } else if (Scope.LocalCacheScope.match(path)) {
            String protocol = Scope.LocalCacheScope.getProtocol();
            String relPath = path.substring(protocol.length());
            relPath = this.formatPath(relPath);
            File cacheDir = context.getCacheDir();
            result = cacheDir.getAbsolutePath() + "/" + relPath;
        } else if (Scope.LocalExtScope.match(path)) {
            String protocol = Scope.LocalExtScope.getProtocol();
            String relPath = path.substring(protocol.length());
            relPath = this.formatPath(relPath);

            File extFilesDir = context.getExternalFilesDir("");
            result = extFilesDir.getAbsolutePath() + "/" + relPath;
        } else if (Scope.LocalExtCacheScope.match(path)) {
            String protocol = Scope.LocalExtCacheScope.getProtocol();
            String relPath = path.substring(protocol.length());
            relPath = this.formatPath(relPath);

            File extCacheDir = context.getExternalCacheDir();
            result = extCacheDir.getAbsolutePath() + "/" + relPath;
        } else if (path.startsWith("file:///")) {
            String relPath = path.substring("file:///".length());
            relPath = this.formatPath(relPath);
            result = "/" + relPath;
        } else {
            int startIndex = path.indexOf("/");
            // A leading slash is ambiguous. The path is kept as absolute only when its first
            // segment already exists as a directory on the device; otherwise it is treated as
            // relative to the default root.
            if (startIndex == 0) {
                int endIndex = path.indexOf("/", startIndex + 1);
                // 无第二个分隔符时整个路径即为首段
                String parent = endIndex == -1 ? path : path.substring(0, endIndex);
                File parentDir = new File(parent);
                if (parentDir.isDirectory()) {
                    result = path;
                } else {
                    // Example: "/docs/a.txt" with no "/docs" directory becomes defaultRoot +
                    // "/docs/a.txt". If "/sdcard" is a directory, "/sdcard/x" is returned
                    // unchanged.
                    String relPath = path.substring(1);
                    relPath = this.formatPath(relPath);
                    String defaultRoot = this.getDefaultRoot();
                    result = defaultRoot + "/" + relPath;
                }
            } else {
                // Any path not starting with a slash is relative to the default root. Example:
                // "a\\b.txt" becomes defaultRoot + "/a/b.txt".
                String relPath = this.formatPath(path);
                String defaultRoot = this.getDefaultRoot();
                result = defaultRoot + "/" + relPath;
            }
        }
        return result;
    }

    /**
     * 创建目录
     *
     * @param path 单纯的目录路径或新url
     * @return boolean 是否创建成功
     */
    public boolean mkdirs(String path) {
        // Returns false when the path names an existing regular file. Otherwise it returns
        // File.mkdirs, which is also false when the directory already exists.
        File file = this.getFile(path);
        if (file.isFile()) {
            return false;
        } else {
            return file.mkdirs();
        }
    }

    /**
     * 创建目录
     *
     * @param path 单纯的目录路径或新url
     * @return boolean 是否创建成功
     */
    public boolean mkdir(String path) {
        File file = this.getFile(path);
        if (file.isFile()) {
            return false;
        } else {
            // Creates only the last level, so it fails when the parent directory is missing.
            return file.mkdir();
        }
    }

    /**
     * 创建文件
     *
     * @param path 单纯的目录路径或新url
     */
    public File createNewFile(String path) throws IOException {
        File file = this.getFile(path);
        File parent = file.getParentFile();

        // Missing parent directories are created before the file. An existing file is returned as
        // is, not truncated.
        if (!parent.isDirectory()) {
            parent.mkdirs();
        }
        if (!file.exists()) {
            file.createNewFile();
        }

        return file;
    }

    /**
     * 判断是否存在
     *
     * @param path 单纯的目录路径或新url
     */
    public boolean exists(String path) {
        File file = this.getFile(path);
        return file.exists();
    }

    /**
     * 判断是否为目录
     *
     * @param path 单纯的目录路径或新url
     */
    public boolean isDirectory(String path) {
        File file = this.getFile(path);
        return file.isDirectory();
    }

    /**
     * 判断是否为文件
     *
     * @param path 单纯的目录路径或新url
     */
    public boolean isFile(String path) {
        File file = this.getFile(path);
        return file.isFile();
    }

    /**
     * 获取文件
     *
     * @param path 单纯的目录路径或新url
     */
    public File getFile(String path) {
        // All String-path operations funnel through here. Existence is not checked, so the File
        // may name nothing on disk.
        String absolutePath = this.constructAbsolutePath(path);
        return new File(absolutePath);
    }

    /**
     * 构造绝对路径
     *
     * @param path  单纯的目录路径或新url
     * @param scope 文件范围
     * @return 绝对路径
     */
    public String constructAbsolutePath(String path, Scope scope) throws IOException {
        Platform platform = Platform.getInstance();
        final Context context = platform.getContext();
        String absolutePath;

        if (Scope.LocalScope.equals(scope)) {
            String relPath = this.formatPath(path);
            File filesDir = context.getFilesDir();
            absolutePath = filesDir.getAbsolutePath() + "/" + relPath;
        } else if (Scope.LocalCacheScope.equals(scope)) {
            String relPath = this.formatPath(path);
            File cacheDir = context.getCacheDir();
            absolutePath = cacheDir.getAbsolutePath() + "/" + relPath;
        } else if (Scope.LocalExtScope.equals(scope)) {
            String relPath = this.formatPath(path);
            File extFilesDir = context.getExternalFilesDir("");
            absolutePath = extFilesDir.getAbsolutePath() + "/" + relPath;
        } else if (Scope.LocalExtCacheScope.equals(scope)) {
            String relPath = this.formatPath(path);
            File extCacheDir = context.getExternalCacheDir();
            absolutePath = extCacheDir.getAbsolutePath() + "/" + relPath;
        } else {
            throw new IOException("scope is no defined");
        }

        return absolutePath;
    }

    /**
     * 获取文件
     *
     * @param path   单纯的目录路径或新url
     * @param scopes 文件范围
     */
    public File getFile(String path, Scope[] scopes) throws IOException {
        // A null array means the default search order: internal files, external files, cache,
        // external cache.
        if (scopes == null)
            scopes = new Scope[]{Scope.LocalScope, Scope.LocalExtScope, Scope.LocalCacheScope, Scope.LocalExtCacheScope};
        String absolutePath;
        File file;
        for (int i = 0; i < scopes.length; i++) {
            // The first candidate that exists wins. A scope outside the four known ones throws
            // IOException partway through the search.
            absolutePath = this.constructAbsolutePath(path, scopes[i]);
            file = new File(absolutePath);
            if (file.exists())
                return file;
        }
        // When nothing exists, or the array is empty, the internal-files location is returned, so
        // a new file created from this result lands there.
        absolutePath = this.constructAbsolutePath(path, Scope.LocalScope);
        file = new File(absolutePath);
        return file;
    }

    /**
     * 打开文件
     *
     * @param path 单纯的目录路径或新url
     */
    public boolean openFile(String path) {
        File file = this.getFile(path);
        return openFile(file);
    }

    /**
     * 打开文件
     *
     * @param file File对象
     */
    public boolean openFile(File file) {
        boolean result = false;
        // Directories and missing paths return false without building an intent.
        if (file.isFile()) {
            String mimeType = this.getMIMEType(file);
            Intent intent = getIntentByMimeType(file, mimeType);

            IntentInvoker intentInvoker = Platform.getInstance().getIntentInvoker();
            try {
                // Any exception from the invoker is logged and turned into a false result rather
                // than thrown.
                intentInvoker.invoke(intent);
                result = true;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        return result;
    }

    private Intent getIntentByMimeType(File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri dataUri = Uri.fromFile(file);
        intent.setDataAndType(dataUri, mimeType);
        return intent;
    }

    /**
     * 获取文件对应的类型
     *
     * @param suffixes 文件后缀组
     */
    private String getMIMEType(String[] suffixes) {
        if (suffixes == null || suffixes.length == 0)
            return "*/*";
        StringBuilder mimeTypes = new StringBuilder();
        for (int i = 0; i < suffixes.length; i++) {
            String type = suffixes[i];

            // Lazy load: first the properties file named by app_mimeType_file, resolved through
            // getFile so it may be scope-prefixed or relative to the default root, then the
            // bundled raw resource mimetype_mapping. After one success the map is non-null and
            // loading is skipped.
            if (mimeTypeMap == null) {
                Resources res = this.getContext().getResources();
                String mimeTypeFilePath = res.getString(R.string.app_mimeType_file);
                try {
                    File mimeTypeFile = this.getFile(mimeTypeFilePath);
                    if (mimeTypeFile.exists()) {
                        this.mimeTypeMap = PropertiesUtil.load(mimeTypeFile, encoding);
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }

                if (mimeTypeMap == null) {
                    InputStream in = null;
                    try {
                        in = res.openRawResource(R.raw.mimetype_mapping);
                        mimeTypeMap = PropertiesUtil.load(in, encoding);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }

            String mimeType = null;
            if (mimeTypeMap != null) {
                // Suffixes are looked up exactly as given, with no lowercasing and no leading dot
                // added.
                mimeType = mimeTypeMap.get(type);
            }
            if (mimeType == null) {
                mimeType = "*/*";
            }

            if (mimeTypes.length() > 0) {
                mimeTypes.append(";");
            }
            mimeTypes.append(mimeType);
        }
        return mimeTypes.toString();
    }

    /**
     * 获取文件对应的类型
     *
     * @param file File对象
     */
    private String getMIMEType(File file) {
        String name = file.getName();
        String mimeType;
        int index = name.lastIndexOf(".");
        if (index == -1 || index == name.length() - 1) {
            mimeType = this.getMIMEType(new String[0]);
        } else {
            String type = name.substring(index + 1);
            mimeType = this.getMIMEType(new String[]{type});
        }
        return mimeType;
    }

    /**
     * 创建文输入流对象
     *
     * @param file File对象
     */
    public InputStream openInputStream(File file) throws IOException {
        // A missing file raises IOException naming its absolute path. The caller owns the returned
        // stream and must close it.
        if (!file.exists()) {
            String absolutePath = file.getAbsolutePath();
            throw new IOException("file[" + absolutePath + "]not exist");
        }
        return new SecurityInputStream(new BufferedInputStream(new FileInputStream(file)));
    }

    /**
     * 创建文输出流对象
     *
     * @param file File对象
     */
    public OutputStream openOutputStream(File file) throws IOException {
        File parent = file.getParentFile();
        // A missing parent is created. Otherwise the existing target is removed first through
        // deleteFile, which deletes a directory at that path recursively, before a new stream is
        // opened.
        if (!parent.isDirectory()) {
            parent.mkdirs();
        } else {
            this.deleteFile(file);
        }

        return new SecurityOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    }

    /**
     * 获取文件流(不附带安全流)
     *
     * @param file File对象
     */
    public InputStream openRawInputStream(File file) throws IOException {
        // Same as openInputStream but without the security wrapper, so bytes come back exactly as
        // stored on disk.
        if (!file.exists()) {
            String absolutePath = file.getAbsolutePath();
            throw new IOException("file[" + absolutePath + "]not exist");
        }
        return new BufferedInputStream(new FileInputStream(file));
    }

    /**
     * 获取文件流(不附带安全流)
     *
     * @param file File对象
     */
    public OutputStream openRawOutputStream(File file) throws IOException {
        // Same preparation as openOutputStream, but the bytes go to disk through a plain buffered
        // stream.
        File parent = file.getParentFile();
        if (!parent.isDirectory()) {
            parent.mkdirs();
        } else {
            this.deleteFile(file);
        }

        return new BufferedOutputStream(new FileOutputStream(file));
    }

    /**
     * 获取文件内容
     *
     * @param path 单纯的目录路径或新url
     */
    public String getContentAsBase64(String path) throws IOException {
        // NO_WRAP yields a single line with no newlines; setContentAsBase64 decodes with the same
        // flag, so the two round-trip.
        return Base64.encodeToString(this.getContentAsBytes(path), Base64.NO_WRAP);
    }

    /**
     * 获取文件内容
     *
     * @param path 单纯的目录路径或新url
     */
    public String getContentAsString(String path, String encoding) throws IOException {
        byte[] bytes = this.getContentAsBytes(path);
        // encoding is a charset name. An unknown name throws UnsupportedEncodingException, which
        // is an IOException.
        return new String(bytes, encoding);
    }

    /**
     * 获取文件内容
     *
     * @param file File对象
     */
    public String getContentAsString(File file, String encoding) throws IOException {
        byte[] bytes = this.getContentAsBytes(file);
        return new String(bytes, encoding);
    }

    /**
     * 获取文件内容
     *
     * @param path 单纯的目录路径或新url
     */
    public byte[] getContentAsBytes(String path) throws IOException {
        File file = this.getFile(path);
        return this.getContentAsBytes(file);
    }

    /**
     * 获取文件内容
     *
     * @param file File对象
     */
    public byte[] getContentAsBytes(File file) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = this.openInputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                byteOut.write(buffer, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return byteOut.toByteArray();
    }

    /**
     * 获取源文件内容
     *
     * @param file File对象
     */
    public byte[] getRawContentAsBytes(File file) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = this.openRawInputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                byteOut.write(buffer, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return byteOut.toByteArray();
    }

    /**
     * 设置文件内容
     *
     * @param path    单纯的目录路径或新url
     * @param content 指定文件内容
     */
    public void setContentAsBase64(String path, String content) throws IOException {
        // Android's Base64.decode throws IllegalArgumentException on malformed input, before the
        // target file is touched.
        byte[] bytes = Base64.decode(content, Base64.NO_WRAP);
        this.setContentAsBytes(path, bytes);
    }

    /**
     * 设置文件内容
     *
     * @param path     单纯的目录路径或新url
     * @param content  指定文件内容
     * @param encoding 编码
     */
    public void setContentAsString(String path, String content, String encoding) throws IOException {
        File file = this.getFile(path);
        byte[] bytes = content.getBytes(encoding);
        this.setContentAsBytes(file, bytes);
    }

    /**
     * 设置文件内容
     *
     * @param file     File对象
     * @param content  指定文件内容
     * @param encoding 编码
     */
    public void setContentAsString(File file, String content, String encoding) throws IOException {
        byte[] bytes = content.getBytes(encoding);
        this.setContentAsBytes(file, bytes);
    }

    /**
     * 设置文件内容
     *
     * @param path    单纯的目录路径或新url
     * @param content 指定文件内容
     */
    public void setContentAsBytes(String path, byte[] content) throws IOException {
        File file = this.getFile(path);
        this.setContentAsBytes(file, content);
    }

    /**
     * 设置文件内容
     *
     * @param file    File对象
     * @param content 指定文件内容
     */
    public void setContentAsBytes(File file, byte[] content) throws IOException {
        OutputStream out = null;
        try {
            // The whole file is replaced: openOutputStream removes any existing target first.
            // Write errors propagate, but an error while closing is only logged.
            out = this.openOutputStream(file);
            out.write(content);
            out.flush();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 设置原文件内容
     *
     * @param file    File对象
     * @param content 指定文件内容
     */
    public void setRawContentAsBytes(File file, byte[] content) throws IOException {
        OutputStream out = null;
        try {
            // Same replacement as setContentAsBytes, but the bytes go to disk without the security
            // wrapper.
            out = this.openRawOutputStream(file);
            out.write(content);
            out.flush();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 获取最后一次修改时间
     *
     * @param path 单纯的目录路径或新url
     */
    public long lastModified(String path) {
        File file = this.getFile(path);
        // For a missing file java.io.File returns 0 here, and length() likewise returns 0.
        return file.lastModified();
    }

    /**
     * 设置最后一次修改时间
     *
     * @param path 单纯的目录路径或新url
     * @param time 指定最后一次修改时间
     */
    public boolean setLastModified(String path, long time) {
        File file = this.getFile(path);
        return file.setLastModified(time);
    }

    /**
     * 获取文件长度
     *
     * @param path 单纯的目录路径或新url
     */
    public long length(String path) {
        File file = this.getFile(path);
        return file.length();
    }

    /**
     * 删除文件对象
     *
     * @param path 单纯的目录路径或新url
     */
    public boolean delete(String path) {
        File file = this.getFile(path);
        // A missing path returns false without calling deleteFile.
        if (!file.exists())
            return false;

        return deleteFile(file);
    }

    /**
     * 删除文件对象
     *
     * @param file File对象
     */
    public boolean deleteFile(File file) {
        boolean res = false;
        // Depth-first: children are removed before their directory, because a non-empty directory
        // cannot be deleted. Only the final delete decides the result; a child that could not be
        // removed makes the parent's delete fail. A path that is neither a file nor a directory
        // returns false.
        if (file.isFile()) {
            res = this.deleteFileSafely(file);
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File subFile : files) {
                this.deleteFile(subFile);
            }
            res = this.deleteFileSafely(file);
        }
        return res;
    }

    /**
     * 利用改名的特性安全删除文件
     *
     * @param file File对象
     */
    public boolean deleteFileSafely(File file) {
        boolean delete = false;
        if (file != null) {
            // The entry is renamed to its absolute path with the current milliseconds appended,
            // then the renamed entry is deleted. Example: "/x/a.txt" at time 1234 becomes
            // "/x/a.txt1234". If the rename fails, that name does not exist, delete returns false,
            // and the original stays.
            String path = file.getAbsolutePath() + System.currentTimeMillis();
            File tmp = new File(path);
            file.renameTo(tmp);
            delete = tmp.delete();
        }
        return delete;
    }


    /**
     * 罗列目录内所有的文件和目录对象
     *
     * @param path 单纯的目录路径或新url
     */
    public File[] listFiles(String path) {
        File file = this.getFile(path);
        // Returns null for a missing path; java.io.File also returns null when the path is a
        // regular file.
        if (!file.exists())
            return null;

        return file.listFiles();
    }

    /**
     * 复制文件
     *
     * @param srcPath  单纯的目录路径或新url
     * @param destPath 单纯的目录路径或新url
     */
    public void copy(String srcPath, String destPath) throws Exception {
        File srcFile = this.getFile(srcPath);
        File destFile = this.getFile(destPath);

        this.copy(srcFile, destFile);
    }

    /**
     * 复制文件
     *
     * @param srcFile  源文件
     * @param destFile 目标文件
     */
    public void copy(File srcFile, File destFile) throws Exception {
        // Passing -1 for both offset and length means the whole file from the start.
        this.copy(srcFile, destFile, -1, -1);
    }

    public void copy(File srcFile, File destFile, long offset, long length) throws Exception {
        File parent = destFile.getParentFile();
        // As with openOutputStream, a missing parent is created; otherwise any existing
        // destination, file or directory, is deleted first.
        if (!parent.exists()) {
            parent.mkdirs();
        } else {
            this.deleteFile(destFile);
        }

        FileInputStream in = null;
        FileOutputStream out = null;
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;

        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);
            srcChannel = in.getChannel();
            dstChannel = out.getChannel();

            // -1 maps to position 0 and to the full source length. Example: a 10-byte file with
            // offset 4 and length -1 requests 10 bytes from position 4, and FileChannel copies
            // only the 6 that remain.
            srcChannel.transferTo(offset == -1 ? 0 : offset, length == -1 ? srcFile.length() : length, dstChannel);
        } finally {
            // Channels close before their streams, and each close has its own try so one failure
            // does not skip the others.
            if (srcChannel != null) {
                try {
                    srcChannel.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (dstChannel != null) {
                try {
                    dstChannel.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 选择文件
     *
     * @param path     默认路径
     * @param suffixes  过滤文件后缀组
     * @param callback 回调
     */
    public void choose(String path, String[] suffixes, ICallback callback) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        String mimeTypes = this.getMIMEType(suffixes);
        if (mimeTypes.contains(";")) {
            // Several types go as a list; the intent's own type must be a single one.
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.split(";"));
        } else {
            intent.setType(mimeTypes);
        }
        // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        IntentInvoker intentInvoker = Platform.getInstance().getIntentInvoker();
        // The request code is reserved before the intent is sent, so the invoker can route the
        // result back to this listener.
        int requestCode = intentInvoker.getRequestCode();

        IntentListener listener = new IntentListener() {
            @Override
            public void handleResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();

                    Platform platform = Platform.getInstance();
                    // The picked URI is converted to a filesystem path; a null path is reported as
                    // an ERROR rather than passed on.
                    String path = FileUtils.getPath(platform.getContext(), uri);

                    if (path != null) {
                        callback.run(ICallback.SUCCESS, "", path);
                    } else {
                        callback.run(ICallback.ERROR, "文件解析失败", "");
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.run(ICallback.CANCEL, "取消选择", "");
                }
            }
        };
        try {
            intentInvoker.invoke(requestCode, intent, listener);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // A launch failure is still reported, with the exception message, so the caller is not
            // left waiting.
            callback.run(ICallback.ERROR, e.getMessage(), "");
        }
    }

    /**
     * 使用动态权限申请
     *
     * @param callback 回调
     */
    public void applyExtStoragePermission(ICallback callback) {
        // On grant the callback gets SUCCESS with "success"; on denial it gets ERROR with a
        // message and "fail".
        PermissionCallback permissionCallback = new PermissionCallback() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                callback.run(ICallback.SUCCESS, "", "success");
            }

            @Override
            public void onPermissionDeclined(String[] denyPermissions) {
                callback.run(ICallback.ERROR, "无权限访问存储", "fail");
            }
        };
        // Both read and write external storage permissions are requested together, and the result
        // goes to the single callback above.
        PermissionHelper.requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                "APP需要赋予访问存储的权限，不开启将无法正常工作！",
                permissionCallback);
    }

    /**
     * 是否需要动态申请存储权限
     *
     * @param path 路径
     */
    public boolean needApplyExtStoragePermission(String path) {
        // True only for paths under the shared external storage root that lie outside the
        // app-specific external directories. The path must already be absolute, such as the output
        // of constructAbsolutePath, because only plain string prefixes are compared.
        boolean res = false;

        // 应用专属外部目录无需申请权限
        String localExtRoot = this.getLocalExtRoot();
        // The app-specific directories are tested first because they usually sit under the
        // external storage root too. A path inside getExternalFilesDir therefore returns false
        // even though it also starts with the root.
        if (!path.startsWith(localExtRoot)) {
            String localExtCacheRoot = this.getLocalExtCacheRoot();
            if (!path.startsWith(localExtCacheRoot)) {
                String extRootPath = Environment.getExternalStorageDirectory().getPath();
                res = path.startsWith(extRootPath);
            }
        }

        return res;
    }

    /**
     * 加密文件
     *
     * @param srcFile    File
     * @param targetFile File
     */
    public boolean encryptFile(File srcFile, File targetFile) throws IOException {
        // The whole source is read into memory as plain bytes, encrypted in one call with the
        // SecurityManager's cipher, and written over targetFile. Scopes are not used and the
        // target's parent is not created.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(srcFile));

            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                byteOut.write(buffer, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }

        BufferedOutputStream out = null;
        try {
            SecurityManager securityManager = SecurityManager.getInstance();
            ICipher cipher = securityManager.getCipher();
            byte[] bytes = byteOut.toByteArray();
            bytes = cipher.encrypt(bytes);

            out = new BufferedOutputStream(new FileOutputStream(targetFile));

            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            // Cipher errors and failures opening or writing the target are rethrown as
            // IOException. The method returns true only on success; every failure is an exception.
            throw new IOException(e.getMessage(), e);
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return true;
    }

    /**
     * 解密文件
     *
     * @param srcFile    File
     * @param targetFile File
     */
    public boolean decryptFile(File srcFile, File targetFile) throws IOException {
        // Mirror of encryptFile: the whole source is read raw, decrypted in one call, and written
        // over targetFile. Decryption errors are also rethrown as IOException.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(srcFile));

            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                byteOut.write(buffer, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }

        BufferedOutputStream out = null;
        try {
            SecurityManager securityManager = SecurityManager.getInstance();
            ICipher cipher = securityManager.getCipher();
            byte[] bytes = byteOut.toByteArray();
            bytes = cipher.decrypt(bytes);

            out = new BufferedOutputStream(new FileOutputStream(targetFile));

            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return true;
    }
}
