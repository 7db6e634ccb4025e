/*
 * Lets page script show and hide the platform's loading dialog over the current context through
 * two bridge methods.
 */
package fox.core.proxy.cover;

import fox.core.Platform;
import fox.core.loading.LoadingDialog;

import org.xwalk.core.JavascriptInterface;

public class CoverProxy {

	@JavascriptInterface
	public void open() {
		LoadingDialog.open(Platform.getInstance().getContext(), -1);
	}

	@JavascriptInterface
	public void close() {
		LoadingDialog.close();
	}
}
