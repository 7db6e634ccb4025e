/*
 * Lays a full-screen image over the activity's content and removes it again. hasAdvert checks that
 * the configured file exists. show decodes the file into a centre-cropped ImageView added on top
 * of the content, and dismiss later removes that same view.
 */
package fox.app.view;

import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import fox.app.MainActivity;
import fox.app.R;
import fox.core.resource.FileAccessor;

import java.io.File;

/**
 * The app's advert image over the start screen, when the file named by app_advert_file exists.
 */
public class Advert {
	private MainActivity activity;
	private ImageView view;

	public Advert(MainActivity activity) {
		this.activity = activity;
	}

	private File getFile() {
		String name = activity.getResources().getString(R.string.app_advert_file);
		return FileAccessor.getInstance().getFile(name);
	}

	public boolean hasAdvert() {
		// isFile is false both when nothing is there and when the path is a directory.
		return getFile().isFile();
	}

	public void show() {
		view = new ImageView(activity);
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// decodeFile returns null for a file it cannot decode, which leaves the view empty.
		view.setImageBitmap(BitmapFactory.decodeFile(getFile().getAbsolutePath()));
		activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * May be called from any thread.
	 */
	public void dismiss() {
		// Needs show to have run first, because view is only set there.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				((ViewGroup) view.getParent()).removeView(view);
			}
		});
	}
}
