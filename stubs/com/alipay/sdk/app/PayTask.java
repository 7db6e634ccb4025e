/*
 * Stand-in for the payment service's SDK (not served by any registry here). It reaches no
 * payment service: every order answers unpaid, unless a test's own call to setPaid(true) makes
 * it answer paid ("resultStatus" 9000, the status its caller checks).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
	private static volatile boolean paid = false;

	private final Activity activity;

	public PayTask(Activity activity) {
		this.activity = activity;
	}

	/** For tests only: whether the next orders answer paid. */
	public static void setPaid(boolean value) {
		paid = value;
	}

	/**
	 * Both arguments are ignored, unlike the real SDK, which pays orderInfo and may show loading.
	 */
	public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", paid ? "9000" : "unpaid");
		result.put("result", "");
		result.put("memo", activity.getPackageName() + ": no payment service");
		return result;
	}
}
