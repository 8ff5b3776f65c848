/*
 * Reads every image path the media store reports into mList once in onCreate, then shows them in a
 * grid whose adapter reads that same list. The grid's click callback takes the path at the tapped
 * position and returns it as the activity result before finishing. mList is filled before the
 * adapter is attached, so the grid's positions line up with the rows the query returned.
 */
package com.wellator.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.wellator.tools.ImagePickerModel;
import com.wellator.tools.XMath;
import com.wellator.xearn.R;

import java.util.ArrayList;

/**
 * Handles com.wellator.ACTION_PICK: a grid of the device's images. A tap returns the file path
 * as "single_path" with RESULT_OK; backing out returns no result.
 */
public class ImagePickerActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Shared by the activity and ImageAdapter. Each entry holds one image's file path, in the
     * order the cursor returned them.
     */
    private ArrayList<ImagePickerModel> mList = new ArrayList<ImagePickerModel>();

    private ImageLoader mImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);

        // The loader is a process-wide singleton; another screen may have set it up already.
        mImageLoader = ImageLoader.getInstance();
        if (!mImageLoader.isInited()) {
            mImageLoader.init(ImageLoaderConfiguration.createDefault(this));
        }

        // Must run before the adapter is attached, because getCount reads mList.size(). That way
        // the first layout already sees every row.
        loadImages();

        GridView grid = (GridView) findViewById(R.id.image_picker_grid);
        grid.setAdapter(new ImageAdapter());
        grid.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
        Intent data = new Intent();
        // The grid position equals the mList index, since the adapter maps positions one to one.
        // For example, tapping the second cell returns mList.get(1).sdcardPath.
        data.putExtra("single_path", mList.get(pPosition).sdcardPath);
        // The result is set before finish so the caller receives it. Backing out skips this and
        // leaves the default cancelled result.
        setResult(RESULT_OK, data);
        finish();
    }

    ////////////////////////////////////////////////////////////////////////// self fun

    private void loadImages() {
        // Only the DATA column, the file path, is requested. There is no selection or sort order,
        // so rows come in the provider's default order.
        String[] columns = new String[] { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, null);
        // No cursor means no media provider answer; the grid stays empty.
        if (cursor == null) {
            return;
        }
        // Looked up once outside the loop because the index is the same for every row.
        int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        while (cursor.moveToNext()) {
            ImagePickerModel model = new ImagePickerModel();
            model.sdcardPath = cursor.getString(dataIndex);
            mList.add(model);
        }
        // Closed once every row has been copied, so mList no longer depends on the cursor.
        cursor.close();
    }

    /**
     * Square-ish thumbnails, one ImageView per cell, reused when the grid recycles cells.
     */
    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int pPosition) {
            return mList.get(pPosition);
        }

        @Override
        public long getItemId(int pPosition) {
            return pPosition;
        }

        @Override
        public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
            // pConvertView is non-null only for a cell the grid recycles, and every cell this
            // adapter makes is an ImageView, so the cast holds.
            ImageView image = (ImageView) pConvertView;
            if (image == null) {
                image = new ImageView(ImagePickerActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Width fills the grid column; height is a fixed 100 dp converted to pixels.
                image.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, XMath.Dp2Px(ImagePickerActivity.this, 100)));
            }
            mImageLoader.displayImage("file://" + mList.get(pPosition).sdcardPath, image);
            return image;
        }
    }
}
