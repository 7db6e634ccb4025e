/*
 * Tests the writepad sign action. Ok saves the drawing as a PNG, cancel answers code 1, and a path
 * climbing to a parent folder answers code 2. An error result from the activity answers code 2
 * with its message.
 */
package fox.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import fox.core.resource.FileAccessor;
import fox.device.system.R;
import fox.device.system.view.writepad.WritePadActivity;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WritePadDeviceTest {
	@Test
	public void okSavesTheDrawingAsPngAndAnswersItsPath() throws Exception {
		Devices.start(null);
		String cb = Devices.call("writepad", "sign", "{}");
		WritePadActivity pad = Devices.launched(WritePadActivity.class);
		// The drawing view is the first child of the tablet_view frame.
		View writePad = ((FrameLayout) pad.findViewById(R.id.tablet_view)).getChildAt(0);
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// Down, move and up at (10,10), (30,20) and (50,30), one ms apart, make a single
			// stroke.
			writePad.dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], 10 + 20 * i, 10 + 10 * i, 0));
		}
		// Clear comes before ok, so a PNG must still be saved after the stroke is erased.
		pad.findViewById(R.id.tablet_clear).performClick();
		pad.findViewById(R.id.tablet_ok).performClick();
		Devices.back(pad);

		JSONArray answer = Devices.answer(cb);
		assertEquals(0, answer.getInt(0));
		File file = new File(answer.getString(2));
		assertTrue(file.getName().endsWith(".png"));
		byte[] bytes = FileAccessor.getInstance().getRawContentAsBytes(file);
		// A PNG starts with byte 0x89 and then the letters PNG. ISO-8859-1 maps each byte to one
		// char.
		assertEquals("PNG", new String(bytes, 1, 3, "ISO-8859-1"));
	}

	@Test
	public void cancelAnswersCode1AndAParentPathCode2() throws Exception {
		Devices.start(null);
		String cb = Devices.call("writepad", "sign", "{\"path\":\"sign/a.png\"}");
		WritePadActivity pad = Devices.launched(WritePadActivity.class);
		pad.findViewById(R.id.tablet_cancel).performClick();
		Devices.back(pad);
		assertEquals(1, Devices.answer(cb).getInt(0));

		// The answer is there at once, without the pad being built, so a path with .. is refused
		// before any drawing.
		assertEquals(2, Devices.answer(Devices.call("writepad", "sign", "{\"path\":\"sign/../a.png\"}")).getInt(0));
	}

	@Test
	public void anErrorResultAnswersCode2() throws Exception {
		Devices.start(null);
		String cb = Devices.call("writepad", "sign", "{}");
		Devices.launched(WritePadActivity.class);
		// A RESULT_FIRST_USER result answers code 2, with its result extra as the message.
		shadowOf(Devices.main).receiveResult(Devices.started.intent, Activity.RESULT_FIRST_USER,
				new Intent().putExtra("result", "保存失败"));
		assertEquals("[2,\"保存失败\",\"\"]", Devices.answer(cb).toString());
	}
}
