/*
 * Records video from the chosen camera with MediaRecorder, shows the preview on the SurfaceView,
 * and returns only a result code, while the file goes where the "path" extra says. The first press
 * of the start button calls start, which opens and unlocks the camera, configures and starts the
 * recorder, and begins the clock tick; a second press finishes with RESULT_OK. Every exit goes
 * through finish(int), which calls release before setting the result, so the recorder and camera
 * are freed on every path.
 */
package fox.device.system.view.camera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import fox.device.system.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records a video into "path" with the CamcorderProfile of "quality": "start" starts and stops,
 * "pause" pauses and resumes, "clock" shows the time recorded.
 */
public class RecordActivity extends Activity {

	private static Logger logger = LoggerFactory.getLogger(RecordActivity.class);

	private Camera camera;
	private MediaRecorder recorder;
	private boolean paused;
	/**
	 * Milliseconds recorded before the latest pause; since holds the elapsedRealtime at which the
	 * current running stretch began.
	 */
	private long elapsed;
	private long since;
	private CircleButton startButton;
	private CircleButton pauseButton;
	private TextView clock;
	private Handler handler = new Handler();

	private Runnable tick = new Runnable() {
		public void run() {
			// The running stretch is added only while not paused. For example, elapsed 60000 with
			// since 5000 ms ago gives 65 seconds, shown as "01:05".
			long seconds = (elapsed + (paused ? 0 : SystemClock.elapsedRealtime() - since)) / 1000;
			clock.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
			// The tick reposts itself every second until release removes it.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		clock = findViewById(R.id.clock);
		startButton = findViewById(R.id.start);
		pauseButton = findViewById(R.id.pause);
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (recorder == null) {
					start();
				} else {
					finish(RESULT_OK);
				}
			}
		});
		pauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pause();
			}
		});
	}

	private void start() {
		Intent intent = getIntent();
		try {
			int facing = intent.getBooleanExtra("front", false) ? Camera.CameraInfo.CAMERA_FACING_FRONT
					: Camera.CameraInfo.CAMERA_FACING_BACK;
			int cameraId = CameraActivity.findCamera(facing);
			camera = Camera.open(cameraId);
			// The camera is unlocked so that MediaRecorder can use it; release locks it again
			// before releasing it.
			camera.unlock();
			recorder = new MediaRecorder();
			recorder.setCamera(camera);
			// The sources are set before setProfile, as MediaRecorder requires, and setOutputFile
			// comes after the profile has set the output format.
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			// quality is a CamcorderProfile quality value for this camera and defaults to 0.
			recorder.setProfile(CamcorderProfile.get(cameraId, intent.getIntExtra("quality", 0)));
			recorder.setOutputFile(intent.getStringExtra("path"));
			int maxDuration = intent.getIntExtra("maxDuration", -1);
			long maxFileSize = intent.getLongExtra("maxFileSize", -1);
			// -1 means no limit. When a limit is set, the info listener below ends the activity
			// once it is reached.
			if (maxDuration != -1) {
				recorder.setMaxDuration(maxDuration);
			}
			if (maxFileSize != -1) {
				recorder.setMaxFileSize(maxFileSize);
			}
			SurfaceHolder holder = ((SurfaceView) findViewById(R.id.capture_surface_view)).getHolder();
			recorder.setPreviewDisplay(holder.getSurface());
			recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
							|| what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
						finish(RESULT_OK);
					}
				}
			});
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Any failure while opening or configuring finishes with RESULT_FIRST_USER, and
			// release frees whatever was already created.
			finish(RESULT_FIRST_USER);
			return;
		}
		// The clock counts from here, once the recorder has started.
		since = SystemClock.elapsedRealtime();
		startButton.setImageResource(R.drawable.stop);
		startButton.invalidate();
		// MediaRecorder pauses from API 24 on
		pauseButton.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? View.VISIBLE : View.INVISIBLE);
		handler.post(tick);
	}

	private void pause() {
		if (recorder == null) {
			return;
		}
		// The first call pauses and adds the stretch so far to elapsed; the next call resumes and
		// resets since.
		if (paused) {
			recorder.resume();
			since = SystemClock.elapsedRealtime();
			pauseButton.setImageResource(R.drawable.pause);
		} else {
			recorder.pause();
			elapsed += SystemClock.elapsedRealtime() - since;
			pauseButton.setImageResource(R.drawable.start);
		}
		paused = !paused;
		pauseButton.invalidate();
	}

	private void release() {
		handler.removeCallbacks(tick);
		if (recorder != null) {
			try {
				// stop can throw, for example when too little was recorded. The error is logged
				// and the recorder is still released.
				recorder.stop();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			recorder.release();
			recorder = null;
		}
		if (camera != null) {
			camera.lock();
			camera.release();
			camera = null;
		}
	}

	private void finish(int resultCode) {
		release();
		setResult(resultCode);
		finish();
	}

	@Override
	public void onBackPressed() {
		finish(RESULT_CANCELED);
	}

	@Override
	protected void onPause() {
		// Leaving the screen while recording ends the recording as a success. The isFinishing
		// check skips this when finish has already run.
		if (recorder != null && !isFinishing()) {
			finish(RESULT_OK);
		}
		super.onPause();
	}
}
