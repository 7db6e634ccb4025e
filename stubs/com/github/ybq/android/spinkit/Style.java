/*
 * Stand-in for the spinner library (not served by any registry here): the spinner styles that
 * LoadingDialog picks by index.
 */
package com.github.ybq.android.spinkit;

public enum Style {
	/**
	 * The library has more styles than these five.
	 */
	ROTATING_PLANE, DOUBLE_BOUNCE, WAVE, PULSE, CIRCLE
}
