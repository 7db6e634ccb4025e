/*
 * Stand-in for the speech SDK (not served by any registry here): told once whether the platform
 * has a speech recognition service (0) or not (an error code).
 */
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
