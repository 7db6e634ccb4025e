/*
 * Tests the audio and video devices through the page's call path. Three MediaRecorder shadows,
 * picked per test with @Config, make prepare, start or stop throw. Each failure must answer code 2
 * with the exception's message and leave the audio device free for the next call. Video tests
 * drive RecordActivity as the user would and read the answer after Devices.back.
 */
package fox.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Looper;

import fox.core.resource.FileAccessor;
import fox.device.system.R;
import fox.device.system.view.camera.RecordActivity;

import java.io.IOException;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaDeviceTest {
	/**
	 * The saved path is read from the JSON in the answer's data slot.
	 */
	private static String path(JSONArray answer) throws Exception {
		return new JSONObject(answer.getString(2)).getString("path");
	}

	@Test
	public void audioRecordsAndPlaysOneThingAtATime() throws Exception {
		Devices.start(null, Manifest.permission.RECORD_AUDIO);
		String voice = FileAccessor.getInstance().getFile("voice.3gp").getAbsolutePath();

		String recording = Devices.call("audio", "startRecorder", "{\"path\":\"voice.3gp\",\"maxDuration\":5000}");
		// Playing while recording answers code 1 at once, because the audio device does one thing
		// at a time.
		JSONArray busy = Devices.answer(Devices.call("audio", "startPlay", "{\"path\":\"voice.3gp\"}"));
		assertEquals(1, busy.getInt(0));
		Devices.call("audio", "stopRecorder", "{}");
		// The recording call answers only once it is stopped.
		JSONArray recorded = Devices.answer(recording);
		assertEquals(0, recorded.getInt(0));
		assertEquals(voice, path(recorded));

		// ShadowMediaPlayer plays a source only with media info, here 100 ms long with no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(100, 0));
		String playing = Devices.call("audio", "startPlay", "{\"path\":\"voice.3gp\"}");
		// Idling the main looper for 200 ms, past the 100 ms length, lets playback complete and
		// the answer arrive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		JSONArray played = Devices.answer(playing);
		assertEquals(0, played.getInt(0));
		assertEquals(voice, path(played));
	}

	@Test
	@Config(shadows = FailingRecorder.class)
	public void aRecorderThatFailsToPrepareAnswersCode2Once() throws Exception {
		Devices.start(null, Manifest.permission.RECORD_AUDIO);
		String voice = FileAccessor.getInstance().getFile("broken.3gp").getAbsolutePath();

		JSONArray answer = Devices.answer(Devices.call("audio", "startRecorder", "{\"path\":\"broken.3gp\"}"));
		assertEquals(2, answer.getInt(0));
		assertEquals("no microphone", answer.getString(1));
		// Even on failure, the data carries the path the recording was meant for.
		assertEquals(voice, path(answer));
	}

	@Test
	@Config(shadows = EmptyRecorder.class)
	public void stoppingBeforeAnyDataAnswersCode2AndFreesTheDevice() throws Exception {
		Devices.start(null, Manifest.permission.RECORD_AUDIO);
		String recording = Devices.call("audio", "startRecorder", "{\"path\":\"empty.3gp\"}");
		Devices.call("audio", "stopRecorder", "{}");
		JSONArray answer = Devices.answer(recording);
		assertEquals(2, answer.getInt(0));
		assertEquals("stop failed.", answer.getString(1));

		// The device is free again: a missing file answers 2 rather than the busy 1, and a new
		// recording can start.
		assertEquals(2, Devices.answer(Devices.call("audio", "startPlay", "{\"path\":\"missing.3gp\"}")).getInt(0));
		recording = Devices.call("audio", "startRecorder", "{\"path\":\"empty.3gp\"}");
		Devices.call("audio", "stopRecorder", "{}");
		assertEquals(2, Devices.answer(recording).getInt(0));
	}

	@Test
	@Config(shadows = BusyRecorder.class)
	public void aMicrophoneInUseAnswersCode2AndFreesTheDevice() throws Exception {
		Devices.start(null, Manifest.permission.RECORD_AUDIO);
		// Run twice, so the second start must meet the same error and not a device still held by
		// the first.
		for (int i = 0; i < 2; i++) {
			JSONArray answer = Devices.answer(Devices.call("audio", "startRecorder", "{\"path\":\"busy.3gp\"}"));
			assertEquals(2, answer.getInt(0));
			assertEquals("microphone in use", answer.getString(1));
		}
	}

	@Test
	public void videoRecordsIntoThePathUntilStoppedAndBackCancels() throws Exception {
		Devices.start(null, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		// Registers a profile for camera 0 at quality 1, the quality the call asks for.
		ShadowCamcorderProfile.addProfile(0, 1, ShadowCamcorderProfile.createProfile(0, 1, 2, 2, 1000, 30, 64, 48, 3, 1000, 8000, 1));

		String cb = Devices.call("video", "startRecorder", "{\"path\":\"clip.mp4\",\"maxFileSize\":100000,\"quality\":1}");
		RecordActivity record = Devices.launched(RecordActivity.class);
		assertEquals(100000L, Devices.started.intent.getLongExtra("maxFileSize", 0));
		record.findViewById(R.id.start).performClick();
		// The first click starts recording and the second stops it, which must finish the
		// activity.
		record.findViewById(R.id.start).performClick();
		Devices.back(record);
		JSONArray answer = Devices.answer(cb);
		assertEquals(0, answer.getInt(0));
		assertEquals(FileAccessor.getInstance().getFile("clip.mp4").getAbsolutePath(), path(answer));

		cb = Devices.call("video", "startRecorder", "{}");
		record = Devices.launched(RecordActivity.class);
		// Going back before recording cancels with code 1.
		record.onBackPressed();
		Devices.back(record);
		assertEquals(1, Devices.answer(cb).getInt(0));
	}

	/** As on a device, stop throws when nothing was recorded, and so when the recorder never started. */
	@Implements(MediaRecorder.class)
	public static class EmptyRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			throw new RuntimeException("stop failed.");
		}
	}

	@Implements(MediaRecorder.class)
	public static class BusyRecorder extends EmptyRecorder {
		@Implementation
		protected void start() {
			throw new IllegalStateException("microphone in use");
		}
	}

	@Implements(MediaRecorder.class)
	public static class FailingRecorder extends EmptyRecorder {
		@Implementation
		protected void prepare() {
			FailingRecorder.<RuntimeException>raise(new IOException("no microphone"));
		}

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> void raise(Throwable e) throws T {
			throw (T) e;
		}
	}
}
