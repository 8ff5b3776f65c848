/*
 * Drives ImagePickerActivity against a fake media provider registered under MediaStore's
 * authority. open first checks that the ACTION_PICK intent resolves to the picker. It then
 * installs the provider and builds the activity through setup, so the query in onCreate sees two
 * image rows. The two tests check the result of tapping the second cell and of pressing back.
 */
package com.wellator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.wellator.activity.ImagePickerActivity;
import com.wellator.xearn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The image picker that answers com.wellator.ACTION_PICK. */
public class ImagePickerTest extends AppTestBase {

    /**
     * Kept so each test can destroy the activity it opened.
     */
    private ActivityController<ImagePickerActivity> mController;

    /** The device's media store, holding two images. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri pUri, String[] pColumns, String pWhere, String[] pArgs, String pOrder) {
            MatrixCursor images = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // Only the external images URI gets rows. Any other URI gets the same column with no
            // rows, so the provider never returns a null cursor.
            if (pUri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                // Two rows in a fixed order, so grid position 1 maps to b.png.
                images.addRow(new Object[]{"/sdcard/DCIM/a.png"});
                images.addRow(new Object[]{"/sdcard/DCIM/b.png"});
            }
            return images;
        }

        @Override
        public String getType(Uri pUri) {
            return null;
        }

        @Override
        public Uri insert(Uri pUri, ContentValues pValues) {
            return null;
        }

        @Override
        public int delete(Uri pUri, String pWhere, String[] pArgs) {
            return 0;
        }

        @Override
        public int update(Uri pUri, ContentValues pValues, String pWhere, String[] pArgs) {
            return 0;
        }
    }

    private ImagePickerActivity open() {
        Intent pick = new Intent("com.wellator.ACTION_PICK");
        // Fails early if the manifest no longer routes the action to ImagePickerActivity.
        assertEquals(ImagePickerActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(pick, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // Registered before the activity is built, because onCreate queries the media store at
        // once.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        mController = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup();
        return mController.get();
    }

    @Test
    public void tapReturnsTheImage() {
        ImagePickerActivity activity = open();
        GridView grid = activity.findViewById(R.id.image_picker_grid);
        assertEquals(2, grid.getAdapter().getCount());
        // getView builds a fresh cell for position 1 to serve as the clicked view. Position 1
        // makes onItemClick read mList.get(1).
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("/sdcard/DCIM/b.png", shadowOf(activity).getResultIntent().getStringExtra("single_path"));
        mController.destroy();
    }

    @Test
    public void backReturnsNothing() {
        ImagePickerActivity activity = open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Pressing back without setResult leaves the default RESULT_CANCELED and no data intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
        mController.destroy();
    }
}
