/*
 * Shows one social-sharing task received in the launching Intent, lets the user fill up to four
 * screenshot slots, and submits them for review. onCreate reads the ModelSNS, builds the header
 * and a row of thumbnails, creates the slots through initImagePicker, and sets the button through
 * updateView. A button press starts a chain in uploadImage that sends one chosen file per request.
 * Each success stores the returned server path and moves on to the next slot. After the last slot,
 * doSNS posts the joined paths through XHttp, and mHttpDelegate handles the reply. The static
 * S_INSTANCE lets taskListUpdated swap in a fresh model while the screen is open, and onDestroy
 * clears it.
 */
package com.wellator.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.wellator.model.ModelImage;
import com.wellator.model.ModelSNS;
import com.wellator.model.ModelTask;
import com.wellator.tools.Action;
import com.wellator.tools.Const;
import com.wellator.tools.ErrorLog;
import com.wellator.tools.Global;
import com.wellator.tools.WheelProgress;
import com.wellator.tools.XHttp;
import com.wellator.tools.XMath;
import com.wellator.xearn.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskSNSActivity extends Activity {

    /**
     * One upload slot. mFile is the local path from the picker and mFilePath is the server path
     * returned by the upload. Both are "" while the slot is empty or not yet uploaded.
     */
    protected class ImageUpload {
        public ImageView mImageView;
        public String mFilePath;
        public String mFile;
    }

    /**
     * Keeps the thumbnail's position so that the full-size viewer opens scrolled to that same
     * image.
     */
    private class ShowBigImagesClick implements View.OnClickListener {

        private int mIndex = 0;

        public ShowBigImagesClick(int pIndex) {
            mIndex = pIndex;
        }

        @Override
        public void onClick(View v) {
            showBigImages(mIndex);
        }

    }

    /**
     * Holds the screen that is open now. onCreate sets it and quitClear resets it, so the static
     * taskListUpdated can reach the live model or do nothing when no screen is open.
     */
    private static TaskSNSActivity S_INSTANCE = null;
    private ModelSNS mModel;
    private XHttp mHttp;
    private Button mButton;
    ImageLoader mImageLoader;
    private ArrayList<ImageUpload> mUploadList = new ArrayList<ImageUpload>();
    private ImageUpload mCurrentUpload;
    /**
     * Time of the back press that last showed the hint. Starting at 0 makes the first press always
     * show the hint, because the current time minus 0 is far above 2000.
     */
    private long mExitTime = 0;
    /**
     * Becomes true once the full-size views exist, so that showBigImages does not add them a
     * second time.
     */
    private boolean mBigImagesShowed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        S_INSTANCE = this;

        setContentView(R.layout.activity_task_sns);

        // Every later method reads mModel without a null check, so the launching Intent must carry
        // this "sns" extra.
        mModel = getIntent().getParcelableExtra("sns");

        SmartImageView iconView = (SmartImageView) findViewById(R.id.icon);
        TextView titleView = (TextView) findViewById(R.id.title);

        iconView.setImageUrl(this.mModel.mURLIcon);
        titleView.setText(mModel.mName);

        TextView backView = (TextView) findViewById(R.id.nav_left);
        backView.setText(mModel.mName);
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });

        TextView tips = (TextView) findViewById(R.id.tips);
        // Tips and description come as HTML and are rendered as styled text.
        tips.setText(Html.fromHtml(mModel.mTips));

        TextView desc = (TextView) findViewById(R.id.desc);
        desc.setText(Html.fromHtml(mModel.mDesc));

        mButton = (Button) findViewById(R.id.button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pTarget) {
                TaskSNSActivity.this.buttonClick();
            }
        });

        // Thumbnails: two per screen width
        LinearLayout imagesContainer = (LinearLayout) findViewById(R.id.images);
        // One dp of spacing converted to pixels. It is used as the left and right margin of each
        // thumbnail.
        int imagePadding = XMath.Dp2Px(this, 1);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float screenWidth = dm.widthPixels;
        // Two thumbnails fit across the screen. For example, a width of 1080 px with 3 px padding
        // gives (1080 - 9) / 2 = 535.5, which the cast truncates to 535.
        int imageWidth = (int) ((screenWidth - (imagePadding * 3)) / 2);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        imageParams.setMargins(imagePadding, 0, imagePadding, 0);
        // Counts the images so that each click listener receives its own position in mURLImages.
        int index = 0;
        for (ModelImage imageModel : this.mModel.mURLImages) {
            SmartImageView image = new SmartImageView(this);
            image.setImageResource(R.drawable.icon_default_big);
            image.setImageUrl(imageModel.mImage);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imagesContainer.addView(image, imageParams);
            image.setOnClickListener(new ShowBigImagesClick(index));
            index++;
        }
        this.mHttp = new XHttp(this);
        // The delegate gets its context here, before any doSNS request can use it.
        this.mHttpDelegate.setContext(this);

        ((ViewSwitcher) findViewById(R.id.view_switcher)).setDisplayedChild(0);

        // Fills mUploadList, which deepUse, uploadImage and doSNS all walk.
        initImagePicker();

        updateView();
    }

    private void showBigImages(int pIndex) {
        final View imagesWrapContainer = findViewById(R.id.images_big_wrap);
        imagesWrapContainer.setVisibility(View.VISIBLE);
        int imagePadding = XMath.Dp2Px(this, 1);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float screenWidth = dm.widthPixels;
        // Each full-size image is the screen width minus two paddings. With 1080 px and 3 px
        // padding this gives 1074, so index 2 scrolls to 2148.
        int imageWidth = (int) (screenWidth - (imagePadding * 2));
        // The full-size views are built only once, later calls just scroll
        if (!this.mBigImagesShowed) {
            LinearLayout imagesContainer = (LinearLayout) findViewById(R.id.images_big);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            imageParams.setMargins(imagePadding, 0, imagePadding, 0);
            for (ModelImage imageModel : this.mModel.mURLImages) {
                SmartImageView image = new SmartImageView(this);
                image.setImageResource(R.drawable.icon_default_big);
                image.setImageUrl(imageModel.mImage);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imagesContainer.addView(image, imageParams);
                image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tapping any full-size image hides the whole viewer. The back key does
                        // the same in onKeyDown.
                        imagesWrapContainer.setVisibility(View.GONE);
                    }
                });
            }
            // The flag is set before scrolling so that a second call only scrolls and does not
            // append duplicate views.
            this.mBigImagesShowed = true;
            imagesWrapContainer.setScrollX(pIndex * imageWidth);
        } else {
            imagesWrapContainer.setScrollX(pIndex * imageWidth);
        }
    }

    private void updateView() {
        // Only the enabled and failed statuses leave the button enabled for uploading; every other
        // status gets a label and disables it.
        if (this.mModel.mStatus == Const.SNS_DO_STATUS_ENABLE || this.mModel.mStatus == Const.SNS_DO_STATUS_FAIL) {
            this.mButton.setText("上传使用截图");
        } else {
            if (this.mModel.mStatus == Const.SNS_DO_STATUS_DOING_CHECKING) {
                this.mButton.setText("审核中");
            } else if (this.mModel.mStatus == Const.SNS_DO_STATUS_DONE) {
                this.mButton.setText("已审核成功");
            } else {
                this.mButton.setText("请等待审核");
            }
            this.mButton.setEnabled(false);
        }
    }

    private void buttonClick() {
        deepUse();
    }

    /**
     * Counts empty slots. When all four are empty it asks for an image and shows child 1;
     * otherwise the upload chain starts at slot 0.
     */
    private void deepUse() {
        int emptyFileCount = 0;
        for (ImageUpload item : this.mUploadList) {
            if (item.mFile.equals("")) {
                emptyFileCount++;
            }
        }
        if (emptyFileCount == this.mUploadList.size()) {
            Toast.makeText(this, "请上传图片", Toast.LENGTH_SHORT).show();
            ((ViewSwitcher) findViewById(R.id.view_switcher)).setDisplayedChild(1);
        } else {
            uploadImage(0, this.mUploadList);
        }
    }

    // Uploads the chosen images one after another, then submits the task
    private void uploadImage(final int pIndex, final ArrayList<ImageUpload> pFileList) {
        // Base case of the chain. For slots [a, "", b, ""], index 0 uploads a, index 1 is skipped,
        // index 2 uploads b, index 3 is skipped, and index 4 calls doSNS.
        if (pIndex >= pFileList.size()) {
            doSNS();
        } else {
            final ImageUpload image = pFileList.get(pIndex);
            if (image.mFile.equals("")) {
                this.uploadImage(pIndex + 1, pFileList);
            } else {
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                RelativeLayout rootView = (RelativeLayout) findViewById(R.id.root_view);
                // A new progress view is pinned to the bottom of the root layout for each uploaded
                // file and is dismissed in every callback.
                final WheelProgress progressView = new WheelProgress(rootView, layoutParams);
                // The counter is 1-based over all slots, empty ones included, so slot index 2
                // reads 3/4.
                progressView.message("奋力上传图片中(" + (pIndex + 1) + "/" + pFileList.size() + ")...").show();
                try {
                    params.put("image", new File(image.mFile));
                } catch (FileNotFoundException e) {
                    ErrorLog.getInstance(this).log(e.toString());
                    progressView.dismiss();
                    Toast.makeText(this, "图片读取失败，请重新选择图片", Toast.LENGTH_SHORT).show();
                    return;
                }
                params.put("token", Const.TOKEN_UPLOAD);
                // Each upload also carries the upload token and this device's id.
                params.put("udid", XHttp.getUDID(this));
                client.post(Const.URL_UPLOAD_SNS, params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        progressView.dismiss();
                        String response = new String(responseBody);
                        try {
                            JSONObject data = new JSONObject(response);
                            // Any code other than 1 shows the server's message and ends the chain
                            // without submitting. A JSON parse error is logged and also ends the
                            // chain.
                            if (data.getInt("code") != 1) {
                                Toast.makeText(TaskSNSActivity.this, data.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                // The server path is saved in the slot, where doSNS later joins
                                // it, and only then does the next slot start.
                                image.mFilePath = data.getJSONObject("data").getString("file_path");
                                TaskSNSActivity.this.uploadImage(pIndex + 1, pFileList);
                            }
                        } catch (JSONException e) {
                            ErrorLog.getInstance(TaskSNSActivity.this).log(e.toString());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A failed request hides the progress view and says so; nothing is
                        // retried and the remaining slots are not sent.
                        progressView.dismiss();
                        Toast.makeText(TaskSNSActivity.this, "网络不给力哦，可能会导致任务失败", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        super.onProgress(bytesWritten, totalSize);
                        // The multiplication is done in double, so large byte counts do not
                        // overflow an int. For example, 512 of 2048 bytes gives 25.
                        int progress = (int) ((bytesWritten * 100.00) / totalSize);
                        progressView.progress(progress);
                    }

                });
            }
        }
    }

    /**
     * Does nothing when no screen is open. Otherwise it takes the first task whose SNS id matches
     * the shown model and replaces mModel with it.
     */
    public static void taskListUpdated(ArrayList<ModelTask> pList) {
        if (TaskSNSActivity.S_INSTANCE != null) {
            for (ModelTask task : pList) {
                // Tasks of another kind carry no mSNS and are passed over.
                if (task.mNav.mSNS != null && task.mNav.mSNS.mID == TaskSNSActivity.S_INSTANCE.mModel.mID) {
                    TaskSNSActivity.S_INSTANCE.mModel = task.mNav.mSNS;
                    break;
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here. Every other key goes to the default handling.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final View imagesWrapContainer = findViewById(R.id.images_big_wrap);
            // An open full-size viewer takes priority: back closes it, and only when it is hidden
            // does the double-press exit apply.
            if (imagesWrapContainer.getVisibility() == View.VISIBLE) {
                imagesWrapContainer.setVisibility(View.GONE);
            } else {
                backClick();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void backClick() {
        // The screen closes on a second press within 2000 ms. With the first press at 10000, a
        // press at 11500 finishes the screen, while a press at 12500 shows the hint again and
        // stores 12500.
        if ((System.currentTimeMillis() - this.mExitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次返回上级页面", Toast.LENGTH_SHORT).show();
            this.mExitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference so that taskListUpdated no longer touches this closed
        // screen.
        quitClear();
    }

    /**
     * Receives the results of doSNS requests made through mHttp.
     */
    private XHttp.XHttpDelegate mHttpDelegate = new XHttp.XHttpDelegate() {

        @Override
        public void onXHttpStart(String pModule, String pAction, XHttp.XRequestParams pParams) {}

        @Override
        public void onXHttpError(String pModule, String pAction, int pCode, String pMessage, XHttp.XRequestParams pParams) {
            Global.checkNetworkState(TaskSNSActivity.this);
            Toast.makeText(TaskSNSActivity.this, "网络不给力哦，可能会导致任务失败", Toast.LENGTH_LONG).show();
            // Only errors of the action "SNSDo" schedule a new doSNS, 7000 ms later, and
            // it runs on the Timer's thread rather than the UI thread.
            if (pAction.equals("SNSDo")) {
                Global.e(pParams.toString());
                TimerTask task = new TimerTask() {

                    @Override
                    public void run() {
                        TaskSNSActivity.this.doSNS();

                    }
                };
                new Timer().schedule(task, 7000);
            }
        }

        @Override
        public void onXHttpSuccess(String pModule, String pAction, int pCode, String pMsg, JSONObject pReturnData, XHttp.XRequestParams pParams) {
            // ERR_INCENTIVE_TIME shows the server's message and keeps the screen open. Code 1
            // means the submission was accepted. Any other code is ignored.
            switch (pCode) {
            case Const.ERR_INCENTIVE_TIME:
                Toast.makeText(TaskSNSActivity.this, pMsg, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                // updateView shows the checking status as under review, so the shared model
                // reflects the submission after this screen closes.
                TaskSNSActivity.this.mModel.mStatus = Const.SNS_DO_STATUS_DOING_CHECKING;
                finish();
                // The application context lets the toast appear after finish has closed this
                // screen.
                Toast.makeText(TaskSNSActivity.this.getApplicationContext(), "提交成功，请等待审核", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    private void quitClear() {
        TaskSNSActivity.S_INSTANCE = null;
    }

    private void doSNS() {
        // Sends the task id and the comma-joined server paths to the "SNSDo" action of the "MApp"
        // module.
        XHttp.XRequestParams params = new XHttp.XRequestParams();
        params.put("sns_id", this.mModel.mID);
        String images = "";
        for (ImageUpload item : this.mUploadList) {
            // Empty slots are skipped, so slots [a, "", b, ""] give "a,b".
            if (item.mFilePath.equals("")) {
                continue;
            }
            if (images.equals("")) {
                images = item.mFilePath;
            } else {
                images += "," + item.mFilePath;
            }
        }
        params.put("images", images);
        this.mHttp.post("MApp", "SNSDo", params, this.mHttpDelegate);
    }

    private void initImagePicker() {
        // Caches on disk and decodes as RGB_565, which uses two bytes per pixel instead of four.
        // The weak memory cache lets the system reclaim the bitmaps.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(defaultOptions).memoryCache(new WeakMemoryCache());
        ImageLoaderConfiguration config = builder.build();
        this.mImageLoader = ImageLoader.getInstance();
        // The loader is a shared instance configured here; onActivityResult uses it to show each
        // picked file in its slot.
        this.mImageLoader.init(config);
        // Slot order sets both the upload order and the order of paths in doSNS.
        addUpload(R.id.image_upload_1);
        addUpload(R.id.image_upload_2);
        addUpload(R.id.image_upload_3);
        addUpload(R.id.image_upload_4);
    }

    /**
     * Both strings start as "" rather than null, because every check on a slot calls equals on
     * them.
     */
    private void addUpload(int pID) {
        ImageUpload upload = new ImageUpload();
        upload.mFile = "";
        upload.mImageView = (ImageView) findViewById(pID);
        upload.mFilePath = "";
        this.mUploadList.add(upload);
        addUploadClick(upload);
    }

    // Click picks an image for the slot, long click clears it
    private void addUploadClick(final ImageUpload pImage) {
        pImage.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pTarget) {
                // Remembers which slot opened the picker, so that onActivityResult knows which
                // slot to fill. Request code 100 must match the check there.
                TaskSNSActivity.this.mCurrentUpload = pImage;
                Intent i = new Intent(Action.ACTION_PICK);
                startActivityForResult(i, 100);
            }
        });
        pImage.mImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View pTarget) {
                pImage.mImageView.setImageResource(R.drawable.icon_upload);
                pImage.mFile = "";
                pImage.mFilePath = "";
                // After a slot is cleared, the button label depends on whether any slot still
                // holds a file.
                int emptyCount = 0;
                for (ImageUpload item : TaskSNSActivity.this.mUploadList) {
                    if (item.mFile.equals("")) {
                        emptyCount++;
                    }
                }
                if (emptyCount != TaskSNSActivity.this.mUploadList.size()) {
                    TaskSNSActivity.this.mButton.setText("马上上传");
                } else {
                    TaskSNSActivity.this.mButton.setText("请选择图片");
                }
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for request 100 with RESULT_OK changes anything. A cancelled pick leaves
        // the slot as it was.
        if ((requestCode == 100) && (resultCode == RESULT_OK)) {
            this.mButton.setText("马上上传");
            String filePath = data.getStringExtra("single_path");
            this.mImageLoader.displayImage("file://" + filePath, this.mCurrentUpload.mImageView);
            this.mCurrentUpload.mFile = filePath;
            // Drops any server path from an earlier upload of this slot, so the slot only gets a
            // new one after the new file is uploaded.
            this.mCurrentUpload.mFilePath = "";
        }
    }
}
