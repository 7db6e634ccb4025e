/*
 * Stand-in for the speech SDK (not served by any registry here): an error of the platform's
 * SpeechRecognizer with its description.
 */
package com.iflytek.cloud;

public class SpeechError {
	private static final String[] DESCRIPTIONS = { "", "network timeout", "network error", "audio recording error",
			"server error", "client error", "no speech input", "no match", "recognizer busy",
			"insufficient permissions" };

	private final int errorCode;

	/**
	 * Takes the platform recognizer's error numbers, not the SDK's own codes.
	 */
	public SpeechError(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorDescription() {
		if (errorCode > 0 && errorCode < DESCRIPTIONS.length) {
			return DESCRIPTIONS[errorCode];
		}
		return "recognition error " + errorCode;
	}
}
