/*
 * Exposes file transfer, HTTP request and message-service operations to JavaScript in the web
 * view, handing the network work to HttpRequester and local file access to FileAccessor. Every
 * transfer method reads async, timeout and cover from a JSON params string. Async calls start a
 * new thread, return "{}" at once and report later through the named callback. Synchronous calls
 * block and return a JSON string built by createJsonResult. Results use code 0 for success and 2
 * for failure, and when cover is true a loading dialog is opened first and closed in a finally
 * block guarded by a per-call Switcher. Message services live in a static map keyed by name, so
 * one registration per name stays active.
 */
package fox.core.proxy.comm;

import fox.core.ICallback;
import fox.core.Platform;
import fox.core.UIEventExecutor;
import fox.core.comm.http.HttpRequester;
import fox.core.comm.http.HttpResponse;
import fox.core.loading.LoadingDialog;
import fox.core.resource.FileAccessor;
import fox.core.util.GZIPUtil;
import fox.core.util.JsonHelper;
import fox.core.util.MD5Util;
import fox.core.util.Switcher;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xwalk.core.JavascriptInterface;

/**
 * Instances hold no fields of their own; the only shared state is the static task map, so every
 * instance sees the same message-service registrations.
 */
public class HttpClient {
	 private static Logger logger = LoggerFactory.getLogger(HttpClient.class);
	 
	 /**
	  * Names the temporary archive for a directory upload by appending .zip to its absolute path,
	  * so /data/photos becomes /data/photos.zip beside the directory; the upload methods delete it
	  * in their finally blocks.
	  */
	 private static File getZipFile(String path) {
		 return new File(path + ".zip");
	 }
	 
	 /**
	  * Static and concurrent because JavaScript calls and background tasks can register, replace
	  * and remove services at the same time; each name maps to at most one task.
	  */
	 private static Map<String, MsgServiceTask> msgServiceTaskMap = new ConcurrentHashMap<>();
	 
	 /**
	  * Invokes the JavaScript function named methodName with (code, message, data). It calls
	  * executeJs directly when already on the UI thread and otherwise posts it through the UI
	  * executor, so the worker threads started by the transfer methods can report results without
	  * touching the web view themselves.
	  */
	 private void callback(final String methodName, final int code, final String message, final String data) {
	 		final Platform platform = Platform.getInstance();
	 		final UIEventExecutor executor = platform.getUIEventExecutor();
	 		if(executor.isUIThread()) {
	 			platform.getWebViewBridge().executeJs(methodName, new Object[]{code, message, data});
	 		}else {
	 			Runnable action = new Runnable() {
					@Override
					public void run() {
						platform.getWebViewBridge().executeJs(methodName, new Object[]{code, message, data});
					}
				};
				
	 			executor.run(action);
	 		}
	 	}
	 
	 /**
	  * Treats null, blank, or the literal text "undefined" (what a JavaScript undefined becomes as
	  * a string) as no callback. For example, " onDone " counts, while "   " does not.
	  */
	 private boolean hasCallback(String callback) {
		 boolean hasCallback = false;
		 if(callback != null) {
			 String functionName = callback.trim();
			 if(functionName.length() != 0
					 && !"undefined".equals(functionName)) {
				 hasCallback = true;
			 }
		 }
		 
		 return hasCallback;
	 }
	 
	 /**
	  * Builds the {"code","message","data"} string returned by synchronous calls, turning a null
	  * message or data into "" so both keys are always present. For example, (2, null, null)
	  * yields code 2 with empty message and data. If building fails, an empty object "{}" is
	  * returned instead of null.
	  */
	 private String createJsonResult(int code, String message, String data) {
			String result = null;
			
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("code", code);
				
				if(data == null){
					data = "";
				}
				
				if(message == null){
					message = "";
				}
				
				jsonObj.put("message", message);
				jsonObj.put("data", data);				
				result = jsonObj.toString();
			}catch(Exception e){
				logger.error(e.getMessage(), e);
				
				JSONObject jsonObj = new JSONObject();
				result = jsonObj.toString();
			}			
			
