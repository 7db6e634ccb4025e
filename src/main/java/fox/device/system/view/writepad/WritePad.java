/*
 * Captures finger strokes as smoothed paths and paints them onto a white SurfaceView. Touch events
 * build the live path, and each surface redraw layers the cached bitmap under it. Lifting the
 * finger commits the path into the cache bitmap, so the cache holds only finished strokes, and
 * getCacheBitmap hands out that cache. onSizeChanged swaps the placeholder 1x1 cache for one
 * matching the view and copies the old content at the origin, while clear wipes both the path and
 * the cache.
 */
package fox.device.system.view.writepad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import fox.core.util.DisplayUtil;

public class WritePad extends SurfaceView{
	private Bitmap cacheBitmap = null;
	private Canvas cacheCanvas = null;
	private SurfaceHolder surfaceHolder;
	private Path path;
	private float mX, mY;
	private Paint paint;
	private Rect refreshRect = new Rect();
	
	// 构造函数
	public WritePad(Context context) {		
		super(context);
		paint = new Paint();
		paint.setAntiAlias(true);
		
		int w = DisplayUtil.getScreenWidth();
		int h = DisplayUtil.getScreenHeight();
		
		// Stroke width scales with the longer screen side: on a 1920x1080 screen, 6.0 * 1920 / 800
		// gives 14.4 px.
		paint.setStrokeWidth((float) (6.0 * (w>h?w:h) / 800));
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		path = new Path(); 
		// A 1x1 placeholder so that cacheCanvas can be drawn on before layout; onSizeChanged
		// replaces it with a bitmap the size of the view.
		cacheBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		cacheCanvas = new Canvas(cacheBitmap);
		cacheCanvas.drawColor(Color.WHITE);

		surfaceHolder = this.getHolder(); // 获得surfaceHolder引用
		setZOrderOnTop(true); // 设置画布背景透明
		surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
	}
	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas();
        newCanvas.setBitmap(newBitmap);
        newCanvas.drawColor(Color.WHITE);
        if (cacheBitmap != null)
        {
            newCanvas.drawBitmap(cacheBitmap, 0.0f, 0.0f, paint);
            cacheBitmap.recycle();
        }
        cacheBitmap = newBitmap;
        cacheCanvas = newCanvas;
    }

	/**
	 * 重写触屏事件
	 * 
	 * @param event
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN: 
			path.moveTo(x, y);
			mX = x;
			mY = y;	
			refreshRect.set((int)x, (int)y, (int)x, (int)y);
			invalidate();
			break;

		case MotionEvent.ACTION_MOVE:
			float tx = mX;
			float ty = mY;
			float dx = Math.abs(x - tx);
			float dy = Math.abs(y - ty);
			// Moves under 3 px on both axes are not added to the path. Otherwise the previous
			// point becomes the control point and the midpoint the end. For example, from
			// (100,100) to (110,104) the curve ends at (105,102).
			if (dx >= 3 || dy >= 3) {
				float cx = (x + tx)/2;
				float cy = (y + ty)/2;
				path.quadTo(tx, ty, cx, cy);
				mX = x;
				mY = y;
		    }
			drawCanvas();
			// The dirty rectangle keeps the down point as its left/top corner and stretches its
			// right/bottom corner to the current point.
			refreshRect.set(refreshRect.left, refreshRect.top, (int)x, (int)y);
			invalidate(refreshRect);
			break;
		case MotionEvent.ACTION_UP:
			//将当前路径绘入缓存位图并清除路径
			cacheCanvas.drawPath(path, paint);
			path.reset();		
			invalidate();
			break;
		}
		return true;
	}

	/*
	 * 刷新 SurfaceView
	 */
	private void drawCanvas() {
		Canvas canvas = null;
		try {
			canvas = surfaceHolder.lockCanvas(); // 获取 Canvas
			if(canvas != null){
				canvas.drawColor(Color.WHITE);
				if (cacheBitmap != null) canvas.drawBitmap(cacheBitmap, 0f, 0f, paint);
				canvas.drawPath(path, paint);
			}
		} catch(Exception e){
			//绘制失败时忽略
		} finally {
			// The canvas is unlocked only when lockCanvas returned one; posting it is what shows
			// the new frame.
			if (canvas != null) surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}
	
	/**
	 * 清除画板内容
	 */
	public void clear(){
		if(cacheCanvas != null){
			path.reset();
			cacheCanvas.drawColor(Color.WHITE);  
			drawCanvas();
		}
	}
	
	/**
	 * Returns the live cache bitmap, which holds only strokes committed on ACTION_UP, not a stroke
	 * still being drawn.
	 */
	public Bitmap getCacheBitmap(){
		return this.cacheBitmap;
	}

}
