/*
 * Stand-in for the speech SDK's recogniser dialog (not served by any registry here). Shown, it
 * hands on to the platform's SpeechRecognizer; the best result reaches the listener as
 * {"ws":[{"cw":[{"w":text}]}]}, an error as a SpeechError, and either closes the dialog. Call it
 * on the UI thread.
 */
package com.iflytek.cloud.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.ProgressBar;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import java.util.ArrayList;

import org.json.JSONObject;

public class RecognizerDialog extends Dialog implements RecognitionListener {
	private final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	private RecognizerDialogListener listener;
	private SpeechRecognizer recognizer;

	public RecognizerDialog(Context context, InitListener initListener) {
		super(context);
		// A bare spinner stands in for the SDK's listening screen.
		setContentView(new ProgressBar(context));
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		initListener.onInit(SpeechRecognizer.isRecognitionAvailable(context) ? 0 : SpeechRecognizer.ERROR_CLIENT);
	}

	/**
	 * "language" (zh_cn, en_us, ...) becomes the recognizer's language; the others stay unused.
	 */
	public void setParameter(String key, String value) {
		if ("language".equals(key)) {
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, value.replace('_', '-'));
		}
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void show() {
		super.show();
		recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
		recognizer.setRecognitionListener(this);
		recognizer.startListening(intent);
	}

	@Override
	public void dismiss() {
		if (recognizer != null) {
			recognizer.destroy();
			recognizer = null;
		}
		super.dismiss();
	}

	@Override
	public void onResults(Bundle results) {
		ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		String text = texts == null || texts.isEmpty() ? "" : texts.get(0);
		dismiss();
		// There is always one result with isLast true, whereas the SDK may send earlier results
		// with isLast false first.
		listener.onResult(new RecognizerResult("{\"ws\":[{\"cw\":[{\"w\":" + JSONObject.quote(text) + "}]}]}"), true);
	}

	@Override
	public void onError(int error) {
		dismiss();
		listener.onError(new SpeechError(error));
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}
}
