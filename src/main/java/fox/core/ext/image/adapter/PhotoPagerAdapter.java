/*
 * Feeds a ViewPager from a caller-owned list of Image, read live without copying. instantiateItem
 * builds an ImageView for a position, decodes the file into it and records it in pages.
 * destroyItem removes the view from both the container and that map, so pages holds only built
 * pages, which refreshItem uses to redraw one image. Single taps go to the listener as fractions
 * of the page's size.
 */
package fox.core.ext.image.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fox.core.ext.image.base.Image;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One page per image of the live list: each page shows the image's file, scaled to the screen.
 * Pages are rebuilt on every change of the list, so removing and re-adding items shows at once.
 */
public class PhotoPagerAdapter extends PagerAdapter {
    public interface PhotoViewClickListener {
        void onPhotoTap(View view, float x, float y);
    }

    private final Context context;
    private final ArrayList<Image> images;
    /**
     * Maps each Image to the page currently built for it.
     */
    private final Map<Image, ImageView> pages = new HashMap<Image, ImageView>();
    private PhotoViewClickListener listener;

    public PhotoPagerAdapter(Context context, ArrayList<Image> images) {
        this.context = context;
        this.images = images;
    }

    public void setPhotoViewClickListener(PhotoViewClickListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the image at this position from its file again.
     */
    public void refreshItem(int position) {
        Image image = images.get(position);
        // null when that page is not built. Nothing is done then, and the file is decoded anew
        // when the page is built.
        ImageView page = pages.get(image);
        if (page != null) {
            show(page, image);
        }
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page view is also its key object, since instantiateItem returns the view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ImageView page = new ImageView(context);
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector receive the rest of the gesture, which
                // onSingleTapUp needs.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null) {
                    // Position as a fraction of the page. For example, a tap at x 540 on a
                    // 1080-wide page gives 0.5.
                    listener.onPhotoTap(page, e.getX() / page.getWidth(), e.getY() / page.getHeight());
                }
                return true;
            }
        });
        page.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        Image image = images.get(position);
        show(page, image);
        pages.put(image, page);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Removes the map entry whose value is this view.
        pages.values().remove(object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every object makes notifyDataSetChanged destroy each page
        // and call instantiateItem again.
        return POSITION_NONE;
    }

    private void show(ImageView page, Image image) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Bounded by the screen's longer side, so the image fits either orientation.
        page.setImageBitmap(decode(image.path, Math.max(metrics.widthPixels, metrics.heightPixels)));
    }

    /**
     * Decodes the image file, halved as often as needed for its longer side to fit maxSide; null
     * when the file is not an image.
     */
    public static Bitmap decode(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only pass reads the image's size without allocating pixels.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles until the longer side fits. For example, 4000x3000 with maxSide 1920 tries 4000,
        // then 2000, then 1000, and stops at 4. A non-image reports size -1, so the sample stays
        // 1.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) {
            options.inSampleSize *= 2;
        }
        // The second pass decodes the pixels at the chosen sample size.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
