/*
 * Shows a swipeable preview of the images passed in by Intent, lets the user delete pages with
 * undo, and returns the remaining list on leaving. onCreate builds the Image list from either JSON
 * strings or plain paths and hands it to PhotoPagerAdapter. It also wires page changes to the
 * toolbar title and to JavaScript callbacks registered through the web view bridge. The images
 * list is shared by the adapter, the title, the delete and undo handlers and createExtraResult, so
 * its order is the page order. Back, home and photo taps all end in onBackPressed, which drops the
 * listeners and sets the result in the format the photos arrived in.
 */
package fox.core.ext.image.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import fox.core.ICallback;
import fox.core.IntentListener;
import fox.core.Platform;
import fox.core.UIEventExecutor;
import fox.core.ext.image.R;
import fox.core.ext.image.adapter.PhotoPagerAdapter;
import fox.core.ext.image.base.Image;
import fox.core.ext.image.widget.ViewPagerFixed;
import fox.core.util.JsonHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xwalk.core.JavascriptInterface;

public class PhotoPreviewActivity extends AppCompatActivity implements PhotoPagerAdapter.PhotoViewClickListener {
    /**
     * Intent extra keys shared with callers; EXTRA_RESULT carries the string list set as the
     * result in onBackPressed.
     */
    public final static String               EXTRA_RESULT          = "preview_result";
    public final static int                  REQUEST_PREVIEW       = 99;
    public final static String               EXTRA_PHOTOS          = "extra_photos";
    public static final String               EXTRA_CURRENT_ITEM    = "extra_current_item";
    public static final String               EXTRA_CAN_DELETE      = "extra_can_delete";
    public static final String               EXTRA_ITEM_TYPE       = "extra_item_type";
    public static final String               SELECTED_LISTENER     = "selected_listener";

    /**
     * JavaScript page-selection listeners: registration adds them under lock, onPageSelected
     * notifies each in order, and onBackPressed clears them.
     */
    private List<IntentListener>             selectedListenerRegister = new ArrayList<IntentListener>();
    private Lock                             lock                  = new ReentrantLock();

