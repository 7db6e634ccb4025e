/*
 * Exposes image picking and image viewing to web page script through the Crosswalk
 * JavascriptInterface. Each method builds an ICallback that forwards code, message and data to the
 * page by running the JavaScript function named by the callback argument. It then parses its JSON
 * params and opens ImageSelector or ImageViewer with that callback, and parsing failures go back
 * as errors through the same callback. The two openImageViewer overloads match, except that the
 * three-argument one passes a select-listener callback name to the viewer where the other passes
 * an empty string.
 */
package proxy;

import fox.core.ICallback;
import fox.core.Platform;
import fox.core.ext.image.ImageSelector;
import fox.core.ext.image.ImageViewer;
import fox.core.ext.image.base.Image;
import fox.core.proxy.IProxy;
import fox.core.resource.FileAccessor;
import fox.core.util.JsonHelper;
import fox.core.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xwalk.core.JavascriptInterface;

public class ExtToolProxy implements IProxy{

	private Logger logger=LoggerFactory.getLogger(ExtToolProxy.class);
	@JavascriptInterface
	public void openImagePicker(String callback,String params){
		ICallback resultCallback=new ICallback() {
			@Override
			public void run(int code, String message, Object data) {
				Platform platform=Platform.getInstance();
				platform.getWebViewBridge().executeJs(callback, new Object[]{code,message,data});
			}
		};
		try{
			JSONObject jsonParams=JsonHelper.parser(params);
			
			boolean showCamera=JsonHelper.getValueAsBoolean(jsonParams, "showCamera", false);
			int maxNum=JsonHelper.getValueAsInt(jsonParams, "maxNum", 100);
			boolean multiSelect = JsonHelper.getValueAsBoolean(jsonParams, "multiSelect", true);
			
			ArrayList<String> selectPaths = new ArrayList<String>();		
			// selectPaths arrives as one comma-separated string, so "a.jpg,b.jpg" becomes two
			// preselected entries; an empty string leaves the list empty.
			String selectPathsStr=JsonHelper.getValue(jsonParams, "selectPaths", "");
			if(selectPathsStr.length()>0){
				String[] paths=StringUtil.split(selectPathsStr, ",");
				for(int i=0;i<paths.length;i++){
					selectPaths.add(paths[i]);
				}
			}		
			ImageSelector imagePicker=new ImageSelector();
			imagePicker.open(showCamera, maxNum, multiSelect, selectPaths, resultCallback);

		}catch(Exception e){
			String msg=e.getMessage();
			logger.error(msg,e);
			resultCallback.run(ICallback.ERROR, msg, "");
		}		
	}
	@JavascriptInterface
	public void openImageViewer(String params,String callback){
		final Platform platform=Platform.getInstance();
		// A one-element array, so that the callback created here can see the item kind decided
		// later in the method; it starts as text and becomes json when the first item is an
		// object.
		final String[] itemType=new String[]{"text"};
		ICallback resultCallback=new ICallback() {
			@Override
			public void run(int code, String message, Object data) {
				// Viewer results arrive as a list of Image and are turned back into a JSON string
				// shaped like the input. Json items become objects with text, image and time, and
				// other items become a plain array of paths. These paths are the absolute ones
				// resolved below, not the URLs the page sent. Data that is not a list passes
				// through unchanged.
				if(data instanceof List){
					JSONArray jsonArray = new JSONArray();
					@SuppressWarnings("unchecked")
					List<Image> images=(List<Image>)data;
					if("json".equals(itemType[0])){
						try{
							//[{"text":"描述这个图片","image":url},...]
							JSONObject jsonObj;
							for(int i=0,size=images.size();i<size;i++){
								Image pic=images.get(i);
								jsonObj = new JSONObject(); 
								jsonObj.put("text", pic.name);
								jsonObj.put("image", pic.path);
								jsonObj.put("time", pic.time);
								jsonArray.put(jsonObj);   
				        	}
							data=jsonArray.toString();
						}catch(Exception e){
							// On a conversion failure the code becomes an error, while data stays
							// the unconverted list.
							code=ICallback.ERROR;
							message=e.getMessage();
							logger.error(message,e);
						}
					}else{
						for(int i=0,size=images.size();i<size;i++){
							Image pic=images.get(i);
							jsonArray.put(pic.path);
						}
						data=jsonArray.toString();
					}
				}
				platform.getWebViewBridge().executeJs(callback, new Object[]{code,message,data});
			}
		};
		
		try{
			JSONObject jsonParams=JsonHelper.parser(params);
			int index = JsonHelper.getValueAsInt(jsonParams, "index", 0);
			boolean canDelete=JsonHelper.getValueAsBoolean(jsonParams, "canDelete", false);
			
			// getJSONArray throws when items is missing or is not an array, which ends in the
			// error callback.
			JSONArray jsonArray=jsonParams.getJSONArray("items");
			JSONObject jsonObj;
			int len=jsonArray.length();
			// An empty items array answers success with "[]" at once and never opens the viewer.
			if(len==0){
				resultCallback.run(ICallback.SUCCESS, "", "[]");
				return;
			}
			// Only the first item decides the kind; in a mixed array a later cast throws, and the
			// catch below reports it as an error.
			Object firstItem=jsonArray.get(0);
			if(firstItem instanceof JSONObject){
				itemType[0]="json";
			}
			ArrayList<Image> pics=new ArrayList<Image>();
			Image pic=null;
			
			if("json".equals(itemType[0])){
				for(int i=0;i<jsonArray.length();i++){
					jsonObj=(JSONObject) jsonArray.get(i);
					String url=JsonHelper.getValue(jsonObj, "image", "");
					String text=JsonHelper.getValue(jsonObj, "text", "");
					long time=JsonHelper.getValueAsLong(jsonObj, "time", 0);
					
					// Each URL is resolved through FileAccessor, and the absolute file path is
					// what the viewer shows and later returns.
					File thumb=FileAccessor.getInstance().getFile(url);
					String image=thumb.getAbsolutePath();
					pic=new Image(image,text,time);
					pics.add(pic);
				}
			}else{
				for(int i=0;i<jsonArray.length();i++){
					String url=(String)jsonArray.get(i);
					String text="";
					// Plain string items carry an empty caption and a zero time.
					long time=0;
					File thumb=FileAccessor.getInstance().getFile(url);
					String image=thumb.getAbsolutePath();
					pic=new Image(image,text,time);
					pics.add(pic);
				}
			}
			ImageViewer picViewer=new ImageViewer();
			picViewer.open(pics, index, canDelete, resultCallback,"");
		}catch(Exception e){
			String errorMsg = e.getMessage();
			logger.error(errorMsg,e);
			resultCallback.run(ICallback.ERROR, errorMsg, "");
	    } 
	}
	@JavascriptInterface
	public void openImageViewer(String params,String callback,String selectListenerCallBack){
		final Platform platform=Platform.getInstance();
		final String[] itemType=new String[]{"text"};
		ICallback resultCallback=new ICallback() {
			@Override
			public void run(int code, String message, Object data) {
				if(data instanceof List){
					JSONArray jsonArray = new JSONArray();
					@SuppressWarnings("unchecked")
					List<Image> images=(List<Image>)data;
					if("json".equals(itemType[0])){
						try{
							//[{"text":"描述这个图片","image":url},...]
							JSONObject jsonObj;
							for(int i=0,size=images.size();i<size;i++){
								Image pic=images.get(i);
								jsonObj = new JSONObject(); 
								jsonObj.put("text", pic.name);
								jsonObj.put("image", pic.path);
								jsonObj.put("time", pic.time);
								jsonArray.put(jsonObj);   
				        	}
							data=jsonArray.toString();
						}catch(Exception e){
							code=ICallback.ERROR;
							message=e.getMessage();
							logger.error(message,e);
						}
					}else{
						for(int i=0,size=images.size();i<size;i++){
							Image pic=images.get(i);
							jsonArray.put(pic.path);
						}
						data=jsonArray.toString();
					}
				}
				platform.getWebViewBridge().executeJs(callback, new Object[]{code,message,data});
			}
		};
		
		
		try{
			JSONObject jsonParams=JsonHelper.parser(params);
			int index = JsonHelper.getValueAsInt(jsonParams, "index", 0);
			boolean canDelete=JsonHelper.getValueAsBoolean(jsonParams, "canDelete", false);
			
			JSONArray jsonArray=jsonParams.getJSONArray("items");
			
			JSONObject jsonObj;
			int len=jsonArray.length();
			if(len==0){
				resultCallback.run(ICallback.SUCCESS, "", "[]");
				return;
			}
			Object firstItem=jsonArray.get(0);
			if(firstItem instanceof JSONObject){
				itemType[0]="json";
			}
			ArrayList<Image> pics=new ArrayList<Image>();
			Image pic=null;
			
			if("json".equals(itemType[0])){
				for(int i=0;i<jsonArray.length();i++){
					jsonObj=(JSONObject) jsonArray.get(i);
					String url=JsonHelper.getValue(jsonObj, "image", "");
					String text=JsonHelper.getValue(jsonObj, "text", "");
					long time=JsonHelper.getValueAsLong(jsonObj, "time", 0);
					
					File thumb=FileAccessor.getInstance().getFile(url);
					String image=thumb.getAbsolutePath();
					pic=new Image(image,text,time);
					pics.add(pic);
				}
			}else{
				for(int i=0;i<jsonArray.length();i++){
					String url=(String)jsonArray.get(i);
					String text="";
					long time=0;
					File thumb=FileAccessor.getInstance().getFile(url);
					String image=thumb.getAbsolutePath();
					pic=new Image(image,text,time);
					pics.add(pic);
				}
			}
			ImageViewer picViewer=new ImageViewer();
			picViewer.open(pics, index, canDelete, resultCallback, selectListenerCallBack);
		}catch(Exception e){
			String errorMsg = e.getMessage();
			logger.error(errorMsg,e);
			resultCallback.run(ICallback.ERROR, errorMsg, "");
	    } 
	}
}
