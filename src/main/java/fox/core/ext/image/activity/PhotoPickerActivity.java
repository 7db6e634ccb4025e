/*
 * Runs a grid image picker. onCreate reads the options from the intent, keeps only readable
 * default selections, loads the image paths and wires up the grid and the done and preview
 * buttons. A grid tap goes to pick, or to openCamera for the camera cell. Those paths end in
 * finishWith, which returns the paths with RESULT_OK and closes the activity. The selected list is
 * shared by the grid adapter, the buttons and the preview screen, whose result replaces it. Each
 * change is followed by notifyDataSetChanged and updateButtons, so the checks and counts stay in
 * step.
 */
package fox.core.ext.image.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import fox.core.ext.image.R;
import fox.core.ext.image.adapter.PhotoPagerAdapter;
import fox.core.ext.image.base.SelectModel;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the device's images to pick one, or several up to a maximum, with a camera entry first
 * when asked. Returns the picked files' paths under EXTRA_RESULT; back cancels.
 */
public class PhotoPickerActivity extends AppCompatActivity {
    /**
     * Keys of the intent extras read in onCreate. EXTRA_RESULT is written by finishWith.
     */
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_result";
    public static final String EXTRA_RESULT = "select_result";
    private static final int REQUEST_CAMERA = 1;
    /**
     * Bound in pixels for grid thumbnails. For example, a 1024-pixel long side is decoded with
     * sample size 4, giving 256.
     */
    private static final int THUMB_SIZE = 256;

