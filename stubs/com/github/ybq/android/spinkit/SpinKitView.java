/*
 * Stand-in for the spinner library (not served by any registry here): an indeterminate progress
 * bar that shows a Sprite.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {
	/**
	 * The spinner style and color attributes are not read here, unlike the library's view.
	 */
	public SpinKitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIndeterminate(true);
	}
}
