/*
 * Stand-in for the spinner library (not served by any registry here): one plain shape that
 * turns while it runs; the styles differ in shape only.
 */
package com.github.ybq.android.spinkit.sprite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.github.ybq.android.spinkit.Style;

public class Sprite extends Drawable implements Animatable {
	private final Style style;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean running;

	public Sprite(Style style) {
		this.style = style;
		paint.setColor(Color.WHITE);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		float size = Math.min(b.width(), b.height()) / 2f;
		canvas.save();
		canvas.rotate((SystemClock.uptimeMillis() % 1000) * 0.36f, b.exactCenterX(), b.exactCenterY());
		if (style.ordinal() % 2 == 0) {
			canvas.drawRect(b.exactCenterX() - size / 2, b.exactCenterY() - size / 2, b.exactCenterX() + size / 2,
					b.exactCenterY() + size / 2, paint);
		} else {
			canvas.drawCircle(b.exactCenterX() + size / 2, b.exactCenterY(), size / 3, paint);
		}
		canvas.restore();
		if (running) {
			invalidateSelf();
		}
	}

	/**
	 * This stub keeps redrawing on every frame while running, whereas the library's Sprite drives
	 * its motion with a ValueAnimator.
	 */
	public void start() {
		running = true;
		invalidateSelf();
	}

	public void stop() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