    /**
     * Holds only readable paths. With a camera cell, grid positions run one ahead of these
     * indices.
     */
    private final ArrayList<String> images = new ArrayList<String>();
    /**
     * Not final, because the preview's result replaces the whole list.
     */
    private ArrayList<String> selected = new ArrayList<String>();
    private boolean showCamera;
    private boolean multi;
    private int maxCount;
    private File cameraFile;
    private BaseAdapter adapter;
    private Button doneButton;
    private Button previewButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);
        setSupportActionBar(findViewById(R.id.pickerToolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        showCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, false);
        // Without the extra, up to 100 images may be picked.
        maxCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 100);
        // multi is true only when the mode extra equals the number that SelectModel.MULTI's text
        // parses to. Every other value, including a missing extra, gives single mode.
        multi = intent.getIntExtra(EXTRA_SELECT_MODE, 0) == Integer.parseInt(SelectModel.MULTI.toString());
        ArrayList<String> defaults = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
        if (defaults != null) {
            for (String path : defaults) {
                // Defaults that cannot be read are dropped without notice, so fewer may show as
                // selected than were passed.
                if (new File(path).canRead()) {
                    selected.add(path);
                }
            }
        }
        // Runs before the adapter is created, because the adapter reads images directly.
        loadImages();

        adapter = new ImageGridAdapter();
        GridView grid = findViewById(R.id.grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (showCamera && position == 0) {
                    openCamera();
                } else {
                    // Undoes the camera cell's shift. With the camera shown, position 3 picks
                    // images.get(2).
                    pick(images.get(showCamera ? position - 1 : position));
                }
            }
        });
        doneButton = findViewById(R.id.btn_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(selected);
            }
        });
        previewButton = findViewById(R.id.btn_preview);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent preview = new Intent(PhotoPickerActivity.this, PhotoPreviewActivity.class);
                // Sends the live selection. The preview's answer comes back in onActivityResult
                // and replaces it.
                preview.putStringArrayListExtra(PhotoPreviewActivity.EXTRA_PHOTOS, selected);
                startActivityForResult(preview, PhotoPreviewActivity.REQUEST_PREVIEW);
            }
        });
        // The bar with the done and preview buttons exists only in multi mode. In single mode a
        // tap returns at once.
        findViewById(R.id.picker_bar).setVisibility(multi ? View.VISIBLE : View.GONE);
        // Sets the first label and button states from the default selection.
        updateButtons();
    }

    /** The readable files of the device's image store, newest first. */
    private void loadImages() {
        // Asks only for the file path column, newest additions first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // With no cursor, images stays empty and the grid shows only the camera cell, if any.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows without a path, or whose file cannot be read, are skipped.
                if (path != null && new File(path).canRead()) {
                    images.add(path);
                }
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading throws.
            cursor.close();
        }
    }

    /** Single mode returns the image at once; multi mode toggles it, up to the maximum. */
    private void pick(String path) {
        if (!multi) {
            ArrayList<String> result = new ArrayList<String>();
            result.add(path);
            finishWith(result);
        } else if (selected.contains(path)) {
            selected.remove(path);
        } else if (!isFull()) {
            selected.add(path);
        }
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    private boolean isFull() {
        // Also shows a toast when full. For example, with maxCount 9 and 9 selected, it toasts and
        // returns true. Single mode is never full.
        if (multi && selected.size() >= maxCount) {
            Toast.makeText(this, getString(R.string.picker_limit, maxCount), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void openCamera() {
        // A full selection also blocks the camera, since its photo would be added to that
        // selection.
        if (isFull()) {
            return;
        }
        // Prefers the app's external pictures folder and falls back to internal storage when that
        // is unavailable.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getFilesDir();
        }
        dir.mkdirs();
        // The timestamp in the name keeps each capture from overwriting the last.
        cameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled camera or preview results leave the selection unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The camera counts as successful only when it wrote a non-empty file. A missing file has
        // length 0.
        if (requestCode == REQUEST_CAMERA && cameraFile != null && cameraFile.length() > 0) {
            // In multi mode the photo joins a copy of the selection. With maxCount 9 and 8
            // selected, 9 paths are returned. The isFull check in openCamera keeps the total
            // within the limit.
            ArrayList<String> result = multi ? new ArrayList<String>(selected) : new ArrayList<String>();
            result.add(cameraFile.getAbsolutePath());
            finishWith(result);
        } else if (requestCode == PhotoPreviewActivity.REQUEST_PREVIEW && data != null) {
            // The preview's list replaces the selection, so removals made there take effect here.
            selected = data.getStringArrayListExtra(PhotoPreviewActivity.EXTRA_RESULT);
            adapter.notifyDataSetChanged();
            updateButtons();
        }
    }

    private void updateButtons() {
        // The label shows the count against the limit, through the picker_done format.
        doneButton.setText(getString(R.string.picker_done, selected.size(), maxCount));
        // Done and preview are disabled while nothing is selected.
        doneButton.setEnabled(selected.size() > 0);
        previewButton.setEnabled(selected.size() > 0);
    }

    private void finishWith(ArrayList<String> paths) {
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_RESULT, paths);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves exactly like Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class ImageGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One extra cell when the camera is shown.
            return images.size() + (showCamera ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // null marks the camera cell for getView.
            return showCamera ? (position == 0 ? null : images.get(position - 1)) : images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the grid offers one.
            View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.item_picker_image, parent, false);
            ImageView image = view.findViewById(R.id.image);
            CheckBox check = view.findViewById(R.id.check);
            String path = (String) getItem(position);
            if (path == null) {
                image.setScaleType(ImageView.ScaleType.CENTER);
                image.setImageResource(android.R.drawable.ic_menu_camera);
                // Clears the tag, so a recycled camera cell that later shows a photo decodes it
                // again.
                image.setTag(null);
                check.setVisibility(View.GONE);
            } else {
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // A cell that already shows this photo keeps its thumbnail: a tap only redraws the checks.
                if (!path.equals(image.getTag())) {
                    // Decoded on the calling thread, with the longer side bounded by THUMB_SIZE.
                    image.setImageBitmap(PhotoPagerAdapter.decode(path, THUMB_SIZE));
                    image.setTag(path);
                }
                // The checkbox appears only in multi mode, and is ticked from the shared
                // selection.
                check.setVisibility(multi ? View.VISIBLE : View.GONE);
                check.setChecked(selected.contains(path));
            }
            return view;
        }
    }
}
