/*
 * Stand-in for the speech SDK (not served by any registry here): one recognition result as JSON
 * text, {"ws":[{"cw":[{"w":...}]}]}.
 */
package com.iflytek.cloud;

public class RecognizerResult {
	private final String resultString;

	public RecognizerResult(String resultString) {
		this.resultString = resultString;
	}

	public String getResultString() {
		return resultString;
	}
}
