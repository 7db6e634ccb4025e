/*
 * Implements the addWatermark image action: it reads the text lines, position and font size from
 * the JSON parameter and has BitmapUtil draw them onto the file at path, returning that path on
 * success.
 */
package fox.core.proxy.system.natives;

import fox.core.ICallback;
import fox.core.proxy.system.INative;
import fox.core.util.BitmapUtil;
import fox.core.util.JsonHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图像操作模块
 * 
 */
public class ImageNative implements INative {

	@Override
	public void call(String action, String param, ICallback callback) {
		try {
			if ("addWatermark".equalsIgnoreCase(action)) {
				JSONObject json = JsonHelper.parser(param);
				// getJSONArray throws when watermarks is missing, so such a request ends in the
				// catch below with an ERROR.
				JSONArray jsonArray = json.getJSONArray("watermarks");
				int len = jsonArray.length();
				String[] watermarks = new String[len];
				for (int i = 0; i < len; i++) {
					watermarks[i] = jsonArray.getString(i);
				}

				float x = JsonHelper.getValueAsFloat(json, "x", 10.0F);
				float y = JsonHelper.getValueAsFloat(json, "y", 10.0F);
				// Position defaults to 10,10 and font size to -1 when the keys are absent; the -1
				// is passed to BitmapUtil unchanged.
				float fontSize = JsonHelper.getValueAsFloat(json, "fontSize", -1.0F);
				String path = JsonHelper.getValue(json, "path", "");
				if(path.length() == 0) {
					callback.run(ICallback.ERROR, "file not exist", "");
				} else {
					BitmapUtil.addWatermark(path, watermarks, x, y, fontSize);
					callback.run(ICallback.SUCCESS, "", path);
				}
			} else {
				callback.run(ICallback.ERROR, "unknown action", "");
			}
		} catch (Exception e) {
			String msg = e.getMessage();
			callback.run(ICallback.ERROR, msg, "");
		}
	}

}
