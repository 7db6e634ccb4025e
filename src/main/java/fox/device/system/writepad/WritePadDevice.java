/*
 * Launches the signature pad for a bridge call and relays its outcome to an ICallback. call
 * resolves the output file: either a generated one in a "sign" subfolder of the configured temp
 * dir, or one derived from the caller's path, with ".." segments rejected. It writes the file's
 * absolute path back into the params and starts WritePadActivity with them through the platform's
 * IntentInvoker. The listener bound to the request code turns the activity result into success,
 * cancel or error, and any exception before launch is reported as an error.
 */
package fox.device.system.writepad;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import fox.core.ICallback;
import fox.core.IntentInvoker;
import fox.core.IntentListener;
import fox.core.Platform;
import fox.core.proxy.device.IDevice;
import fox.core.util.JsonHelper;
import fox.core.util.TempFileGenerator;
import fox.device.system.R;
import fox.device.system.view.writepad.WritePadActivity;

import java.io.File;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WritePadDevice implements IDevice {
	private TempFileGenerator tmpFileGenerator;
	private Logger logger;
	
	public WritePadDevice(){
		logger= LoggerFactory.getLogger(WritePadDevice.class);
		Context ctx=Platform.getInstance().getContext();
		Resources res = ctx.getResources();
		// The count resource is parsed as an int and passed to TempFileGenerator along with the
		// "sign" directory; a non-numeric value makes the constructor throw NumberFormatException.
		String countStr=res.getString(R.string.device_circle_count);
		int count=Integer.parseInt(countStr);
		String dir=res.getString(R.string.device_tmp_dir);
		tmpFileGenerator=new TempFileGenerator(dir+"/sign",count);
	}


	@Override
	public void call(String type, String action, String params, ICallback callback) {
		try{
			JSONObject jsonParams=JsonHelper.parser(params);
			
			Platform platform=Platform.getInstance();
			IntentInvoker intentInvoker= platform.getIntentInvoker();
			int requestCode=intentInvoker.getRequestCode();
            
			//保存文件
            String path=JsonHelper.getValue(jsonParams, "path",null);
            
            String format=JsonHelper.getValue(jsonParams, "format","png");
            //如果没有指定文件名，则生成唯一的文件名
            File imgFile;
            // An empty or missing path gets a generated file whose extension is the format param,
            // png by default.
            if(path == null || path.length()==0){
            	imgFile=tmpFileGenerator.createCircleTmpFile(format);
            }else{
            	if(hasParentSegment(path)){
            		throw new IllegalArgumentException("invalid path: "+path);
            	}
            	imgFile=tmpFileGenerator.createTmpFile(path);
            }
            String fpath=imgFile.getAbsolutePath();
            // The activity saves to this absolute path and returns it, so the caller receives the
            // resolved location rather than the path it sent.
            jsonParams.put("path", fpath);
            String newParams=jsonParams.toString();
            
            IntentListener intentListener = new IntentListener(){
				@Override
				public void handleResult(int requestCode, int resultCode, Intent resIntent) {
					// On RESULT_OK, "result" holds the saved path or an error message from the
					// activity. Cancel maps to code 1, and any other result code is an error, code 2.
					if(resultCode == Activity.RESULT_OK){
						String data=resIntent.getStringExtra("result");
						callback.run(ICallback.SUCCESS, "", data);
					}else if(resultCode == Activity.RESULT_CANCELED){
						callback.run(ICallback.CANCEL, "", "");
					}else{
						String data=resIntent.getStringExtra("result");
						callback.run(ICallback.ERROR, data, "");
					}
				}            	
            };
            String mainPkgName=Platform.getInstance().getContext().getPackageName();
            Intent intent = new Intent();
    		ComponentName componentName=new ComponentName(mainPkgName,WritePadActivity.class.getName());
    		intent.setComponent(componentName);    		    		
    		intent.setAction(mainPkgName);
    		//参数
    		intent.putExtra("action", action);
    		intent.putExtra("params", newParams);  
    		
            intentInvoker.invoke(requestCode, intent, intentListener);             
		}catch(Exception e){
			String errorMsg = e.getMessage();
			logger.error(errorMsg,e);
			callback.run(ICallback.ERROR, errorMsg, "");
		}
	}

	/**
	 * Splits on both slash and backslash and checks for an exact ".." segment: "a/../b" is
	 * rejected, while "a..b" and "..x" pass.
	 */
	private static boolean hasParentSegment(String path){
		for(String segment : path.split("[/\\\\]")){
			if("..".equals(segment)){
				return true;
			}
		}
		return false;
	}

}
