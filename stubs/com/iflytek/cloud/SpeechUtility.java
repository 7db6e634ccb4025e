/*
 * Stand-in for the speech SDK (not served by any registry here): keeps the parameters the app
 * registers (its app id). The platform's recognizer needs no app id.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
	private static SpeechUtility utility;
	private final String params;

	private SpeechUtility(String params) {
		this.params = params;
	}

	/**
	 * The context is ignored and the app id is never checked.
	 */
	public static synchronized SpeechUtility createUtility(Context context, String params) {
		utility = new SpeechUtility(params);
		return utility;
	}
}
