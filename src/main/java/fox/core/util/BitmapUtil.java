/*
 * Stamps text onto an image file and writes bitmaps to disk. addWatermark decodes the file that
 * FileAccessor resolves, draws on a mutable ARGB_8888 copy and hands it to saveBitmap. saveBitmap
 * picks the compression format from the file name and writes at quality 100.
 */
package fox.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import fox.core.resource.FileAccessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class BitmapUtil {
	private static final float DEFAULT_MARGIN = 10f;
	private static final float DEFAULT_FONT_SIZE = 24f;

	/**
	 * Draws each line onto the image file, the first at (x, y) and the others below it, and saves
	 * it in place. A negative x, y or fontSize takes its default.
	 */
	public static void addWatermark(String path, String[] lines, float x, float y, float fontSize) throws Exception {
		File file = FileAccessor.getInstance().getFile(path);
		Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (source == null) {
			throw new IllegalArgumentException("not an image: " + path);
		}
		// A decoded bitmap may be immutable, so drawing needs this mutable copy; the source is
		// recycled at once to free its pixels.
		Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
		source.recycle();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(fontSize < 0 ? DEFAULT_FONT_SIZE : fontSize);
		paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
		float left = x < 0 ? DEFAULT_MARGIN : x;
		// ascent() is negative, so subtracting it moves the baseline below the top edge; e.g. y =
		// -1 takes margin 10, and with an ascent of -22 the first baseline is at 32.
		float top = (y < 0 ? DEFAULT_MARGIN : y) - paint.ascent();
		Canvas canvas = new Canvas(bitmap);
		for (int i = 0; i < lines.length; i++) {
			// Each later line moves down by one font spacing, the font's line height.
			canvas.drawText(lines[i], left, top + i * paint.getFontSpacing(), paint);
		}
		saveBitmap(bitmap, file.getAbsolutePath());
		bitmap.recycle();
	}

	/**
	 * Saves the bitmap in the format its extension names (jpg/jpeg, webp), png otherwise.
	 */
	public static void saveBitmap(Bitmap bitmap, String path) throws Exception {
		File file = FileAccessor.getInstance().getFile(path);
		File parent = file.getParentFile();
		// Missing parent folders are created before the file is opened.
		if (parent != null && !parent.isDirectory()) {
			parent.mkdirs();
		}
		String name = file.getName().toLowerCase();
		Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			format = Bitmap.CompressFormat.JPEG;
		} else if (name.endsWith(".webp")) {
			format = Bitmap.CompressFormat.WEBP;
		}
		OutputStream out = new FileOutputStream(file);
		try {
			// Quality 100 applies to JPEG and WEBP; PNG is lossless and ignores it.
			bitmap.compress(format, 100, out);
		} finally {
			out.close();
		}
	}
}
