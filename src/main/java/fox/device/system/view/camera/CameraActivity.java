/*
 * Shows a camera preview on a SurfaceView and saves each shot as a JPEG scaled according to the
 * intent extras, either finishing after one shot or collecting a burst. The camera is opened in
 * onResume and released in onPause, while the surface callbacks record whether the preview surface
 * exists. The preview starts only when both a camera and a ready surface are present, whichever
 * arrives second. take sets taking until onPictureTaken runs. onPictureTaken writes to the file
 * chosen by target, adds the path to shots, and then either calls done or restarts the preview.
 */
package fox.device.system.view.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fox.core.resource.FileAccessor;
import fox.device.system.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes a photo into the file "path", or in burst mode up to "maxNum" photos into the folder
 * "path" (named from "pathList" when given). The result "deviceResult" lists the absolute paths.
 */
public class CameraActivity extends Activity implements Camera.PictureCallback, SurfaceHolder.Callback {

	private static Logger logger = LoggerFactory.getLogger(CameraActivity.class);

	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * True between surfaceCreated and surfaceDestroyed; openCamera and restartPreview start the
	 * preview only while it holds.
	 */
	private boolean surfaceReady;
	/**
	 * Stops a second tap from calling takePicture again before onPictureTaken has run.
	 */
	private boolean taking;
	private boolean front;
	private boolean burst;
	private int maxNum;
	private String[] pathList;
	/**
	 * Holds the absolute paths of saved shots in order. Its size is also the index into pathList
	 * for the next burst file.
	 */
	private ArrayList<String> shots = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		Intent intent = getIntent();
		front = intent.getBooleanExtra("front", false);
		burst = "burstShot".equalsIgnoreCase(intent.getStringExtra("mode"));
		// Defaults to 500. It is read only in burst mode, because a single shot calls done at
		// once.
		maxNum = intent.getIntExtra("maxNum", 500);
		pathList = intent.getStringArrayExtra("pathList");

		holder = ((SurfaceView) findViewById(R.id.capture_surface_view)).getHolder();
		holder.addCallback(this);
		findViewById(R.id.take).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				take();
			}
		});
		findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The current camera is closed first, because openCamera returns early while a
				// camera is open.
				front = !front;
				closeCamera();
				openCamera();
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// In a burst, the last shot ends the burst with the shots taken so far.
		findViewById(R.id.display).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (shots.size() > 0) {
					done();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void openCamera() {
		// Repeat calls do nothing, so a camera that is already open is never opened twice.
		if (camera != null) {
			return;
		}
		try {
			int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
			camera = Camera.open(findCamera(facing));
			if (surfaceReady) {
				startPreview();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// RESULT_FIRST_USER tells the caller that the camera could not be opened, which is
			// different from RESULT_CANCELED for the back button.
			setResult(RESULT_FIRST_USER);
			finish();
		}
	}

	static int findCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		// Falls back to camera 0 when no camera has the requested facing, for example a front
		// camera requested on a device that only has a back camera.
		return 0;
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The camera is set to null after release, so openCamera and take can see that it is
			// closed.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void take() {
		if (camera == null || taking) {
			return;
		}
		taking = true;
		// Only the JPEG callback is passed, so the picture arrives in onPictureTaken.
		camera.takePicture(null, null, this);
	}

	/**
	 * Writes the shot as a JPEG in the requested quality, scale and size bounds.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera cam) {
		taking = false;
		// decodeByteArray returns null for data it cannot decode, and that case is handled the
		// same way as missing data.
		Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			logger.error("the camera gave no picture");
			restartPreview();
			return;
		}
		try {
			File file = target();
			Bitmap scaled = resize(bitmap);
			FileOutputStream out = new FileOutputStream(file);
			try {
				// Quality defaults to 100. The stream is closed in finally even when compress
				// throws.
				scaled.compress(Bitmap.CompressFormat.JPEG, getIntent().getIntExtra("quality", 100), out);
			} finally {
				out.close();
			}
			shots.add(file.getAbsolutePath());
			// A single shot ends at once. A burst ends when it reaches maxNum; for example, with
			// maxNum 3, done runs after the third save.
			if (!burst || shots.size() >= maxNum) {
				done();
				return;
			}
			((ImageView) findViewById(R.id.display)).setImageBitmap(scaled);
			((TextView) findViewById(R.id.count)).setText(String.valueOf(shots.size()));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		// Android stops the preview after takePicture, so it is restarted here so that another
		// shot can be taken.
		restartPreview();
	}

	private void restartPreview() {
		if (camera != null && surfaceReady) {
			camera.startPreview();
		}
	}

	private File target() throws Exception {
		String path = getIntent().getStringExtra("path");
		FileAccessor fileAccessor = FileAccessor.getInstance();
		if (!burst) {
			File file = fileAccessor.getFile(path);
			// In single mode path names the file, so only its parent folders are created; in burst
			// mode path is the folder itself.
			file.getParentFile().mkdirs();
			return file;
		}
		File dir = fileAccessor.getFile(path);
		dir.mkdirs();
		int index = shots.size();
		// pathList names the burst shots in order; once it runs out, names come from the current
		// time.
		if (pathList != null && index < pathList.length) {
			return new File(dir, pathList[index]);
		}
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		while (file.exists()) {
			// On a name clash, a suffix is added and the index is raised until the name is free,
			// for example "<millis>_2.jpg".
			file = new File(dir, System.currentTimeMillis() + "_" + index++ + ".jpg");
		}
		return file;
	}

	private Bitmap resize(Bitmap bitmap) {
		Intent intent = getIntent();
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		double factor = intent.getDoubleExtra("scale", 1.0d);
		int maxWidth = intent.getIntExtra("maxWidth", -1);
		int maxHeight = intent.getIntExtra("maxHeight", -1);
		int minWidth = intent.getIntExtra("minWidth", -1);
		int minHeight = intent.getIntExtra("minHeight", -1);
		// The max bounds are applied before the min bounds, so a min bound wins when the two
		// conflict. Example: 4000x3000 with scale 1.0 and maxWidth 1000 gives factor 0.25 and
		// 1000x750; adding minHeight 900 then raises factor to 0.3 and gives 1200x900.
		if (maxWidth > 0 && w * factor > maxWidth) {
			factor = (double) maxWidth / w;
		}
		if (maxHeight > 0 && h * factor > maxHeight) {
			factor = (double) maxHeight / h;
		}
		if (minWidth > 0 && w * factor < minWidth) {
			factor = (double) minWidth / w;
		}
		if (minHeight > 0 && h * factor < minHeight) {
			factor = (double) minHeight / h;
		}
		// Sizes are rounded and kept at 1 or more, because createScaledBitmap rejects sizes that
		// are not positive.
		int scaledWidth = Math.max(1, (int) Math.round(w * factor));
		int scaledHeight = Math.max(1, (int) Math.round(h * factor));
		// When the size is unchanged, the original bitmap is returned without scaling.
		if (scaledWidth == w && scaledHeight == h) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
	}

	private void done() {
		Intent data = new Intent();
		// deviceResult carries every saved path; after a single shot it holds one entry.
		data.putStringArrayListExtra("deviceResult", shots);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		surfaceReady = true;
		// This covers the case where the camera opened before the surface existed.
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		surfaceReady = false;
		if (camera != null) {
			// Only the preview stops here; the camera stays open until onPause closes it.
			camera.stopPreview();
		}
	}
}
