/*
 * Lists JPEG and PNG screenshots from the device's media store in a grid, lets the user tick
 * several, and returns their file paths to the caller. The query runs in an AsyncTask, whose
 * result is added to the adapter on the main thread. Grid clicks flip the adapter's checked flag
 * and keep selectedImage in step with it. onCreate must set up the grid and adapter before it
 * attaches the click listener and starts the load, since both use them.
 */
package com.lansatra.goje.healthcare.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;

import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.adapter.PickAdapter;
import com.lansatra.goje.healthcare.utils.BaseBar;
import com.lansatra.goje.healthcare.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class PickPictureActivity extends Activity {

    public static final String TAG = PickPictureActivity.class.getSimpleName();

    private GridView grid;

    private PickAdapter mAdapter;
    /**
     * File paths of ticked images in the order they were ticked, with no duplicates; sent back as
     * the "selected" extra.
     */
    private ArrayList<String> selectedImage = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_picture);
        initView();
        itemClick();
        loadImage();
    }

    private void initView() {
        BaseBar.initLeftBar32F7(this, R.string.pick_picture, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        grid = (GridView) findViewById(R.id.act_pick_grid);
        mAdapter = new PickAdapter(this);
        grid.setAdapter(mAdapter);
    }

    public void clickBtn(View v) {

        LogUtils.d(TAG, "clickBtn", "selectedImage = " + selectedImage);
        // With nothing ticked no result is set, so the caller gets the default cancelled result
        // when the activity finishes.
        if (selectedImage.size() > 0) {
            Intent data = new Intent();
            data.putExtra("selected", selectedImage);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    private void itemClick() {
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The new state is the opposite of what the row's checkbox shows now.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_check);
                mAdapter.setItemChecked(!checkBox.isChecked(), position);
                mAdapter.notifyDataSetChanged();
                PickAdapter.PickItem item = mAdapter.getItem(position);
                // The list follows the item's flag after the toggle: a ticked item adds its path
                // once, and an unticked item removes it.
                if (item.isSelected) {
                    if (!selectedImage.contains(item.path)) {
                        selectedImage.add(item.path);
                    }
                } else {
                    if (selectedImage.contains(item.path)) {
                        selectedImage.remove(item.path);
                    }
                }
            }
        });
    }

    private void loadImage() {
        new LoadPicture().execute();
    }

    private List<String> getImages() {
        List<String> images = new ArrayList<String>();
        // Only DATA and BUCKET_DISPLAY_NAME among these columns are read below.
        final String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.PICASA_ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.SIZE, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        String selection = MediaStore.Images.Media.MIME_TYPE +
                " = ? or " + MediaStore.Images.Media.MIME_TYPE + " = ?";
        String selectArg[] = {"image/jpeg", "image/png"};
        // Newest-modified first, so the grid shows the most recent screenshots at the top.
        final String orderBy = MediaStore.Images.Media.DATE_MODIFIED + " desc";
        Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                selection, selectArg, orderBy);
        // only images from the "Screenshots" bucket are offered
        while (c.moveToNext()) {
            String displayName = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            if ("Screenshots".equalsIgnoreCase(displayName)) {
                String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                images.add(path);
            }
        }
        c.close();
        return images;
    }

    /**
     * Runs the media query off the main thread; onPostExecute runs on the main thread, where the
     * adapter and grid may be changed.
     */
    private class LoadPicture extends AsyncTask<Void, Void, Object> {

        @Override
        protected Object doInBackground(Void... params) {
            return getImages();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The cast holds because doInBackground returns the List<String> built by getImages.
            List<String> images = (List<String>) result;
            mAdapter.addImageList(images);
            mAdapter.notifyDataSetChanged();
        }
    }

}
