/*
 * Adds no behaviour to ViewPager; its only constructor takes the context and attributes that
 * layout inflation passes in.
 */
package fox.core.ext.image.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The viewer's pager, as its layout names it.
 */
public class ViewPagerFixed extends ViewPager {
    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
