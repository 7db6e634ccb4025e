/*
 * Checks speech recognition as the page asks for it through NativeProxy, with the test driving the
 * recogniser. Robolectric's ShadowSpeechRecognizer delivers results and errors, and reflection
 * reads the dialog's private listener field to hand in RecognizerResult fragments. Each case
 * starts the app first, then checks the page callback and whether the dialog still shows.
 */
package fox.app.ext.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import fox.app.Started;
import fox.core.proxy.system.NativeProxy;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * Speech recognition as the page asks for it: NativeProxy → SpeechNative → Speech → the
 * recogniser dialog on the platform's SpeechRecognizer.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
	@Test
	public void theDialogAnswersTheRecognisedTextOrTheErrorAndStopCloses() throws Exception {
		Started.start(null);
		NativeProxy natives = (NativeProxy) Started.page().getJavascriptInterface("NativeProxy");

		natives.call("startRecognize", "{\"language\":\"en_us\"}", "app.said");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// The en_us of the call reaches the recogniser intent as en-us.
		assertEquals("en-us", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("hello fox", "hello box")));
		// Of the two candidates only the first, hello fox, is answered, and the dialog then
		// closes.
		shadowOf(recognizer).triggerOnResults(results);
		assertEquals("app.said(0,\"\",\"hello fox\")", Started.js("app.said"));
		assertFalse(dialog.isShowing());

		natives.call("startRecognize", "", "app.err");
		// ERROR_NO_MATCH answers code 2 with the message no match.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertEquals("app.err(2,\"no match\",\"\")", Started.js("app.err"));

		// app.never is never answered; stopRecognize answers its own callback and closes the
		// dialog.
		natives.call("startRecognize", "", "app.never");
		dialog = ShadowDialog.getLatestDialog();
		natives.call("stopRecognize", "", "app.stop");
		assertEquals("app.stop(0,\"\",\"\")", Started.js("app.stop"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void fragmentsAnswerOnceAsOneTextAndStopClosesBetweenThem() throws Exception {
		Started.start(null);
		NativeProxy natives = (NativeProxy) Started.page().getJavascriptInterface("NativeProxy");
		// The dialog's listener is private, so reflection reads it to feed results as the
		// recogniser would.
		Field listener = RecognizerDialog.class.getDeclaredField("listener");
		listener.setAccessible(true);

		natives.call("startRecognize", "", "app.whole");
		RecognizerDialogListener said = (RecognizerDialogListener) listener.get(ShadowDialog.getLatestDialog());
		// A fragment marked false is held; the one marked true ends the text. So hello and fox
		// answer once, as hello fox.
		said.onResult(new RecognizerResult("{\"ws\":[{\"cw\":[{\"w\":\"hello \"}]}]}"), false);
		said.onResult(new RecognizerResult("{\"ws\":[{\"cw\":[{\"w\":\"fox\"}]}]}"), true);
		assertEquals("app.whole(0,\"\",\"hello fox\")", Started.js("app.whole"));

		natives.call("startRecognize", "", "app.part");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RecognizerDialogListener) listener.get(dialog)).onResult(new RecognizerResult("{\"ws\":[{\"cw\":[{\"w\":\"hel\"}]}]}"), false);
		// With a fragment still pending, stop answers code 0 and closes the dialog.
		natives.call("stopRecognize", "", "app.stopped");
		assertEquals("app.stopped(0,\"\",\"\")", Started.js("app.stopped"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void recognisedTextIsTheFirstCandidateOfEachWordAndAParseErrorKeepsWhatCameBefore() throws Exception {
		Started.start(null);
		// In the first case, the word with candidates ab and x gives ab and the next word gives c,
		// so the result is abc. In the second, the empty cw list causes a parse error and ab
		// stays. Text that is not JSON gives an empty string.
		assertEquals("abc", Speech.parseIatResult("{\"ws\":[{\"cw\":[{\"w\":\"ab\"},{\"w\":\"x\"}]},{\"cw\":[{\"w\":\"c\"}]}]}"));
		assertEquals("ab", Speech.parseIatResult("{\"ws\":[{\"cw\":[{\"w\":\"ab\"}]},{\"cw\":[]}]}"));
		assertEquals("", Speech.parseIatResult("not json"));
	}
}
