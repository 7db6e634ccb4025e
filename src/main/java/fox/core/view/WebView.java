/*
 * Wraps a Crosswalk XWalkView so that every constructor runs the same setup. Console messages from
 * page scripts are sent to the SLF4J logger at the matching level, and resource-load start events
 * are ignored. Caching is turned off, while file, content-URL and DOM storage access are turned
 * on. Remote debugging is a separate process-wide preference switched through its own method.
 */
package fox.core.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class WebView extends XWalkView {
	private static Logger logger = LoggerFactory.getLogger(WebView.class);
	
	public WebView(Context context) {
		super(context,(AttributeSet)null);
		initSetting();
	}
	public WebView(Context context, AttributeSet attrs) {
		super(context,attrs);
		initSetting();
	}
	public WebView(Context context, Activity act) {
		super(context,act);
		initSetting();

	}
	
	/**
	 * Runs after super() in every constructor, so all three ways of creating the view end up with
	 * the same settings.
	 */
	private void initSetting()
	{
		//忽略内嵌的资源加载过程
		this.setResourceClient(new XWalkResourceClient(this){
			@Override
			public void onLoadStarted(XWalkView view, String url) {
			}
		});	
		//捕获js中的控制台消息
		this.setUIClient(new XWalkUIClient(this){
			@Override
			public boolean onConsoleMessage(XWalkView view, String message,int lineNumber, String sourceId, ConsoleMessageType messageType) {
				String logMsg=message+"\r\n\t\tline:"+lineNumber+"\r\n\t\tsource:"+sourceId;
				switch(messageType)
				{
				case ERROR:logger.error(logMsg);
					break;
				case WARNING:logger.warn(logMsg);
					break;
				case INFO:logger.info(logMsg);
					break;
				case DEBUG:logger.debug(logMsg);
					break;
				default:logger.info(logMsg);
				}
				// Returns true for every message type, including those that fall through to the
				// default info level.
				return true;
			}
		});
		//不使用缓存
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		//允许WebView使用File协议
		getSettings().setAllowFileAccess(true);
		//通过file url加载的Javascript读取其他的本地文件是否允许
		getSettings().setAllowFileAccessFromFileURLs(true);
		//是否允许在WebView中访问内容URL（Content Url）
		getSettings().setAllowContentAccess(true);
		//是否开启本地 DOM 存储
		getSettings().setDomStorageEnabled(true);
		
		// Together with LOAD_NO_CACHE, clearing the history and cache here means each new view
		// starts with no stored pages.
		setDrawingCacheEnabled(false);
		getNavigationHistory().clear();
		this.clearCache(true);//清除缓存数据 
	}
	/**
	 * 远程调试WebView
	 * @param flag :true 开启
	 */
	public void setWebContentsDebuggingEnabled(boolean flag)
	{
		// Writes a static XWalkPreferences value, so the flag applies beyond this one view
		// instance.
		XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, flag);
	}
}
