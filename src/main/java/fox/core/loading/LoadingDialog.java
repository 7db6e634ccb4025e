/*
 * Shows one modal spinner dialog shared by all callers and counted by open and close calls. open
 * picks a spinner style and raises the count, creating and showing the dialog only when the count
 * goes from 0 to 1; close lowers it and dismisses the dialog when it reaches 0. Both do their work
 * on the UI thread under one lock that guards the count and the shared instance.
 */
package fox.core.loading;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.SpriteFactory;
import com.github.ybq.android.spinkit.Style;
import com.github.ybq.android.spinkit.sprite.Sprite;

import fox.core.Platform;
import fox.core.R;
import fox.core.UIEventExecutor;

import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadingDialog extends Dialog {

    private static Logger logger = LoggerFactory.getLogger(LoadingDialog.class);

    private int styleIndex;
    private static LoadingDialog instance;
    /**
     * Number of open calls not yet matched by close. For example open, open, close leaves 1 and
     * the dialog stays up; the next close brings it to 0 and dismisses it.
     */
    private static long count = 0L;
    private static Lock lock = new ReentrantLock();

    public LoadingDialog(Context context, int styleIndex) {

        super(context, R.style.Fox_Loading);
        this.styleIndex = styleIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Touching outside does not dismiss it; together with onKeyDown this leaves close to
        // remove it.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.loading_dialog);

        SpinKitView spinKitView = findViewById(R.id.spin_kit);
        // styleIndex indexes Style.values(), so it must lie in 0..length-1. Any other value throws
        // here.
        Style spinStyle = Style.values()[styleIndex];
        Sprite drawable = SpriteFactory.create(spinStyle);
        spinKitView.setIndeterminateDrawable(drawable);

        getWindow().setWindowAnimations(R.style.Fox_Loading_Anim);
    }

    private void backgroundAlpha(float bgAlpha) {

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    public static void open() {

        open(Platform.getInstance().getContext(), -1);
    }

    public static void open(Context context, int loadingStyle) {

        int style = loadingStyle;

        // A style of -1 means use the app_loading_style integer resource; if that is also -1, a
        // style is picked at random from all spinner styles.
        if (style == -1) {
            Resources resources = context.getResources();
            style = resources.getInteger(R.integer.app_loading_style);
        }

        if( style == -1 ) {
            Random random = new Random(System.currentTimeMillis());
            style = random.nextInt(Style.values().length);
        }

        final int finalStyle = style;

        final Context finalContext = context;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                lock.lock();
                try {
                    count ++;

                    // Calls made while the dialog is already shown only add to the count; their
                    // context and style are ignored.
                    if( count > 1 ) {
                        return ;
                    }

                    instance = new LoadingDialog(finalContext, finalStyle);
                    instance.show();
                } finally {
                    lock.unlock();
                }
            }
        };

        UIEventExecutor uiEventExecutor = Platform.getInstance().getUIEventExecutor();
        // Runs inline when already on the UI thread and is posted otherwise, because the dialog
        // has to be built and shown on that thread.
        if( uiEventExecutor.isUIThread() ) {
            runnable.run();
        } else {
            uiEventExecutor.run(runnable);
        }
    }

    public static void close() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                lock.lock();
                try {
                    count --;

                    if( count > 0 ) {
                        return ;
                    }

                    // More closes than opens clamp the count back to 0 without touching the
                    // dialog.
                    if (  count < 0 ) {
                        count = 0;
                        return ;
                    }

                    instance.dismiss();
                } finally {
                    lock.unlock();
                }
            }
        };

        UIEventExecutor uiEventExecutor = Platform.getInstance().getUIEventExecutor();
        if( uiEventExecutor.isUIThread() ) {
            runnable.run();
        } else {
            uiEventExecutor.run(runnable);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A back-key press (its first event, not auto-repeats) is consumed, so back does not
        // dismiss the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