			return result;
	 }
	 
	 /**
	  * Sends a file, or a directory zipped into a temporary archive, to address under
	  * remoteSavePath. Synchronous calls return code 0 with data "success", or code 2 with data
	  * "fail". Asynchronous calls return "{}" and deliver the same outcome, or the exception
	  * message, through callback.
	  */
	 @JavascriptInterface
	 public String upload(final String address, final String remoteSavePath, final String remoteFileName, final String uploadFilePath, String params, final String callback) {
		final Switcher switcher = new Switcher();
		String result = null;
		
		try {
			final FileAccessor fileAccessor = FileAccessor.getInstance();
			final File uploadFile = fileAccessor.getFile(uploadFilePath);
		    // Checked before params are parsed and before the loading dialog can open, so this
		    // early return needs no cleanup.
		    if(!uploadFile.exists()) {
				String message = "file[" + uploadFile.getAbsolutePath() + "]no exist";
				
				if(hasCallback(callback)){
					callback(callback, 2, message, "");
				}
				
				result = createJsonResult(2, message, "");
		    	
		    	return result;
		    }			    
		    
		    JSONObject jsonParams = JsonHelper.parser(params);			
			// Defaults are async true, timeout -1 and cover false when a key is absent; the
			// timeout is passed on to HttpRequester unchanged.
			final boolean async = JsonHelper.getValueAsBoolean(jsonParams, "async", true);
			final int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
			final boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);
			
			// The dialog is opened on the calling thread and the switcher remembers that, so
			// whichever branch ends the work, the synchronous finally or the worker thread, closes
			// it.
			if(cover){
				LoadingDialog.open();
				switcher.on();
			}			
			
			if(async) {
				result = "{}";
				
				// Everything the thread uses is captured as final from the caller, and the caller
				// returns "{}" without waiting for the thread to finish.
				Thread thread = new Thread() {
					@Override
					public void run() {
						boolean isUploadDir = false;
						File file =null;
						InputStream in = null;
						
						try {
							// A directory is zipped next to itself and streamed from the archive;
							// isUploadDir marks that the archive must be deleted afterwards, even
							// when the upload throws.
							if(uploadFile.isDirectory()){
								file = getZipFile(uploadFile.getAbsolutePath());
								GZIPUtil.zipDirectory(uploadFile, file, "");
								
								in = fileAccessor.openRawInputStream(file);	
								isUploadDir = true;
							}else{
								in = fileAccessor.openInputStream(uploadFile);
							}
							
							// Without a remote name the local name is used. For a directory this
							// is the directory's own name, not the archive's. The slash search
							// matters only if the name still contains one after getName.
							String fileName = remoteFileName;
							
							if(fileName == null || fileName.length() == 0){
								fileName = uploadFile.getName();
								int index = fileName.lastIndexOf("/");
								if(index != -1){
									fileName = fileName.substring(index + 1);
								}
							}
							
							boolean res = HttpRequester.upload(address, null, remoteSavePath, fileName, in, timeout);
							
							if(res) {
								callback(callback, 0, "", "success");
							}else {
								callback(callback, 2, "fail", "");
							}
						}catch(Exception e) {
							String message = e.getMessage();
							logger.error(message, e);
							
							callback(callback, 2, message, "");
						}finally{
							// Cleanup order is dialog, then stream, then temporary archive, so the
							// archive is closed before it is deleted.
							if(switcher.isOn()){
								LoadingDialog.close();
							}
							
							if(in != null){
								try{
									in.close();
								}catch(Exception e){
									logger.error(e.getMessage());
								}
							}
							
							if(isUploadDir){
								fileAccessor.deleteFile(file);
							}
						}
					}
				};
				
				thread.start();
			}else {
				// Same steps as the worker thread but without its catch. An exception runs this
				// finally and then reaches the outer catch, which reports code 2 and returns the
				// JSON result.
				boolean isUploadDir = false;
				File file = null;
				InputStream in = null;
				
				try {
					if(uploadFile.isDirectory()){
						file = getZipFile(uploadFile.getAbsolutePath());
						GZIPUtil.zipDirectory(uploadFile, file, "");
						
						in = fileAccessor.openRawInputStream(file);	
						isUploadDir = true;
					}else{
						in = fileAccessor.openInputStream(uploadFile);
					}
					
					String fileName = remoteFileName;						
					if(fileName == null || fileName.length() == 0){
						fileName = uploadFile.getName();
						int index = fileName.lastIndexOf("/");
						if(index != -1){
							fileName = fileName.substring(index + 1);
						}
					}
					
					boolean res = HttpRequester.upload(address, null, remoteSavePath, fileName, in, timeout);
					
					if(res) {
						result = createJsonResult(0, "", "success");
					}else {
						result = createJsonResult(2, "", "fail");
					}
				}finally {
					if(switcher.isOn()){
						LoadingDialog.close();
					}
					
					if(in != null){
						try{
							in.close();
						}catch(Exception e){
							logger.error(e.getMessage());
						}						
					}
					
					if(isUploadDir){
						fileAccessor.deleteFile(file);
					}
				}
			}
			
		}catch(Exception e) {
			// Handles failures on the calling thread, such as a synchronous transfer that throws;
			// the callback is invoked here only when one was supplied.
			String message = e.getMessage();
			logger.error(message, e);
			
			if(hasCallback(callback)){
				callback(callback, 2, message, "");
			}
			
			result = createJsonResult(2, message, "");
		}
		
		return result;
	 }
	 
	/**
	 * Uploads a file in pieces of pageSize through HttpRequester.breakpointUpload, which receives
	 * the File itself rather than a stream. In async mode an ICallback wrapper forwards each
	 * (code, message, data) the requester reports, and an extra code-2 "fail" is sent only when
	 * the requester returns false. Synchronous calls pass no callback and return one JSON result.
	 */
	@JavascriptInterface
	public String breakpointUpload(final String address, final String remoteSavePath, final String remoteFileName, final String uploadFilePath, String pageSize, String params, final String callback) {
		final Switcher switcher = new Switcher();
		
	    String result = null;
	    
	    try {				
		    final FileAccessor fileAccessor = FileAccessor.getInstance();
		    final File uploadFile = fileAccessor.getFile(uploadFilePath);
		    if(!uploadFile.exists()) {
				String message = "file[" + uploadFile.getAbsolutePath() + "]no exist";
				
				if(hasCallback(callback)){
					callback(callback, 2, message, "");
				}
				result = createJsonResult(2, message, "");
				return result;
		    }
		    
		    JSONObject jsonParams = JsonHelper.parser(params);
			final boolean async = JsonHelper.getValueAsBoolean(jsonParams, "async", true);
			final int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
			final boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);
			
			if(cover){
				LoadingDialog.open();
				switcher.on();
			}
			
			if(async) {
				result = "{}";
				
				// Converts the requester's data object with toString before handing it to
				// JavaScript, since the bridge call takes the data as text.
				final ICallback callbackMethod = new ICallback() {
					@Override
					public void run(int code, String message, Object data) {
						callback(callback, code, message, data.toString());
					}
				};
				
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							// pageSize is parsed on the worker thread, so a non-numeric value
							// fails asynchronously as a code-2 callback rather than in the
							// returned result.
							Integer pSize = Integer.parseInt(pageSize);
							
							boolean res = 
									HttpRequester.breakpointUpload(address, null, remoteSavePath, remoteFileName, 
											uploadFile, timeout, pSize, callbackMethod);
							
							if(!res) {
								callback(callback, 2, "fail", "");
							}
						}catch(Exception e) {
							String message = e.getMessage();
							logger.error(message, e);
							callback(callback, 2, message, "");
						}finally{
							if(switcher.isOn()){
								LoadingDialog.close();
							}
						}
					}
				};
					
				thread.start();
			}else {
				try {
					Integer pSize = Integer.parseInt(pageSize);
					
					boolean res = 
							HttpRequester.breakpointUpload(address, null, remoteSavePath, remoteFileName, 
									uploadFile, timeout, pSize, null);
					if(res) {
						result = createJsonResult(0, "success", "");
					}else {
						result = createJsonResult(2, "fail", "");
					}
				}finally{
					if(switcher.isOn()){
						LoadingDialog.close();
					}
				}			
			}		
	    }catch(Exception e) {
	    	String message = e.getMessage();
	    	logger.error(message, e);
	    	
	    	if(hasCallback(callback)){
	    		callback(callback, 2, message, "");
			}
	    	
	    	result = createJsonResult(2, message, "");
	    }
	    
	    return result;
	}
	
	/**
	 * Downloads remotePath to savePath, skipping the transfer when a non-empty local file already
	 * has the same MD5 as the remote stamp. Success and failure both report the absolute local
	 * path as data. The outer catch here returns an error result without invoking the callback.
	 */
	@JavascriptInterface
	public String download(final String address, final String remotePath, final String savePath, String params, final String callback) {
		final Switcher switcher = new Switcher();
		
		String result = null;
		
		try {
			final FileAccessor fileAccessor = FileAccessor.getInstance();
			final File saveFile = fileAccessor.getFile(savePath);
			
			JSONObject jsonParams = JsonHelper.parser(params);					
			final boolean async = JsonHelper.getValueAsBoolean(jsonParams, "async", true);
			final int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
			// fileService is used only for the remote stamp lookup. thumbnail is kept as a string
			// defaulting to "false", fileNo defaults to empty, and both go to the download call
			// and, in the asynchronous path, to the stamp lookup.
			final String fileService = JsonHelper.getValue(jsonParams, "fileService", null);
			final boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);
			final String thumbnail = JsonHelper.getValue(jsonParams, "thumbnail", "false");
			final String fileNo = JsonHelper.getValue(jsonParams, "fileNo", "");
			
			if(cover){
				LoadingDialog.open();
				switcher.on();
			}
			
			if(async) {
				result = "{}";
				
				Thread thread = new Thread() {
					@Override
					public void run() {
						OutputStream out = null;
						
						try {
							boolean needDownload = true;
							
							// Only a regular, non-empty file is compared; a missing or zero-length
							// file always downloads. Example: for a local file whose MD5 equals
							// the remote stamp ignoring case, needDownload stays false and res
							// stays true, so success is reported without any transfer.
							if(saveFile.isFile() && saveFile.length() > 0){
								String remoteMD5 = 
										HttpRequester.getRemoteFileStamp(address, fileService, remotePath, timeout, thumbnail, fileNo);								
								// The local input stream is closed in its own finally, before the
								// output stream for the same file is opened below.
								InputStream in = fileAccessor.openInputStream(saveFile);
								String localMD5 = null;
								try{
									localMD5 = MD5Util.digestMD5(in);
								}finally{
									in.close();
								}
								
								if(localMD5 != null && localMD5 != "" && localMD5.equalsIgnoreCase(remoteMD5)){
									needDownload = false;
								}
							}
							
							boolean res = true;
							
							if(needDownload){
								// The output stream is opened only once a download is certain, so
								// an up-to-date file is left untouched.
								out = fileAccessor.openOutputStream(saveFile);
								res = HttpRequester.download(address, null, remotePath, out, timeout, thumbnail, fileNo);
							}
							
							String path = saveFile.getAbsolutePath();
							
							if(res) {
								callback(callback, 0, "", path);
							}else {							
								callback(callback, 2, "fail", path);
							}
						}catch(Exception e) {
							String errorMsg = e.getMessage();							
							logger.error(errorMsg, e);
							
							callback(callback, 2, errorMsg, saveFile.getAbsolutePath());
						}finally{
							if(switcher.isOn()){
								LoadingDialog.close();
							}
							
							if(out != null){
								try{
									out.close();
								}catch(Exception e){
									logger.error(e.getMessage(), e);
								}
							}
						}
					}
				};
				
				thread.start();
			}else {				
				OutputStream out = null;
				
				try {
					boolean needDownload = true;
					
					if(saveFile.isFile() && saveFile.length() > 0){
						String remoteMD5 = HttpRequester.getRemoteFileStamp(address, fileService, remotePath, timeout);
						InputStream in = fileAccessor.openInputStream(saveFile);
						String localMD5 = null;
						try{
							localMD5 = MD5Util.digestMD5(in);
						}finally{
							in.close();
						}
						
						if(localMD5 != null && localMD5.equalsIgnoreCase(remoteMD5)){
							needDownload = false;
						}
					}
					
					boolean res = true;
					
					if(needDownload){
						out = fileAccessor.openOutputStream(saveFile);
						res = HttpRequester.download(address, null, remotePath, out, timeout, thumbnail, fileNo);
					}
										
					String path = saveFile.getAbsolutePath();
					
					if(res) {
						result = createJsonResult(0, "success", path);
					}else {
						result = createJsonResult(2, "fail", path);
					}
				}finally{
					if(switcher.isOn()){
						LoadingDialog.close();
					}
					
					if(out != null){
						try{
							out.close();
						}catch(Exception e){
							logger.error(e.getMessage(), e);
						}
					}
				}
			}
			
		}catch(Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			
			result = createJsonResult(2, errorMsg, "");
		}
		
		return result;
	}
	
	/**
	 * Fetches downloadAddress into savePath, sending the key-value pairs parsed from data through
	 * HttpRequester.directDownload. Unlike download, there is no MD5 check, so the local file is
	 * always opened for writing. Results carry the absolute path as data.
	 */
	@JavascriptInterface
	public String directDownload(final String downloadAddress, final String savePath, String params, String data, final String callback) {
		final Switcher switcher = new Switcher();
		
		String result = null;
		
		try {
			final FileAccessor fileAccessor = FileAccessor.getInstance();
			final File saveFile = fileAccessor.getFile(savePath);
			// data is converted on the calling thread, so any failure while parsing it is handled
			// by the outer catch, even for async calls.
			final Map<String, String> mapData = JsonHelper.toMap(data);
			
			JSONObject jsonParams = JsonHelper.parser(params);				
			final boolean async = JsonHelper.getValueAsBoolean(jsonParams, "async", true);
			final int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
			final boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);
			
			if(cover){
				LoadingDialog.open();
				switcher.on();				
			}			
			
			if(async) {
				result = "{}";
				
				Thread thread = new Thread() {
					@Override
					public void run() {
						OutputStream out = null;
						
						try {
							out = fileAccessor.openOutputStream(saveFile);
							
							boolean res = HttpRequester.directDownload(downloadAddress, mapData, out, timeout);
							String path = saveFile.getAbsolutePath();
							
							if(res) {
								callback(callback, 0, "", path);
							}else {							
								callback(callback, 2, "fail", path);
							}
						}catch(Exception e) {
							String errorMsg = e.getMessage();							
							logger.error(errorMsg, e);
							
							callback(callback, 2, errorMsg, saveFile.getAbsolutePath());
						}finally{
							if(switcher.isOn()){
								LoadingDialog.close();
							}
							
							if(out != null){
								try{
									out.close();
								}catch(Exception e){}
							}
						}
					}
				};
				
				thread.start();
			}else {
				OutputStream out = null;
				
				try {
					out = fileAccessor.openOutputStream(saveFile);							
					boolean res = HttpRequester.directDownload(downloadAddress, mapData, out, timeout);							
					String path = saveFile.getAbsolutePath();
					
					if(res) {
						result = createJsonResult(0, "success", path);
					}else {
						result = createJsonResult(2, "fail", path);
					}
				}finally{
					if(switcher.isOn()){
						LoadingDialog.close();
					}
					
					if(out != null){
						try{
							out.close();
						}catch(Exception e){}
					}
				}
			}
			
		}catch(Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			
			if(hasCallback(callback)){
				callback(callback, 2, errorMsg, "");
			}
			
			result = createJsonResult(2, errorMsg, "");
		}
		
		return result;
	}
	 
	/**
	 * Posts a file, or a zipped directory, to uploadAddress with the form values from data, and
	 * judges the outcome by the HTTP status. On 200 the response body becomes the success data.
	 * Otherwise the body becomes the message and the status the data; for example, a 500 with body
	 * "error" yields code 2, message "error" and data "500".
	 */
	@JavascriptInterface
	public String directUpload(final String uploadAddress, final String uploadFilePath, String params, 
			String data, final String callback) {
		final Switcher switcher = new Switcher();
	    String result = null;
	    
	    try {
		    final FileAccessor fileAccessor = FileAccessor.getInstance();
		    final File uploadFile = fileAccessor.getFile(uploadFilePath);
		    final Map<String, String> mapData = JsonHelper.toMap(data);
		    
		    JSONObject jsonParams = JsonHelper.parser(params);
			final boolean async = JsonHelper.getValueAsBoolean(jsonParams, "async", true);
			final int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
			final boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);
			
			if(cover){
				LoadingDialog.open();
				switcher.on();				
			}
			
			if(async) {
				result = "{}";
				
				Thread thread = new Thread() {
					@Override
					public void run() {
						boolean isUploadDir = false;
						File file =null;
						InputStream in = null;
						
						try {
							String fileName;							
							if(uploadFile.isDirectory()){
								file = getZipFile(uploadFile.getAbsolutePath());
								// Here the sent name is the archive's, e.g. photos.zip for a
								// directory photos. It is read before zipping because it depends
								// only on the path.
								fileName = file.getName();								
								GZIPUtil.zipDirectory(uploadFile, file, "");
								
								in = fileAccessor.openRawInputStream(file);	
								isUploadDir = true;
							}else{
								fileName = uploadFile.getName();
								in = fileAccessor.openInputStream(uploadFile);
							}
							
							HttpResponse response = HttpRequester.directUpload(uploadAddress, fileName, in, mapData, timeout);
							
							if(response.code == HttpURLConnection.HTTP_OK) {
								String res = response.getDataAsString();
								callback(callback, 0, "", res);
							}else {
								String msg = response.getDataAsString();
								callback(callback, 2, msg, String.valueOf(response.code));
							}
						}catch(Exception e) {
							String message = e.getMessage();
							logger.error(message, e);
							
							callback(callback, 2, message, uploadFile.getAbsolutePath());
						}finally{
							if(switcher.isOn()){
								LoadingDialog.close();
							}
							
							if(in != null){
								try{
									in.close();
								}catch(Exception e){}
							}
							
							if(isUploadDir){
								fileAccessor.deleteFile(file);
							}
						}
					}
				};
				
				thread.start();
			}else {
				boolean isUploadDir = false;
				File file =null;
				InputStream in = null;
				
				try {
					String fileName;							
					if(uploadFile.isDirectory()){
						file = getZipFile(uploadFile.getAbsolutePath());
						fileName = file.getName();								
						GZIPUtil.zipDirectory(uploadFile, file, "");
						
						in = fileAccessor.openRawInputStream(file);	
						isUploadDir = true;
					}else{
						fileName = uploadFile.getName();
						in = fileAccessor.openInputStream(uploadFile);
					}
					
					HttpResponse response = HttpRequester.directUpload(uploadAddress, fileName, in, mapData, timeout);
					
					if(response.code == HttpURLConnection.HTTP_OK) {
						String res = response.getDataAsString();						
						result = createJsonResult(0, "", res);
					}else {
						String msg = response.getDataAsString();
						result = createJsonResult(2, msg, String.valueOf(response.code));
					}
				}finally {
					if(switcher.isOn()){
						LoadingDialog.close();
					}
					
					if(in != null){
						try{
							in.close();
						}catch(Exception e){}
					}
					
					if(isUploadDir){
						fileAccessor.deleteFile(file);
					}
				}
			}
    	}catch(Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			
			if(hasCallback(callback)){
				callback(callback, 2, errorMsg, "");
			}
			
			result = createJsonResult(2, errorMsg, "");
		}	    
	    
	    return result;
	}
	
	/**
	 * Downloads remotePath into saveFile in pageSize pieces unless an existing local file already
	 * matches the remote MD5. A skipped download is reported with code 0 and data
	 * {"index":0,"totalCount":0}. In async mode the requester reports through callbackMethod, and
	 * a separate "fail" is sent only when it returns false.
	 */
	@JavascriptInterface
	public String breakpointDownload(final String address, final String remotePath, final String savePath, String pageSize, String params, final String callback) {
		final Switcher switcher = new Switcher();
		String result = null;
		
		try {
			final FileAccessor fileAccessor = FileAccessor.getInstance();
			final File saveFile = fileAccessor.getFile(savePath);
			JSONObject jsonParams = JsonHelper.parser(params);						
			final boolean async = JsonHelper.getValueAsBoolean(jsonParams, "async", true);
			final int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
			final String fileService = JsonHelper.getValue(jsonParams, "fileService", null);
			final boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);
			
			if(cover){
				LoadingDialog.open();
				switcher.on();				
			}			
			
			if(async) {
				result = "{}";
				
				final ICallback callbackMethod = new ICallback() {
					@Override
					public void run(int code, String message, Object data) {
						callback(callback, code, message, data.toString());
					}
				};
				
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							int pSize = Integer.parseInt(pageSize);
							boolean needDownload = true;
							
							// Unlike download, any regular file is compared, including an empty
							// one, and the MD5 is computed from the File directly.
							if(saveFile.isFile()){
								String remoteMD5 = HttpRequester.getRemoteFileStamp(address, fileService, remotePath, timeout);
								String localMD5 = MD5Util.digestMD5(saveFile);
								
								if(localMD5 != null && localMD5.equalsIgnoreCase(remoteMD5)){
									needDownload = false;
								}
							}
							
							if(needDownload){
								boolean res = HttpRequester.breakpointDownload(address, null, remotePath, saveFile, timeout, pSize, callbackMethod);							
								if(!res) {
									callback(callback, 2, "fail", "");
								}
							}else{
								JSONObject data = new JSONObject();
								data.put("index", 0);
								data.put("totalCount", 0);
								
								callback(callback, 0, "", data.toString());
							}
						}catch(Exception e){
							String errorMsg = e.getMessage();
							logger.error(errorMsg, e);
							
							callback(callback, 2, errorMsg, "");
						}finally{
							if(switcher.isOn()){
								LoadingDialog.close();
							}
						}
					}						
				};
				
				thread.start();
			}else {				
				try{
					int pSize = Integer.parseInt(pageSize);
					boolean needDownload = true;
					
					if(saveFile.isFile()){
						String remoteMD5 = HttpRequester.getRemoteFileStamp(address, fileService, remotePath, timeout);
						String localMD5 = MD5Util.digestMD5(saveFile);
						
						if(localMD5 != null && localMD5.equalsIgnoreCase(remoteMD5)){
							needDownload = false;
						}
					}
					
					// The early return still runs the finally below, so the dialog closes.
					if(!needDownload){
						JSONObject data = new JSONObject();
						data.put("index", 0);
						data.put("totalCount", 0);
						result = createJsonResult(0, "fail", data.toString());
						
						return result;
					}
					
					boolean res = HttpRequester.breakpointDownload(address, null, remotePath, saveFile, timeout, pSize, null);
					
					if(res) {
						JSONObject data = new JSONObject();
						data.put("index", 0);
						data.put("totalCount", 0);
						result = createJsonResult(0, "fail", data.toString());
					}else {
						result = createJsonResult(2, "fail", "");
					}
					
				}finally{
					if(switcher.isOn()){
						LoadingDialog.close();
					}
				}
			}
			
		}catch(Exception e){
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			
			if(hasCallback(callback)){
				callback(callback, 2, errorMsg, "");
			}
			
			result = createJsonResult(2, errorMsg, "");
		}
		
		return result;
	}
	 
	 /**
	  * Downloads the relative paths listed in the JSON array downloadFilePathList from
	  * downloadDirectory into savePath. Every path whose local copy already matches its remote MD5
	  * is dropped first, and only the remaining names go to HttpRequester.batchDownload in a
	  * single call. If none remain, success is reported without a batch request, though a stamp
	  * lookup is still made for each existing non-empty local file.
	  */
	 @JavascriptInterface
	 public String batchDownload(final String address, final String downloadDirectory, final String downloadFilePathList, final String savePath, String params, final String callback) {
		 final Switcher switcher = new Switcher();
		 
		 String result = null;
		 
		 try {
			 final FileAccessor fileAccessor = FileAccessor.getInstance();
			 
			 JSONObject jsonParams = JsonHelper.parser(params);				
			 final boolean async = JsonHelper.getValueAsBoolean(jsonParams, "async", true);
			 final int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
			 final boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);
			 
			 if(cover){
				 LoadingDialog.open();
				 switcher.on();				
			 }
			 
			 if(async){
				 final ICallback callbackMethod = new ICallback() {
					@Override
					public void run(int code, String message, Object data) {
						callback(callback, code, message, data.toString());
					}					
				};
				
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							JSONArray array = JsonHelper.parserArray(downloadFilePathList);
							int len = array.length();
							String[] downloadFilePaths = new String[len];
							
							array.length();
							for(int i = 0, size = array.length(); i < size; i++){
								downloadFilePaths[i] = array.getString(i);
							}
							
							List<String> needDownloadList = new ArrayList<>();
							
							for(int i = 0; i < downloadFilePaths.length; i++)  {
								// Paths are joined with "/". For example, directory "res", save
								// path "/data/app" and entry "img/a.png" give remote
								// "res/img/a.png" and local "/data/app/img/a.png".
								String remotePath = downloadDirectory + "/" + downloadFilePaths[i];
								String localPath = savePath + "/" + downloadFilePaths[i];
								
								// isSameFile throws on a failed stamp lookup or read, so one such
								// error fails the whole batch rather than just that entry.
								if(!isSameFile(address, remotePath, localPath, timeout)){
									needDownloadList.add(downloadFilePaths[i]);
								}
							}
							
							int size = needDownloadList.size();
							boolean res = true;
							
							if(size > 0){
								File saveFile = fileAccessor.getFile(savePath);
								String[] list = needDownloadList.toArray(new String[0]);
								res = HttpRequester.batchDownload(address, null, downloadDirectory, list, saveFile, true, timeout);								
							}
							
							if(!res) {
								callback(callback, 2, "fail", "");
							}else {							
								callback(callback, 0, "success", "");
							}
						}catch(Exception e) {
							String errorMsg = e.getMessage();
							logger.error(errorMsg, e);
							
							callback(callback, 2, errorMsg, "");
						}finally{
							if(switcher.isOn()){
								LoadingDialog.close();
							}
						}					
					}
				 };
				
				thread.start();
				
				// Set after the thread starts; the caller still returns before the work finishes.
				result = "{}";
			}else{
				try{
					JSONArray array = JsonHelper.parserArray(downloadFilePathList);
					int len = array.length();
					String[] downloadFilePaths = new String[len];
					
					array.length();
					for(int i = 0, size = array.length(); i < size; i++){
						downloadFilePaths[i] = array.getString(i);
					}
					
					List<String> needDownloadList = new ArrayList<>();
					
					for(int i = 0; i < downloadFilePaths.length; i++) {
						String remotePath = downloadDirectory + "/" + downloadFilePaths[i];
						String localPath = savePath + "/" + downloadFilePaths[i];
						
						if(!isSameFile(address, remotePath, localPath, timeout)){
							needDownloadList.add(downloadFilePaths[i]);
						}
					}
					
					int size = needDownloadList.size();
					boolean res = true;
					
					if(size > 0){
						File saveFile = fileAccessor.getFile(savePath);
						String[] list = needDownloadList.toArray(new String[0]);
						res = HttpRequester.batchDownload(address, null, downloadDirectory, list, saveFile, true, timeout);
					}
					
					if(res) {
						result = createJsonResult(0, "success", "");
					}else {
						result = createJsonResult(2, "fail", "");
					}
				}finally{
					if(switcher.isOn()){
						LoadingDialog.close();
					}
				}
			}
			
		}catch(Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			
			if(hasCallback(callback)){
				callback(callback, 2, errorMsg, "");
			}
			
			result = createJsonResult(2, errorMsg, "");
		}
		 
		return result;
	 }
	 
	 /**
	  * Returns true only when localPath names a non-empty regular file whose MD5 equals the remote
	  * stamp ignoring case. A missing or empty local file returns false without a network call.
	  * The stamp lookup passes a null fileService, and exceptions propagate to the caller.
	  */
	 private boolean isSameFile(String address, String remotePath, String localPath, int timeout) throws Exception {
		 FileAccessor fileAccessor = FileAccessor.getInstance();
		 File localFile = fileAccessor.getFile(localPath);
		 
		 if(localFile.isFile() && localFile.length() > 0){
			String remoteMD5 = 
					HttpRequester.getRemoteFileStamp(address, null, remotePath, timeout);
			InputStream in = fileAccessor.openInputStream(localFile);
			
			String localMD5 = null;
			try{
				localMD5 = MD5Util.digestMD5(in);
			}finally{
				in.close();
			}
			
			if(localMD5 != null && localMD5.equalsIgnoreCase(remoteMD5)){
				return true;
			}
		}
		
		return false;
	 }
	 
	 /**
	  * Sends data to address as a named request and hands the code, message and data fields of the
	  * JSON reply to the callback. With processData true the data string is converted into a map
	  * first; otherwise it is sent as text. Headers are always converted into a map. Unlike the
	  * transfer methods, cover defaults to true, and the request and response are recorded through
	  * LogRecorder under name.
	  */
	 @JavascriptInterface
	 public String request(final String address, final String name, String data, final String header, String params, final String callback) {
	    final Object reqData;
		final Switcher switcher = new Switcher();
		String result = null;
		
		try{
			JSONObject jsonParams = JsonHelper.parser(params);			
			final String encoding = JsonHelper.getValue(jsonParams, "encoding", "UTF-8");
			final int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
			final boolean processData = JsonHelper.getValueAsBoolean(jsonParams, "processData", true);
			final boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", true);
			
			// The outer catch also checks this switcher, so a failure while preparing the request
			// data or headers still closes the dialog.
			if(cover){
				switcher.on();
				LoadingDialog.open();				
			}
			
			// id defaults to "unknown" and is passed to the requester together with name.
			final String id = JsonHelper.getValue(jsonParams, "id", "unknown");			
			boolean async = JsonHelper.getValueAsBoolean(jsonParams, "async", true);
			
			if(processData){
				reqData = JsonHelper.toMap(data);
			}else{
				reqData = data;
			}
			
			LogRecorder.getInstance().log(name, "request", reqData);
			
			final Map<String, String> mapHeader = JsonHelper.toMap(header);					
			
			if(async){				
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							JSONObject res = HttpRequester.request(address, id, name, mapHeader, reqData, encoding, timeout, processData);
							
							if(hasCallback(callback)){
								// Missing fields fall back to code 0, empty message and empty
								// data, so a reply without a code is reported as success.
								int resCode =  JsonHelper.getValueAsInt(res, "code", 0);
								String resMessage = JsonHelper.getValue(res, "message", "");
								String resData = JsonHelper.getValue(res, "data", "");
								
								LogRecorder.getInstance().log(name, "response", resData);
								
								callback(callback, resCode, resMessage, resData);
							}
						}catch(Exception e){
							logger.error(e.getMessage(), e);
							
							callback(callback, 2, e.getMessage(), "{}");
						}finally{
							if(switcher.isOn()){
								LoadingDialog.close();
							}
						}
					}
				};
				
				thread.start();
				
				result = "{}";
			}else{				
				try {					
					JSONObject res = HttpRequester.request(address, id, name, mapHeader, reqData, encoding, timeout, processData);
					
					if(hasCallback(callback)){
						int resCode =  JsonHelper.getValueAsInt(res, "code", 0);
						String resMessage = JsonHelper.getValue(res, "message", "");
						String resData = JsonHelper.getValue(res, "data", "");
						
						callback(callback, resCode, resMessage, resData);
					}
					
					// The synchronous result is the requester's whole JSON reply, not a
					// createJsonResult triple, and it is returned even when a callback was also
					// invoked.
					result = res.toString();
					
					LogRecorder.getInstance().log(name, "response", result);
				}finally{
					if(switcher.isOn()){
						LoadingDialog.close();
					}
				}
			}
		}catch(Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			
			if(hasCallback(callback)){
				callback(callback, 2, errorMsg, "");
			}
			
			result = createJsonResult(2, errorMsg, "");
		
			if(switcher.isOn()){
				LoadingDialog.close();
			}
		}
		
		return result;
	 }
	 
	 /**
	  * Creates a task from address, name and interval whose doInBackground hands each (name, JSON)
	  * pair to the JavaScript function callback, via the UI thread when needed. The new task is
	  * stored under name before it starts, replacing and cancelling any earlier task for that
	  * name.
	  */
	 @JavascriptInterface
	 public void registerMessageService(final String address, final String name, final String callback, final int interval) {	  
		MsgServiceTask task = new MsgServiceTask(address, name, interval) {
			@Override
	        protected void doInBackground(String name, JSONObject jsonData) {
				// The JSON is turned into a string on the task's thread, so only text is passed to
				// executeJs.
				final String data = jsonData.toString();
				
				final Platform platform = Platform.getInstance();
		  		final UIEventExecutor executor = platform.getUIEventExecutor();
		  		
		  		if(executor.isUIThread()) {
		  			platform.getWebViewBridge().executeJs(callback, new Object[]{name, data});
		  		}else {
		  			Runnable action = new Runnable() {
		  				@Override
		  				public void run() {
		  					platform.getWebViewBridge().executeJs(callback, new Object[]{name, data});
		  				}
		  			};
					
					executor.run(action);
		  		}
	        }
		};
		
		// put returns the replaced task atomically, so of two registrations under one name, each
		// replaced task is returned to exactly one caller and cancelled.
		MsgServiceTask old = msgServiceTaskMap.put(name, task);
		if(old != null){
			old.cancel();
		}
		
		task.start();
	 }
	 
	 /**
	  * Shows the loading dialog while the task is removed and cancelled; the finally closes it
	  * even on the early return for an unknown name.
	  */
	 @JavascriptInterface
	 public void unRegisterMessageService(String name) {
		LoadingDialog.open();
		
		try{
			MsgServiceTask task = msgServiceTaskMap.remove(name);
		  	 if(task == null){
		  		 return;
		  	 }
		  	 
		  	 task.cancel();
		}finally{
			LoadingDialog.close();
		}
	 }
	 
	 @JavascriptInterface
	 public String getMessageServiceId(String name) {
		 MsgServiceTask task = msgServiceTaskMap.get(name);
		 // An empty string means no task is registered under name.
		 return task == null ? "" : task.getMsgServiceId();
	 }
}