    private static Logger                    logger                = LoggerFactory.getLogger(PhotoPreviewActivity.class);
    private PhotoPagerAdapter                mPagerAdapter;
    private ViewPagerFixed                   mViewPager;
    /**
     * One entry per pager page, in page order; delete and undo edit it in place before notifying
     * the adapter.
     */
    private ArrayList<Image> images = new ArrayList<Image>();
    /**
     * "json" selects JSON strings for both input and result; any other value, including null,
     * means plain paths.
     */
    private String itemType;
    private int                              currentItem           = 0;
    /**
     * Controls whether the discard menu item is shown; stays true when the extra is absent.
     */
    private boolean                          canDelete             = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        
        // Registered so platform code can reach this activity; cleared again in onBackPressed.
        Platform.getInstance().setCurrentActivity(this);
        // Must run before the adapter is attached below, since it assigns mViewPager and the
        // toolbar that updateActionBarTitle uses.
        initViews();
        // 读取选中的监听参数
        Intent intent = getIntent();
        String selectedListener = intent.getStringExtra(SELECTED_LISTENER);
        // An empty or missing name registers nothing, so page selection then reaches no
        // JavaScript.
        if ( selectedListener != null && !"".equals(selectedListener) ) { // 注册选中监听回调接口
            registerSelectedListener(selectedListener);
        }
        itemType = intent.getStringExtra(EXTRA_ITEM_TYPE);
        ArrayList<String> items = intent.getStringArrayListExtra(EXTRA_PHOTOS);
        // Each JSON item supplies path and name, both defaulting to empty; an item that throws is
        // logged and skipped, so later pages shift down by one.
        if ("json".equals(itemType)) { // Json
            // All images from one intent share the same timestamp.
            long currentTime = System.currentTimeMillis();
            for ( int i = 0, size = items.size(); i < size; i++ ) {
                String item = items.get(i);
                
                try {
                    JSONObject json = JsonHelper.parser(item);
                    String path = JsonHelper.getValue(json, "path", "");
                    String name = JsonHelper.getValue(json, "name", "");
                    Image image = new Image(path, name, currentTime);
                    images.add(image);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        } else { // Path
            long currentTime = System.currentTimeMillis();
            // Each string is taken as a path with an empty name.
            for ( int i = 0, size = items.size(); i < size; i++ ) {
                String path = items.get(i);
                Image image = new Image(path, "", currentTime);
                images.add(image);
            }
        }
        currentItem = intent.getIntExtra(EXTRA_CURRENT_ITEM, 0);
        canDelete = intent.getBooleanExtra(EXTRA_CAN_DELETE, true);
        mPagerAdapter = new PhotoPagerAdapter(this, images);
        mPagerAdapter.setPhotoViewClickListener(this);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(currentItem);
        // Keeps up to five pages on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Refreshes on every scroll callback, so the title follows whatever page the pager
                // reports as current.
                updateActionBarTitle();
            }

            @Override
            public void onPageSelected(int position) {
                // 选中行触发
                for ( int i = 0; i < selectedListenerRegister.size(); i++ ) {
                    // Each listener gets RESULT_OK with selectedIndex, which
                    // registerSelectedListener turns into a SUCCESS callback carrying the
                    // position.
                    IntentListener listener = selectedListenerRegister.get(i);
                    Intent intent = new Intent();
                    intent.putExtra("selectedIndex", position);
                    listener.handleResult(0, Activity.RESULT_OK, intent);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Sets the title for the starting page, since no scroll event has fired yet.
        updateActionBarTitle();
    }
    
    /**
     * Callable from JavaScript; the refresh runs directly when already on the UI thread and is
     * handed to the UI executor otherwise, because views may only be touched from that thread.
     */
    @JavascriptInterface
    public void redraw(final int position){
    	Runnable runnable=new Runnable(){
			@Override
			public void run() {
				mPagerAdapter.refreshItem(position);
				mViewPager.invalidate();
			}
    	};
    	UIEventExecutor uiEventExecutor=Platform.getInstance().getUIEventExecutor();
    	if(uiEventExecutor.isUIThread()){
    		runnable.run();
    	}else{
    		uiEventExecutor.run(runnable);
    	}
    }
    
    /**
     * Wraps a JavaScript function name so it can be notified through IntentListener; the name is
     * passed to executeJs with code, message and data as arguments.
     */
    private void registerSelectedListener(final String selectedListener) {
        ICallback callback = new ICallback() {
            @Override
            public void run(int code, String message, Object data) {
                Platform platform = Platform.getInstance();
                platform.getWebViewBridge().executeJs(selectedListener, new Object[] { code, message, data });
            }
        };
        
        // Maps the result code: RESULT_OK sends SUCCESS with the selectedIndex extra (-1 if
        // absent), RESULT_CANCELED sends CANCEL, anything else ERROR, the last two with empty
        // strings.
        IntentListener intentListener = new IntentListener(){
			@Override
			public void handleResult(int requestCode, int resultCode, Intent data) {
				if ( callback != null ) {
					if( resultCode == Activity.RESULT_OK ) {
			        	int selectedIndex = data.getIntExtra("selectedIndex", -1);
			        	callback.run(ICallback.SUCCESS, "", selectedIndex);
			        } else if( resultCode == Activity.RESULT_CANCELED) {
			        	callback.run(ICallback.CANCEL, "", "");
			        } else {
			        	callback.run(ICallback.ERROR, "", "");
			        }
				}
			}
        };

        // The lock is released in finally even if add throws.
        lock.lock();
        try {
        	selectedListenerRegister.add(intentListener);
        } finally {
            lock.unlock();
        }
    }
    
    private void initViews() {
        mViewPager = findViewById(R.id.vp_photos);
        Toolbar toolbar = findViewById(R.id.pickerToolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow, whose android.R.id.home click onOptionsItemSelected routes to
        // onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    public void onPhotoTap(View view, float x, float y) {
        // A photo tap closes the preview the same way as back, returning the current list.
        onBackPressed();
    }
    
    /**
     * Uses a 1-based position: on the third of five pages it formats R.string.image_index with 3,
     * 5 and that image's name.
     */
    public void updateActionBarTitle() {
        int index = mViewPager.getCurrentItem() ;
        Image image = images.get(index);
        getSupportActionBar().setTitle(getString(R.string.image_index, (index + 1), images.size(), image.name));
    }

    /**
     * Builds the result in the form the photos came in: JSON mode serializes each image with
     * toJson, skipping any that throw, otherwise it returns just the paths.
     */
    private ArrayList<String> createExtraResult() {
        ArrayList<String> result = new ArrayList<String>();
        if ("json".equals(itemType)) {
            for ( int i = 0, size = images.size(); i < size; i++ ) {
                try {
                    Image image = images.get(i);
                    JSONObject json = image.toJson();
                    result.add(json.toString());
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        } else {
            for ( int i = 0, size = images.size(); i < size; i++ ) {
                Image image = images.get(i);
                result.add(image.path);
            }
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Listeners are dropped first so no JavaScript callbacks fire while the activity finishes.
        selectedListenerRegister.clear();
        Platform.getInstance().setCurrentActivity(null);
        Intent intent = new Intent();
        ArrayList<String> result = createExtraResult();
        intent.putStringArrayListExtra(EXTRA_RESULT, result);
        // Always RESULT_OK, with the list after any deletions; after deleting the only image it is
        // empty.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_preview, menu);
        MenuItem item = menu.findItem(R.id.action_discard);
        if (item != null) {
            // Hides discard when the caller passed EXTRA_CAN_DELETE as false.
            item.setVisible(canDelete);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_discard){
            // Index and image are captured now so undo can put the same image back at the same
            // page later.
            final int index = mViewPager.getCurrentItem();
            final Image deletedImage = images.get(index);
            final Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), R.string.deleted_a_photo, Snackbar.LENGTH_LONG);
            // Deleting the last image asks first, because confirming removes it and leaves the
            // preview at once with an empty list; cancelling changes nothing.
            if (images.size() <= 1) {
                new AlertDialog.Builder(this).setTitle(R.string.confirm_to_delete).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        images.remove(index);
                        onBackPressed();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            } else {
                // With more images the delete is immediate and the snackbar offers undo: with
                // three images, deleting index 1 leaves two, and undo reinserts it at index 1 and
                // scrolls back to it.
                snackbar.show();
                images.remove(index);
                mPagerAdapter.notifyDataSetChanged();
            }
            // The action is attached to the snackbar in both branches, but only the multi-image
            // branch shows it.
            snackbar.setAction(R.string.undo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty list can only take the image at its end, so it is appended instead
                    // of inserted at index.
                    if (images.size() > 0 ) {
                        images.add(index, deletedImage);
                    } else {
                        images.add(deletedImage);
                    }
                    mPagerAdapter.notifyDataSetChanged();
                    mViewPager.setCurrentItem(index, true);
                }
            });
        }
        // Discard also falls through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }
}
