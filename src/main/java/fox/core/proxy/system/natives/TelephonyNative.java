/*
 * Exposes phone actions to scripts, each gated by a runtime permission request: callPhone needs
 * CALL_PHONE, and every other action needs READ_PHONE_STATE before invoke reads the IMEI, IMSI or
 * number through TelephonyUtil. callPhone starts a dial or call intent and keeps the callback and
 * number in static fields. A single static PhoneListener, registered on first use, watches call
 * state and answers that callback once the call it saw go off-hook returns to idle. Because this
 * state is static, a newer callPhone replaces the pending callback of an earlier one.
 */
package fox.core.proxy.system.natives;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import fox.core.ICallback;
import fox.core.IntentInvoker;
import fox.core.Platform;
import fox.core.proxy.system.INative;
import fox.core.util.JsonHelper;
import fox.core.util.TelephonyUtil;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 电话系统模块
 * 
 */
public class TelephonyNative implements INative {
	private Logger logger = LoggerFactory.getLogger(TelephonyNative.class);

	/**
	 * Shared with PhoneListener: the callback awaiting the end of the call, and the number last
	 * passed to callPhone, which stays set after the call.
	 */
	private static ICallback callback;
	private static String phoneNumber;

	/**
	 * Created and registered with TelephonyManager at most once while the class is loaded, since
	 * the field is static and only assigned when null.
	 */
	private static PhoneListener phoneListener;

	private class PhoneListener extends PhoneStateListener {
		/**
		 * Number recorded when the state went off-hook; its presence at idle distinguishes the end
		 * of a call from an idle state reported with no call seen.
		 */
		private String activeCallNumber;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Before callPhone has stored a number, state changes are ignored.
			if (phoneNumber == null) {
				return;
			}

			switch (state) {
			// 无任何状态：此时可能是通话完毕（打电话、挂电话）/无来电
			case TelephonyManager.CALL_STATE_IDLE:
				try {
					if (TelephonyNative.callback != null && activeCallNumber != null) {
						// The callback is cleared before it runs, so one call end answers the
						// script exactly once.
						ICallback pendingCallback = TelephonyNative.callback;
						TelephonyNative.callback = null;
						pendingCallback.run(ICallback.SUCCESS, "", "{}");
					}
					activeCallNumber = null;
				} catch (IllegalStateException e) {
					String errorMsg = e.getMessage();
					logger.error(errorMsg, e);
					TelephonyNative.callback.run(ICallback.ERROR, errorMsg, "{}");
				}
				break;
			// 接通状态：此时是已挂断/已接电话的状态
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// Off-hook marks the dialled call as active by copying the stored number, which
				// the idle branch then requires.
				activeCallNumber = phoneNumber;
				try {
					System.out.println("incomingNumber:" + incomingNumber);
				} catch (IllegalStateException e) {
					String errorMsg = e.getMessage();
					logger.error(errorMsg, e);
					TelephonyNative.callback.run(ICallback.ERROR, errorMsg, "{}");
				}
				break;
			// 响铃状态：此时不管是否接电话，只要有电话来，就是该状态，直至通话结束
			case TelephonyManager.CALL_STATE_RINGING:
				try {
					System.out.println("incomingNumber:" + incomingNumber);
				} catch (IllegalStateException e) {
					String errorMsg = e.getMessage();
					logger.error(errorMsg, e);
					TelephonyNative.callback.run(ICallback.ERROR, errorMsg, "{}");
				}
				break;
			}
		}
	}

	@Override
	public void call(final String action, final String param, final ICallback callback) {
		if ("callPhone".equalsIgnoreCase(action)) {
			PermissionCallback permissionCallback = new PermissionCallback() {

				@Override
				public void onPermissionGranted(String[] permissions) {
					callPhone(action, param, callback);
				}

				@Override
				public void onPermissionDeclined(String[] permissions) {
					callback.run(ICallback.ERROR, "无权限打电话", "");
				}
			};
			PermissionHelper.requestPermissions(new String[] { Manifest.permission.CALL_PHONE },
					"APP需要赋予打电话的权限，不开启将无法正常工作！", permissionCallback);
		} else {
			PermissionCallback permissionCallback = new PermissionCallback() {

				@Override
				public void onPermissionGranted(String[] permissions) {
					invoke(action, param, callback);
				}

				@Override
				public void onPermissionDeclined(String[] permissions) {
					callback.run(ICallback.ERROR, "无权限访问电话模块", "");
				}
			};
			PermissionHelper
					.requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE },
							"APP需要赋予访问电话模块的权限，不开启将无法正常工作！", permissionCallback);
		}
	}
	
	private void callPhone(final String action, String param, final ICallback callback) {
		if (phoneListener == null) {
			phoneListener = new PhoneListener();
			Platform platform = Platform.getInstance();
			TelephonyManager telephonyManager = (TelephonyManager) platform.getContext().getSystemService(
					Service.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		Intent intent = null;
		// An empty parameter becomes an empty JSON object, so parsing succeeds and the number
		// defaults to empty.
		if (param == null || param.length() == 0) {
			param = "{}";
		}

		try {
			phoneNumber = JsonHelper.getValue(JsonHelper.parser(param), "number", "");
			// Without a number the dial screen opens via ACTION_DIAL; with one, ACTION_CALL places
			// the call to tel:number directly.
			if (phoneNumber == null || phoneNumber.length() == 0) {
				intent = new Intent(Intent.ACTION_DIAL);
			} else {
				intent = new Intent(Intent.ACTION_CALL);
				Uri data = Uri.parse("tel:" + phoneNumber);
				intent.setData(data);
			}
			// The callback is stored before the intent is fired so that the listener can reply
			// when the call ends.
			TelephonyNative.callback = callback;
			IntentInvoker intentInvoker = Platform.getInstance().getIntentInvoker();
			intentInvoker.invoke(intent);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			callback.run(ICallback.ERROR, e.getMessage(), "");
		}
	}

	public void invoke(final String action, final String param, final ICallback callback) {
		try {
			if ("getIMEI".equalsIgnoreCase(action)) {
				String imei = TelephonyUtil.getIMEI();
				callback.run(ICallback.SUCCESS, "", imei);
			} else if ("getIMSI".equalsIgnoreCase(action)) {
				String imsi = TelephonyUtil.getIMSI();
				callback.run(ICallback.SUCCESS, "", imsi);
			} else if ("getNumber".equalsIgnoreCase(action)) {
				String number = TelephonyUtil.getNumber();
				callback.run(ICallback.SUCCESS, "", number);
			} else {
				callback.run(ICallback.ERROR, "unknown action", "");
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			callback.run(ICallback.ERROR, e.getMessage(), "");
		}
	}

}
