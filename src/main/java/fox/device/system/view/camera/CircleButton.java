/*
 * A round button view that draws an outer disc, an inner disc of a smaller radius and an optional
 * icon, all rotated about the view's centre by a stored angle. Its colours, ring width and icon
 * come from XML attributes or setters. Touch events flip a pressed flag that swaps the inner
 * colour. Each draw rescales the icon to fit inside the ring, clips it to a circle and paints it
 * centred.
 */
package fox.device.system.view.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import fox.device.system.R;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CircleButton extends View {

	private Bitmap mBitmap;
	private int insideColor;
	/**
	 * Ring thickness in pixels, taken off the radius of the inner disc and the icon; 2 unless the
	 * XML sets it.
	 */
	private int outsideWidth = 2;
	private int pressInsideColor = Color.LTGRAY;
	private int outsideColor;
	/**
	 * Set on touch down and cleared on up or cancel; onDraw reads it to choose the inner colour.
	 */
	private boolean pressed = false;
	private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, 
			Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Paint paint;
	private static Logger logger = LoggerFactory.getLogger(CircleButton.class);
	/**
	 * Angle in degrees that every onDraw rotates the canvas by, about the centre.
	 */
	private float degree;

	/**
	 * Colours stay 0 here, so onDraw skips both discs and only an icon set later is painted.
	 */
	public CircleButton(Context context) {
		super(context);
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	public CircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only attributes actually present are visited, so any others keep their field defaults.
		TypedArray style = context.obtainStyledAttributes(attrs, R.styleable.MyStyleView);
		int N = style.getIndexCount();
		for (int i = 0; i < N; i++) {
			int attr = style.getIndex(i);
			if (attr == R.styleable.MyStyleView_icon) {
				int rid = style.getResourceId(attr, 0);
				setImageResource(rid);
			} else if (attr == R.styleable.MyStyleView_insideColor) {
				int rid = style.getResourceId(attr, R.color.white);
				this.insideColor = ContextCompat.getColor(context, rid);
			} else if (attr == R.styleable.MyStyleView_pressInsideColor) {
				int rid = style.getResourceId(attr, R.color.ltgray);
				this.pressInsideColor = ContextCompat.getColor(context, rid);
			} else if (attr == R.styleable.MyStyleView_outsideColor) {
				int rid = style.getResourceId(attr, R.color.white);
				this.outsideColor = ContextCompat.getColor(context, rid);
			} else if (attr == R.styleable.MyStyleView_outsideWidth) {
				this.outsideWidth = style.getInt(attr, 2);
			}
		}
		style.recycle();
		paint = new Paint();
		paint.setAntiAlias(true);

	}

	/**
	 * Stores the angle and requests a redraw.
	 */
	public void rotate(float degree) {
		this.degree = degree;
		invalidate();
	}

	/**
	 * A resource id of 0 means no icon and is ignored; if decoding fails, mBitmap is null and
	 * onDraw draws no icon.
	 */
	public void setImageResource(int rid) {
		if (rid != 0) {
			InputStream inputStream = null;

			try {
				inputStream = getResources().openRawResource(rid);
				mBitmap = BitmapFactory.decodeStream(inputStream);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * Takes effect on the next draw, where it is rescaled to the current size.
	 */
	public void setImageBitmap(Bitmap bitmap) {
		this.mBitmap = bitmap;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true also for ACTION_DOWN keeps the gesture's later up or cancel events
		// coming, so pressed is always cleared.
		super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pressed = false;
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * 圆形bitmap
	 */
	public static Bitmap createCircleImage(Bitmap bitmap, int len) {
		// 画笔抗锯齿并过滤位图
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		// 创建一个bitmap
		Bitmap output = Bitmap.createBitmap(len, len, bitmap.getConfig());
		// 产生一个同样大小的画布
		Canvas canvas = new Canvas(output);
		// 首先绘制圆形
		canvas.drawCircle(len / 2, len / 2, len / 2, paint);
		// 使用SRC_IN
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The disc drawn first is the destination, and SRC_IN keeps bitmap pixels only where it is
		// opaque. The bitmap is drawn unscaled at 0,0, so it must already be len by len.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG));
		// 绘制图片
		canvas.drawBitmap(bitmap, 0, 0, paint);

		return output;
	}

	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(drawFilter);

		int w = getWidth();
		int h = getHeight();
		int cx = w / 2;
		int cy = h / 2;

		canvas.rotate(degree, cx, cy);

		// The radius is the smaller half-side: a 120x80 view gives cx 60, cy 40, r 40.
		int r = cx > cy ? cy : cx;

		paint.setAntiAlias(true);
		// A colour of 0 is treated as unset and that disc is skipped.
		if (this.outsideColor != 0) {
			paint.setColor(this.outsideColor);
			canvas.drawCircle(cx, cy, r, paint);
		}
		int inside = this.insideColor;
		if (pressed) {
			inside = this.pressInsideColor;
		}
		if (inside != 0) {
			paint.setColor(inside);
			// Shrinking the radius by outsideWidth leaves a ring of the outer colour that width
			// wide.
			canvas.drawCircle(cx, cy, r - this.outsideWidth, paint);
		}

		if (mBitmap != null) {
			// The inner disc's diameter: r 40 and outsideWidth 2 give len 76.
			int len = 2 * r - outsideWidth * 2;
			// The scaled copy replaces mBitmap, so later draws at the same size reuse it without
			// rescaling; the bitmap the caller gave is left to its owner.
			mBitmap = resizeBitmap(mBitmap, len, len);
			Bitmap circle = createCircleImage(mBitmap, len);
			// Centres the clipped icon; for a 120x80 view and len 76, left is 22 and top is 2.
			int left = cx - circle.getWidth() / 2;
			int top = cy - circle.getHeight() / 2;
			paint.setColor(Color.WHITE);
			canvas.drawBitmap(circle, left, top, paint);
			canvas.rotate(-degree, cx, cy);
			// A new clipped bitmap is built on every draw, so it is freed right after use.
			circle.recycle();
		}

	}

	public Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		Bitmap resizeBmp = null;
		if (bitmap != null) {
			int bmpWidth = bitmap.getWidth();
			int bmpHeight = bitmap.getHeight();
			// Width and height scale independently: 200x100 to 76x76 gives 0.38 and 0.76, so the
			// aspect ratio is not kept.
			if (bmpWidth != newWidth || bmpHeight != newHeight) {
				float scaleWidth = (float) newWidth / bmpWidth;
				float scaleHeight = (float) newHeight / bmpHeight;
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
				// The source bitmap is left to its owner; an equal-sized source is returned as is.
			} else {
				resizeBmp = bitmap;
			}
		}
		return resizeBmp;
	}

}
