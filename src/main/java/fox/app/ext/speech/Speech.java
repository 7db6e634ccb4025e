/*
 * Runs speech-to-text through a recognizer dialog and hands the recognized text to a callback.
 * Construction reads the app id from resources and sets up the speech SDK against the main
 * activity, so that activity must exist when getInstance is first called. Each startRecognize
 * builds a new dialog with Mandarin Chinese defaults, then applies the caller's parameters over
 * them. It gathers text fragments through parseIatResult and delivers the joined text once, on the
 * last fragment. stopRecognize dismisses the current dialog if it is showing.
 */
package fox.app.ext.speech;

import android.app.Activity;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import fox.app.ext.R;
import fox.core.ICallback;
import fox.core.Platform;
import fox.core.util.JsonHelper;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Speech {
    private static Logger logger = LoggerFactory.getLogger(Speech.class);
    private static Speech instance = new Speech();

    /**
     * Replaced on each startRecognize and set to null after a final result, which makes
     * stopRecognize do nothing afterwards.
     */
    private RecognizerDialog recognizerDialog;
    private Activity activity;

    public static Speech getInstance() {
        return instance;
    }

    private Speech(){
        Platform platform = Platform.getInstance();
        this.activity = platform.getMainActivity();
        String appId = activity.getResources().getString(R.string.iflytek_app_id);
        SpeechUtility.createUtility(activity, "appid=" + appId);
    }

    /**
     * 解析语音识别结果
     */
    public static String parseIatResult(String json) {
        // Takes cw[0].w from each entry of ws, e.g. {"ws":[{"cw":[{"w":"a"}]},{"cw":[{"w":"b"}]}]}
        // gives "ab"; on a parse error the text gathered so far is returned, possibly empty.
        StringBuilder ret = new StringBuilder();
        try {
            JSONArray words = JsonHelper.parser(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 转写结果词，默认使用第一个结果
                ret.append(words.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret.toString();
    }

    /**
     * 开启语音识别
     */
    public void startRecognize(JSONObject params, ICallback callback) {
        InitListener initListener = new InitListener() {
            @Override
            public void onInit(int code) {
                logger.info("recognizerDialog init code:" + code);
            }
        };

        recognizerDialog = new RecognizerDialog(activity, initListener);
        // The defaults are set before the caller's keys, so a caller's "language" or "accent"
        // overrides them.
        recognizerDialog.setParameter("language", "zh_cn");
        recognizerDialog.setParameter("accent", "mandarin");
        try {
            Iterator<String> it = params.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Every value is passed as a string, with "" when it cannot be read.
                String value = JsonHelper.getValue(params, key, "");
                recognizerDialog.setParameter(key, value);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        // Local to this call, so text from earlier sessions is never mixed in.
        final StringBuilder said = new StringBuilder();
        recognizerDialog.setListener(new RecognizerDialogListener() {
            @Override
            public void onResult(RecognizerResult recognizerResult, boolean isLast) {
                // The text comes in fragments; the last one (isLast true) ends the session, and the
                // callback gets the whole text once.
                said.append(Speech.parseIatResult(recognizerResult.getResultString()));
                if (!isLast) {
                    return;
                }
                // Clearing the field marks the session finished for stopRecognize.
                recognizerDialog = null;
                callback.run(ICallback.SUCCESS, "", said.toString());
            }

            @Override
            public void onError(SpeechError speechError) {
                // On error the partial text in said is discarded and the field is not cleared.
                logger.error(speechError.getErrorDescription());
                callback.run(ICallback.ERROR, speechError.getErrorDescription(), "");
            }
        });

        recognizerDialog.show();
    }

    /**
     * 停止语音识别
     */
    public void stopRecognize() {
        try {
            // Skipped when no session is active or the dialog is already closed.
            if (recognizerDialog != null && recognizerDialog.isShowing()) {
                recognizerDialog.dismiss();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
