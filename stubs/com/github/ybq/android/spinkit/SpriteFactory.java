/*
 * Stand-in for the spinner library (not served by any registry here): makes the drawable of a
 * style.
 */
package com.github.ybq.android.spinkit;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class SpriteFactory {
	/**
	 * The library returns a different Sprite subclass for each style.
	 */
	public static Sprite create(Style style) {
		return new Sprite(style);
	}
}
