/*
 * Exposes file operations to JavaScript running in an embedded web view; each method is annotated
 * with JavascriptInterface so page script can call it by name. Synchronous queries such as exists
 * or length return their value directly. The other operations take the name of a script callback
 * and report back through getCallback, which turns each result into a JavaScript call carrying a
 * code, a message and a data value. Before touching a path, those methods ask the shared
 * FileAccessor singleton whether external storage permission must be requested. If so, the real
 * work runs only inside the permission callback once a code of 0 arrives; otherwise it runs at
 * once on the calling thread.
 */
package fox.core.proxy.file;

import fox.core.ICallback;
import fox.core.Platform;
import fox.core.resource.FileAccessor;
import fox.core.util.JsonHelper;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xwalk.core.JavascriptInterface;

/**
 * 文件代理
 */
public class FileProxy {
    /**
     * Shared by all instances. Every caught exception is logged here with its stack trace before
     * its message is sent to the script, so failures stay visible on the native side even when the
     * page ignores them.
     */
    private static Logger logger = LoggerFactory.getLogger(FileProxy.class);

    /**
     * Wraps a script callback name in an ICallback so native code reports results in one shape.
     * Each run looks up the Platform singleton at call time and passes the three values in the
     * order code, message, data; for example a successful read becomes executeJs(callback,
     * [SUCCESS, "", content]). The callback string is used as given and is not checked for null or
     * empty here.
     */
    private ICallback getCallback(final String callback) {
        return new ICallback() {
            @Override
            public void run(int code, String message, Object data) {
                Platform platform = Platform.getInstance();
                platform.getWebViewBridge().executeJs(callback, new Object[] {code, message, data});
            }
        };
    }

