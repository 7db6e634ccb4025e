/*
 * Builds a boot screen in code and lays it over the activity's content. It has a status line above
 * a horizontal progress bar, on a solid background. setStatus updates both, and dismiss removes
 * the whole layer. getMaxDisplayCharNum only reads the text limit from resources; nothing here
 * applies it.
 */
package fox.app.view;

import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fox.app.MainActivity;
import fox.app.R;

/**
 * The start screen over the workbench: the boot's current step and its progress.
 */
public class Splash {
	private MainActivity activity;
	private LinearLayout view;
	private TextView statusText;
	private ProgressBar progressBar;

	public Splash(MainActivity activity) {
		this.activity = activity;
	}

	public void show() {
		view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setGravity(Gravity.CENTER);
		view.setBackgroundColor(Color.rgb(0x1e, 0x5a, 0x96));
		// Clickable, so touches stop here instead of reaching the views underneath.
		view.setClickable(true);
		statusText = new TextView(activity);
		statusText.setTextColor(Color.WHITE);
		progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		// The maximum of 100 makes finishRate a percentage, so 45 fills 45% of the bar.
		progressBar.setMax(100);
		view.addView(statusText);
		view.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Holds Back while it shows, as a dialog over the activity would; the boot goes on.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consumes both the down and the up event of Back. Every other key passes on.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
	}

	/**
	 * Needs show to have run, since both widgets are created there. As widget calls, it must run
	 * on the UI thread.
	 */
	public void setStatus(String text, int finishRate) {
		statusText.setText(text);
		progressBar.setProgress(finishRate);
	}

	/**
	 * The most GBK bytes of status text shown, or -1 for no limit.
	 */
	public int getMaxDisplayCharNum() {
		// parseInt throws NumberFormatException if the resource does not hold an integer.
		return Integer.parseInt(activity.getResources().getString(R.string.splash_max_display_char_num));
	}

	/**
	 * May be called from any thread.
	 */
	public void dismiss() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				((ViewGroup) view.getParent()).removeView(view);
			}
		});
	}
}
