/*
 * Checks the answers the "alipay" pay action gives through the page's call path: failure while
 * PayTask answers unpaid, success after setPaid(true), and a no-permission message when the
 * runtime permission request is denied.
 */
package fox.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.alipay.sdk.app.PayTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AliPayTest {
	private static final String ORDER = "{\"orderInfo\":\"order=1\"}";

	@Test
	public void anOrderIsUnpaidUnlessTheServiceAnswersPaid() throws Exception {
		Devices.start(null, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		assertEquals("[2,\"支付失败\",\"\"]", Devices.answer(Devices.call("alipay", "pay", ORDER)).toString());

		// setPaid is static, so the finally puts unpaid back for later tests even when the
		// assertion fails.
		PayTask.setPaid(true);
		try {
			assertEquals("[0,\"支付成功\",\"\"]", Devices.answer(Devices.call("alipay", "pay", ORDER)).toString());
		} finally {
			PayTask.setPaid(false);
		}
	}

	@Test
	public void aDeclinedPermissionAnswersCode2() throws Exception {
		Devices.start(null);
		String cb = Devices.call("alipay", "pay", ORDER);
		ShadowActivity.PermissionsRequest request = shadowOf(Devices.main).getLastRequestedPermission();
		// Nothing was granted at start, so the call's answer waits until this result, denying each
		// entry, is delivered.
		Devices.main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });

		assertEquals("[2,\"无权限支付\",\"\"]", Devices.answer(cb).toString());
	}
}