    /**
     * Asks FileAccessor to open the file and reports the outcome. On success the data is the
     * original path argument, not an absolute one. On failure the message is "open file fail" with
     * data "fail". When external storage permission is needed, the open is deferred into the
     * permission callback, so the reply may come later than the call returns.
     */
    @JavascriptInterface
    public void openFile(final String path, String callback) {
        // Built before the permission check so both branches, including the deferred one, report
        // through the same wrapper.
        final ICallback callbackMethod = getCallback(callback);
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        // The check is made per call on the raw path string; paths that do not need it skip the
        // request entirely.
        if(fileAccessor.needApplyExtStoragePermission(path)){
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void run(int code, String message, Object data) {
                    // Only a code of 0 counts as granted. Any other result is forwarded unchanged,
                    // so the script sees the permission layer's own code, message and data.
                    if(code == 0){
                        boolean res = fileAccessor.openFile(path);
                        if(res){
                            callbackMethod.run(ICallback.SUCCESS, "", path);
                        }else{
                            callbackMethod.run(ICallback.ERROR, "open file fail", "fail");
                        }
                    }else{
                        callbackMethod.run(code, message, data);
                    }
                }
            });
        }else{
            boolean res = fileAccessor.openFile(path);
            if(res){
                callbackMethod.run(ICallback.SUCCESS, "", path);
            }else{
                callbackMethod.run(ICallback.ERROR, "open file fail", "fail");
            }
        }
    }

    /**
     * Returns synchronously, so the script gets the string as the call's value instead of through
     * a callback; no permission check is made here.
     */
    @JavascriptInterface
    public String getAbsolutePath(String path) {
        FileAccessor fileAccessor = FileAccessor.getInstance();
        return fileAccessor.constructAbsolutePath(path);
    }

    /**
     * Reads the whole file as text in the given encoding and sends it as the data value. An
     * IOException is reported as ERROR with the exception's message and an empty data string. The
     * script must therefore look at the code, not at data, to tell an empty file from a failed
     * read.
     */
    @JavascriptInterface
    public void getContentAsString(final String path, final String encoding, String callback) {
        final ICallback callbackMethod = getCallback(callback);
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        if(fileAccessor.needApplyExtStoragePermission(path)){
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void run(int code, String message, Object data) {
                    if(code == 0){
                        try{
                            String res = fileAccessor.getContentAsString(path, encoding);
                            callbackMethod.run(ICallback.SUCCESS, "", res);
                        }catch(IOException e){
                            // Logged before the reply so the stack trace is kept even though only
                            // the message reaches the script; if getMessage returns null, the
                            // message argument is null too.
                            logger.error(e.getMessage(), e);
                            callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
                        }
                    }else{
                        callbackMethod.run(code, message, data);
                    }
                }
            });
        }else{
            try{
                String res = fileAccessor.getContentAsString(path, encoding);
                callbackMethod.run(ICallback.SUCCESS, "", res);
            }catch(IOException e){
                logger.error(e.getMessage(), e);
                callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
            }
        }

    }

    /**
     * Same flow as getContentAsString, but the content comes back as a Base64 string from
     * FileAccessor, which lets binary files cross the bridge as text. Only IOException is caught;
     * any other exception from the read does not produce a callback.
     */
    @JavascriptInterface
    public void getContentAsBase64(final String path, String callback) {
        final ICallback callbackMethod = getCallback(callback);
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        if(fileAccessor.needApplyExtStoragePermission(path)){
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void run(int code, String message, Object data) {
                    if(code == 0){
                        try{
                            String res = fileAccessor.getContentAsBase64(path);
                            callbackMethod.run(ICallback.SUCCESS, "", res);
                        }catch(IOException e){
                            logger.error(e.getMessage(), e);
                            callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
                        }
                    }else{
                        callbackMethod.run(code, message, data);
                    }
                }
            });
        }else{
            try{
                String res = fileAccessor.getContentAsBase64(path);
                callbackMethod.run(ICallback.SUCCESS, "", res);
            }catch(IOException e){
                logger.error(e.getMessage(), e);
                callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
            }
        }
    }

    /**
     * Resolves path through getFile and writes content with the given encoding into that File. It
     * then returns the file's absolute path as data, so the script learns the full location, which
     * may differ from the path string passed in.
     */
    @JavascriptInterface
    public void setContentAsString(final String path, final String content, final String encoding, String callback) {
        final ICallback callbackMethod = getCallback(callback);
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        if(fileAccessor.needApplyExtStoragePermission(path)) {
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void run(int code, String message, Object data) {
                    if(code == 0){
                        try {
                            // The File is built before writing because its absolute path is
                            // reported only after the write succeeds; if the write throws, no path
                            // is sent.
                            File file = fileAccessor.getFile(path);
                            fileAccessor.setContentAsString(file, content, encoding);
                            callbackMethod.run(ICallback.SUCCESS, "", file.getAbsolutePath());
                        } catch (IOException e) {
                            logger.error(e.getMessage(), e);
                            callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
                        }
                    }else{
                        callbackMethod.run(code, message, data);
                    }
                }
            });
        }else{
            try {
                File file = fileAccessor.getFile(path);
                fileAccessor.setContentAsString(file, content, encoding);
                callbackMethod.run(ICallback.SUCCESS, "", file.getAbsolutePath());
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
            }
        }
    }

    /**
     * No decoding happens here: the Base64 content and the target are passed on to FileAccessor,
     * which takes an absolute path string rather than the File used by setContentAsString. The
     * same absolute path is then sent back as data.
     */
    @JavascriptInterface
    public void setContentAsBase64(final String path, final String content, String callback) {
        final ICallback callbackMethod = getCallback(callback);
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        if(fileAccessor.needApplyExtStoragePermission(path)){
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void run(int code, String message, Object data) {
                    if(code == 0){
                        try {
                            File file = fileAccessor.getFile(path);
                            // Computed once and reused for both the write and the reply, so both
                            // always refer to the same string.
                            String absolutePath = file.getAbsolutePath();
                            fileAccessor.setContentAsBase64(absolutePath, content);
                            callbackMethod.run(ICallback.SUCCESS, "", absolutePath);
                        } catch (IOException e) {
                            logger.error(e.getMessage(), e);
                            callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
                        }
                    }else{
                        callbackMethod.run(code, message, data);
                    }
                }
            });
        }else{
            try {
                File file = fileAccessor.getFile(path);
                String absolutePath = file.getAbsolutePath();
                fileAccessor.setContentAsBase64(absolutePath, content);
                callbackMethod.run(ICallback.SUCCESS, "", absolutePath);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
            }
        }

    }

    /**
     * This query and the three below answer synchronously with FileAccessor's value. Unlike the
     * callback methods, they never ask for storage permission first.
     */
    @JavascriptInterface
    public boolean exists(String path) {
        FileAccessor fileAccessor = FileAccessor.getInstance();
        return fileAccessor.exists(path);
    }

    @JavascriptInterface
    public boolean isDirectory(String path){
        FileAccessor fileAccessor = FileAccessor.getInstance();
        return fileAccessor.isDirectory(path);
    }

    @JavascriptInterface
    public boolean isFile(String path) {
        FileAccessor fileAccessor = FileAccessor.getInstance();
        return fileAccessor.isFile(path);
    }

    /**
     * Returns the size as a long straight from FileAccessor, with no callback or permission step
     * involved.
     */
    @JavascriptInterface
    public long length(String path) {
        FileAccessor fileAccessor = FileAccessor.getInstance();
        return fileAccessor.length(path);
    }

    /**
     * Sends the fixed string "success" as data when FileAccessor returns true, and "delete file
     * fail" with data "fail" when it returns false. No exception is caught here, so the boolean is
     * the only failure signal this method handles.
     */
    @JavascriptInterface
    public void delete(final String path, String callback) {
        final ICallback callbackMethod = getCallback(callback);
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        if(fileAccessor.needApplyExtStoragePermission(path)){
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void run(int code, String message, Object data) {
                    if(code == 0){
                        boolean res = fileAccessor.delete(path);
                        if(res){
                            callbackMethod.run(ICallback.SUCCESS, "", "success");
                        }else{
                            callbackMethod.run(ICallback.ERROR, "delete file fail", "fail");
                        }
                    }else{
                        callbackMethod.run(code, message, data);
                    }
                }
            });
        }else{
            boolean res = fileAccessor.delete(path);
            if(res){
                callbackMethod.run(ICallback.SUCCESS, "", "success");
            }else{
                callbackMethod.run(ICallback.ERROR, "delete file fail", "fail");
            }
        }
    }

    /**
     * Builds a JSON array of the absolute paths of the entries FileAccessor lists under path and
     * sends it as a string; two entries give data like ["/a/x.txt","/a/y.txt"]. A null listing is
     * treated as empty, so the script receives "[]" with SUCCESS and cannot tell a null listing
     * from an empty one by the code alone.
     */
    @JavascriptInterface
    public void list(final String path, String callback) {
        final ICallback callbackMethod = getCallback(callback);
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        if(fileAccessor.needApplyExtStoragePermission(path)){
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void run(int code, String message, Object data) {
                    if(code == 0){
                        JSONArray jsonArray = new JSONArray();
                        File files [] = fileAccessor.listFiles(path);
                        // Without this guard a null array would throw inside the callback, and no
                        // reply would reach the script.
                        if(files != null) {
                            for (int i = 0; i < files.length; i++) {
                                jsonArray.put(files[i].getAbsolutePath());
                            }
                        }
                        // Serialized here so the bridge passes a plain string; the script has to
                        // parse it back into an array.
                        String jsonRes = jsonArray.toString();
                        callbackMethod.run(ICallback.SUCCESS, "", jsonRes);
                    }else{
                        callbackMethod.run(code, message, data);
                    }
                }
            });
        }else{
            JSONArray jsonArray = new JSONArray();
            File files [] = fileAccessor.listFiles(path);
            if(files != null) {
                for (int i = 0; i < files.length; i++) {
                    jsonArray.put(files[i].getAbsolutePath());
                }
            }
            String jsonRes = jsonArray.toString();
            callbackMethod.run(ICallback.SUCCESS, "", jsonRes);
        }
    }

    /**
     * Requests permission if either path needs it, because a copy reads the source and writes the
     * target; a single request covers both. Both Files are resolved before copying, and on success
     * the target's absolute path is the data. This catches Exception rather than only IOException,
     * so runtime errors from resolving or copying are also reported as ERROR with their message.
     */
    @JavascriptInterface
    public void copy(final String srcPath, final String targetPath, String callback) {
        final ICallback callbackMethod = getCallback(callback);
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        // With ||, the target is checked only when the source does not already need permission;
        // either way at most one request is made.
        if(fileAccessor.needApplyExtStoragePermission(srcPath)
            || fileAccessor.needApplyExtStoragePermission(targetPath)){
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void run(int code, String message, Object data) {
                    if(code == 0){
                        try {
                            File srcFile = fileAccessor.getFile(srcPath);
                            File targetFile = fileAccessor.getFile(targetPath);
                            fileAccessor.copy(srcFile, targetFile);
                            callbackMethod.run(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
                        }
                    }else{
                        callbackMethod.run(code, message, data);
                    }
                }
            });

        }else{
            try {
                File srcFile = fileAccessor.getFile(srcPath);
                File targetFile = fileAccessor.getFile(targetPath);
                fileAccessor.copy(srcFile, targetFile);
                callbackMethod.run(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
            }
        }
    }

    /**
     * Moves by copying the source to the target and then deleting the source, in that order. If
     * the copy throws, the source stays and ERROR is reported. The target's absolute path is sent
     * only after both steps finish.
     */
    @JavascriptInterface
    public void move(final String srcPath, final String targetPath, String callback) {
        final ICallback callbackMethod = getCallback(callback);
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        if(fileAccessor.needApplyExtStoragePermission(srcPath)
            || fileAccessor.needApplyExtStoragePermission(targetPath)){
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void run(int code, String message, Object data) {
                    if(code == 0){
                        try {
                            File srcFile = fileAccessor.getFile(srcPath);
                            File targetFile = fileAccessor.getFile(targetPath);
                            fileAccessor.copy(srcFile, targetFile);
                            // Runs only after copy returns without throwing, so a failing copy
                            // never removes the source file.
                            fileAccessor.deleteFile(srcFile);
                            callbackMethod.run(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
                        }
                    }else{
                        callbackMethod.run(code, message, data);
                    }
                }
            });
        }else{
            try {
                File srcFile = fileAccessor.getFile(srcPath);
                File targetFile = fileAccessor.getFile(targetPath);
                fileAccessor.copy(srcFile, targetFile);
                fileAccessor.deleteFile(srcFile);
                callbackMethod.run(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
            }
        }
    }

    /**
     * Unlike the other callback methods, this always goes through PermissionHelper with both the
     * write and read external storage permissions, whatever the path. It then lets
     * FileAccessor.choose report the result itself through the same script callback. suffixs is a
     * JSON array string, for example "[\"jpg\",\"png\"]" becomes {"jpg","png"}. Any exception
     * while parsing or starting the choice ends in ERROR with its message.
     */
    @JavascriptInterface
    public void choose(final String path, final String suffixs, String callback){
        final ICallback callbackMethod = getCallback(callback);
        PermissionCallback permissionCallback = new PermissionCallback() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                FileAccessor fileAccessor = FileAccessor.getInstance();
                try {
                    JSONArray jsonArray = JsonHelper.parserArray(suffixs);
                    int len = jsonArray.length();
                    // Copied into a plain String array because FileAccessor.choose takes String[];
                    // an empty JSON array yields a zero-length array.
                    String suffixArray[] = new String[len];
                    for(int i=0; i<len; i++){
                        suffixArray[i] = jsonArray.getString(i);
                    }
                    fileAccessor.choose(path, suffixArray, callbackMethod);
                }catch(Exception e){
                    logger.error(e.getMessage(), e);
                    callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
                }
            }
            // A declined request reports ERROR with a fixed message and empty data, and
            // FileAccessor is never reached.
            @Override
            public void onPermissionDeclined(String[] permissions) {
                callbackMethod.run(ICallback.ERROR, "无权限访问存储", "");
            }
        };
        // Both permissions are requested together in one call, and the explanation text is passed
        // to PermissionHelper alongside them.
        String permissionsStr[] = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
        String explanation = "APP需要赋予访问存储的权限，不开启将无法正常工作！";
        PermissionHelper.requestPermissions(permissionsStr, explanation, permissionCallback);
    }

    /**
     * Lets the script request storage permission on its own, for example before a batch of calls.
     * The wrapper from getCallback is handed straight to FileAccessor, so the script receives the
     * permission layer's code, message and data as they are, with no mapping to SUCCESS or ERROR.
     */
    @JavascriptInterface
    public void applyExtStoragePermission(String callback){
        ICallback callbackMethod = getCallback(callback);
        FileAccessor fileAccessor = FileAccessor.getInstance();
        fileAccessor.applyExtStoragePermission(callbackMethod);
    }

    /**
     * Same permission and error handling as copy. FileAccessor encrypts the source into the target
     * file, and the target's absolute path is returned as data. The source file is not deleted
     * here, so both files remain afterwards.
     */
    @JavascriptInterface
    public void encryptFile(final String srcPath, final String targetPath, String callback)  {
        final ICallback callbackMethod = getCallback(callback);
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        if(fileAccessor.needApplyExtStoragePermission(srcPath)
            || fileAccessor.needApplyExtStoragePermission(targetPath)){
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void run(int code, String message, Object data) {
                    if(code == 0){
                        try {
                            File srcFile = fileAccessor.getFile(srcPath);
                            File targetFile = fileAccessor.getFile(targetPath);
                            fileAccessor.encryptFile(srcFile, targetFile);
                            callbackMethod.run(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
                        }
                    }else{
                        callbackMethod.run(code, message, data);
                    }
                }
            });
        }else{
            try {
                File srcFile = fileAccessor.getFile(srcPath);
                File targetFile = fileAccessor.getFile(targetPath);
                fileAccessor.encryptFile(srcFile, targetFile);
                callbackMethod.run(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
            }
        }
    }

    /**
     * Mirrors encryptFile step for step but calls FileAccessor.decryptFile. The source is left in
     * place, and any exception from resolving or processing becomes ERROR with its message.
     */
    @JavascriptInterface
    public void decryptFile(final String srcPath, final String targetPath, String callback)  {
        final ICallback callbackMethod = getCallback(callback);
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        if(fileAccessor.needApplyExtStoragePermission(srcPath)
            || fileAccessor.needApplyExtStoragePermission(targetPath)){
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void run(int code, String message, Object data) {
                    if(code == 0){
                        try {
                            File srcFile = fileAccessor.getFile(srcPath);
                            File targetFile = fileAccessor.getFile(targetPath);
                            fileAccessor.decryptFile(srcFile, targetFile);
                            callbackMethod.run(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
                        }
                    }else{
                        callbackMethod.run(code, message, data);
                    }
                }
            });
        }else{
            try {
                File srcFile = fileAccessor.getFile(srcPath);
                File targetFile = fileAccessor.getFile(targetPath);
                fileAccessor.decryptFile(srcFile, targetFile);
                callbackMethod.run(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
            }
        }
    }
}
