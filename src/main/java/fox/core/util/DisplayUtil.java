/*
 * Reads the screen width and height in pixels from the platform's display metrics, and converts
 * scaled pixels to pixels.
 */
package fox.core.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import fox.core.Platform;

/**
 * Screen size (of the platform's display) and unit conversion.
 */
public class DisplayUtil {

	public static int getScreenWidth() {
		return Platform.getInstance().getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return Platform.getInstance().getResources().getDisplayMetrics().heightPixels;
	}

	public static int sp2px(Context context, float sp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Adding 0.5 before the int cast rounds positive sizes to nearest; e.g. 15sp at scale 1.5
		// is 22.5, which becomes 23.
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics) + 0.5f);
	}
}
