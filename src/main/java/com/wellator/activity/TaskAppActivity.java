/*
 * Shows one app task (icon, size, screenshots, HTML tips and description, and a numbered list of
 * incentive steps) and walks the user through downloading, installing, launching and using that
 * app to earn points. The action button picks download, install, launch or image upload from the
 * current incentive's status and type. Server replies come back through one shared XHttp delegate,
 * which rebuilds the incentive list and redraws the screen. While the screen is paused, a
 * background thread polls the foreground task every five seconds and adds use time to a per-app
 * SQLite row (app_use_log); that total is sent with each AppIncentiveDo request. quitClear closes
 * that database and sets mIsQuit under the activity's own lock, and the polling thread and the
 * retry timer check mIsQuit under the same lock before touching it.
 */
package com.wellator.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.stericson.RootTools.RootTools;
import com.wellator.broadcast.ReceiverApk;
import com.wellator.model.DB;
import com.wellator.model.ModelAccount;
import com.wellator.model.ModelApp;
import com.wellator.model.ModelImage;
import com.wellator.model.ModelIncentive;
import com.wellator.model.ModelTask;
import com.wellator.tools.Action;
import com.wellator.tools.Const;
import com.wellator.tools.ErrorLog;
import com.wellator.tools.Global;
import com.wellator.tools.WheelProgress;
import com.wellator.tools.XHttp;
import com.wellator.tools.XMath;
import com.wellator.xearn.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskAppActivity extends Activity {

    // static
    private static TaskAppActivity S_INSTANCE;

    ImageLoader mImageLoader;

    //private field
    private static final int MAX_RETRY_COUNT = 2;

    /**
     * Comes from the "app" intent extra. taskListUpdated can replace it, and incentiveUpdate
     * rebuilds its incentive list in place.
     */
    private ModelApp mModel;
    /**
     * Set by updateView to the last incentive, in list order, whose status is enable, doing, stay
     * or doing_checking. It is null when none matches, and buttonClick then falls back to plain
     * launch or install.
     */
    private ModelIncentive mCurrentIncentive;

    /**
     * Sends every server request; all replies go to mHttpDelegate.
     */
    private XHttp mHttp;

    private TaskAppReceiver mTaskAppReceiver;
    private IntentFilter mTaskAppReceiverFilter;

    /**
     * Lazily filled by getAppPackSavePath and then kept, so download, chmod, install and delete
     * all refer to the same file.
     */
    private String mApkPath;
    /**
     * True while a download or the image-upload chain is running; buttonClick ignores clicks while
     * it is set.
     */
    private boolean mButtonLocked = false;
    /**
     * Keeps the first onResume from showing the "not enough use time" toast.
     */
    private boolean mFirstStart = true;
    /**
     * Set inside the same lock that closes the database. The download loop, the polling thread and
     * the retry timer stop once they see it.
     */
    private boolean mIsQuit = false;

    /**
     * True between onResume and onPause. The polling thread runs only while it is false, and
     * showDoneAlert defers its dialog while it is false.
     */
    private boolean mAppShowing = false;
    private Button mButton;

    /**
     * Mirrors the log_ing value last written by loggingUse, so the row is written only when
     * tracking turns on or off.
     */
    private boolean mLoggingUse = false;
    /**
     * Set by incentiveDone. It makes the success dialog appear on the next onResume if the screen
     * was hidden when the incentive finished.
     */
    private boolean mNeedShowDoneAlert = false;

    /**
     * The slot whose image was tapped last; onActivityResult writes the picked file into it.
     */
    private ImageUpload mCurrentUpload;
    // upload
    private ArrayList<ImageUpload> mUploadList = new ArrayList<ImageUpload>();

    //back key
    private long mExitTime = 0;
    /**
     * Counts download attempts since the last button click; compared against MAX_RETRY_COUNT.
     */
    private int mRetryCount = 0;

    /**
     * The full-size gallery views are built on the first showBigImages call only; later calls just
     * scroll.
     */
    private boolean mBigImagesShowed = false;

    //CHILD CLASS
    public class TaskAppReceiver extends BroadcastReceiver {
        /**
         * Registered in onCreate and unregistered in quitClear. It reacts only when the
         * broadcast's "package" extra equals this task's package. An add counts install_succ and
         * then launches the app; a replace only launches it.
         */
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            String packageName = pIntent.getExtras().getString("package");

            if (packageName.equals(mModel.mPackage)) {
                if (ReceiverApk.PACKAGE_ADDED.equals(pIntent.getAction())) {
                    installSucc();
                } else if (ReceiverApk.PACKAGE_REMOVED.equals(pIntent.getAction())) {

                } else if (ReceiverApk.PACKAGE_REPLACED.equals(pIntent.getAction())) {
                    startApp();
                }
            }
        }
    }


    /**
     * One image slot for deep-use tasks. mFile is the picked local path and mFilePath is the path
     * the server returned; each is "" when not set.
     */
    protected class ImageUpload {
        public String mFile;
        public String mFilePath;
        public ImageView mImageView;
    }


    /**
     * Handles the replies to every request this screen sends: incentive reports, counters and the
     * point fetch.
     */
    private XHttp.XHttpDelegate mHttpDelegate = new XHttp.XHttpDelegate() {
        @Override
        public void onXHttpStart(String pModule, String pAction, XHttp.XRequestParams pParams) {

        }


        // Every failed request shows the network toast, but only AppIncentiveDo is retried. Each
        // failed retry schedules one more, so the report repeats every seven seconds until it
        // succeeds or the screen closes.
        @Override
        public void onXHttpError(String pModule, String pAction, int pCode, String pMessage, XHttp.XRequestParams pParams) {
            Global.checkNetworkState(TaskAppActivity.this);
            Toast.makeText(TaskAppActivity.this, "网络不给力哦，可能会导致任务失败", Toast.LENGTH_LONG).show();
            if (pAction.equals("AppIncentiveDo")) {
                Global.e(pParams.toString());
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // the screen may have closed meanwhile, and with it the use-time database
                        synchronized (TaskAppActivity.this) {
                            if (!mIsQuit) {
                                doIncentive();
                            }
                        }
                    }
                };
                // A new single-use Timer is created per failure; its thread fires once, 7000 ms
                // later.
                Timer timer = new Timer();
                timer.schedule(task, 7000);
            }
        }


        @Override
        public void onXHttpSuccess(String pModule, String pAction, int pCode, String pMsg, JSONObject pReturnData, XHttp.XRequestParams pParams) {
            // Code 1 means success and is dispatched by action name. ERR_INCENTIVE_TIME shows the
            // server's own message, and any other code is ignored.
            switch (pCode) {
                case 1:
                    try {
                        JSONObject data = pReturnData.getJSONObject("data");
                        if (data != null) {
                            if (pAction.equals("AppIncentiveDo")) {
                                // The reply carries the full incentive array, the new status and
                                // the pull flag; incentiveUpdate replaces the model's list and
                                // redraws.
                                incentiveUpdate(data.getJSONArray("incentive"), data.getInt("new_status"), data.getBoolean("pull_enable"));
                            } else if (pAction.equals("GetPoint")) {
                                // Only the stored point balance changes; the screen is not
                                // redrawn.
                                pointDataUpdated(data);
                            }
                        }
                    } catch (JSONException e) {
                        ErrorLog.getInstance(TaskAppActivity.this).log(e.toString());
                    }
                    break;
                case Const.ERR_INCENTIVE_TIME:
                    Toast.makeText(TaskAppActivity.this, pMsg, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Called with a refreshed task list. If this screen is open, mModel is swapped for the first
     * task whose app has the same mID. The view is not redrawn here, so the new data shows at the
     * next updateView.
     */
    public static void taskListUpdated(ArrayList<ModelTask> pList) {
        if (S_INSTANCE != null) {
            for (ModelTask task : pList) {
                if (task.mNav.mApp != null && task.mNav.mApp.mID == S_INSTANCE.mModel.mID) {
                    S_INSTANCE.mModel = task.mNav.mApp;
                    return;
                }
            }
        }
    }


    /**
     * The order matters. mModel comes first, the database must exist before any use-time query,
     * and updateView runs last because it needs mButton and the incentive list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        S_INSTANCE = this;
        setContentView(R.layout.activity_task_app);

        // The database name, every use-log query and the save path all depend on mModel.mID, so
        // the model must be read before anything else.
        mModel = getIntent().getParcelableExtra("app");

        //must come before loggingUse
        DB.newInstance(this, "task_app_" + mModel.mID);
        loggingUse(false);

        SmartImageView icon = (SmartImageView) findViewById(R.id.icon);
        TextView title = (TextView) findViewById(R.id.title);
        TextView size = (TextView) findViewById(R.id.size);

        icon.setImageUrl(mModel.mURLIcon);
        title.setText(mModel.mName);

        // realSize
        int sizeKb = mModel.mSize / 1024;
        // mSize is in bytes and is divided down with integer division. Example: 800000 bytes gives
        // 781 kb, shown as "781 kb"; 5242880 bytes gives 5120 kb, which is at least 1024, so it is
        // shown as "5.00 mb".
        if (sizeKb < 1024) {
            size.setText("大小:" + sizeKb + " kb");
        } else {
            // Derived from the already-truncated kb value, so megabytes are computed from whole
            // kilobytes and printed to two decimals.
            float sizeMb = (float) (sizeKb / 1024.0);
            size.setText("大小:" + String.format("%.2f", sizeMb) + " mb");
        }

        //back action
        TextView navLeft = (TextView) findViewById(R.id.nav_left);
        navLeft.setText(mModel.mName);
        navLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tips = (TextView)findViewById(R.id.tips);
        // Tips and description arrive as HTML and are rendered with Html.fromHtml.
        tips.setText(Html.fromHtml(mModel.mTips));

        TextView desc = (TextView) findViewById(R.id.desc);
        desc.setText(Html.fromHtml(mModel.mDesc));

        // setup  receiver
        mTaskAppReceiver = new TaskAppReceiver();
        // Listens for the three package actions named by ReceiverApk; onReceive filters them by
        // package name.
        mTaskAppReceiverFilter = new IntentFilter();
        mTaskAppReceiverFilter.addAction(ReceiverApk.PACKAGE_ADDED);
        mTaskAppReceiverFilter.addAction(ReceiverApk.PACKAGE_REMOVED);
        mTaskAppReceiverFilter.addAction(ReceiverApk.PACKAGE_REPLACED);

        //button
        mButton = (Button) findViewById(R.id.button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pTarget) {
                buttonClick();
            }
        });

        // Paired with unregisterReceiver in quitClear, which runs from onDestroy.
        registerReceiver(mTaskAppReceiver, mTaskAppReceiverFilter);

        //add image
        LinearLayout images = (LinearLayout) findViewById(R.id.images);
        // A gap of 1 dp, converted to pixels, for the thumbnail strip.
        int itemPadding = XMath.Dp2Px(TaskAppActivity.this, 1);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float screenWidth = dm.widthPixels;
        // Two thumbnails fit across the screen, less three gaps. Example: width 1080 px with a 3
        // px gap gives (1080 - 9) / 2 = 535 px per image.
        int width = (int) ((screenWidth - itemPadding * 3) / 2);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
        imageParams.setMargins(itemPadding, 0, itemPadding, 0);
        int i = 0;
        for (ModelImage imgModel : mModel.mURLImages) {
            SmartImageView newImageView = new SmartImageView(TaskAppActivity.this);
            newImageView.setImageResource(R.drawable.icon_default_big);
            newImageView.setImageUrl(imgModel.mImage);
            newImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            images.addView(newImageView, imageParams);
            // The index lets a tap open the full-size gallery scrolled to the same picture.
            newImageView.setOnClickListener(new ShowBigImagesClick(i));
            i++;
        }

        mHttp = new XHttp(this);
        mHttpDelegate.setContext(this);

        //set the view switcher
        ViewSwitcher viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
        // Child 0 is shown first; deepUse switches to child 1 when no upload image has been
        // picked.
        viewSwitcher.setDisplayedChild(0);

        // Sets up the four upload slots before updateView runs.
        initImagePicker();
        updateView();
    }

    /**
     * Carries a screenshot's position into showBigImages.
     */
    private class ShowBigImagesClick implements View.OnClickListener {

        private int mIndex = 0;

        public ShowBigImagesClick(int pIndex) {
            mIndex = pIndex;
        }

        @Override
        public void onClick(View view) {
            showBigImages(mIndex);
        }
    }

    /**
     * Shows the full-size overlay and scrolls it to the tapped screenshot. Each image is the
     * screen width less two gaps. Example: 1080 px with a 3 px gap gives 1074 px, so index 2
     * scrolls to 2148.
     */
    private void showBigImages(int pIndex) {

        final View imagesWrapContainer = findViewById(R.id.images_big_wrap);
        imagesWrapContainer.setVisibility(View.VISIBLE);
        int itemPadding = XMath.Dp2Px(TaskAppActivity.this, 1);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float screenWidth = dm.widthPixels;
        int width = (int) (screenWidth - itemPadding * 2);

        // Builds the full-size views once; they stay in the container for the activity's life.
        if (!mBigImagesShowed) {
            final LinearLayout imagesContainer = (LinearLayout) findViewById(R.id.images_big);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(itemPadding, 0, itemPadding, 0);
            for (ModelImage imgModel : mModel.mURLImages) {
                SmartImageView newImageView = new SmartImageView(TaskAppActivity.this);
                newImageView.setImageResource(R.drawable.icon_default_big);
                newImageView.setImageUrl(imgModel.mImage);
                newImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imagesContainer.addView(newImageView, params);
                newImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping any full-size image closes the overlay; the back key does the
                        // same in onKeyDown.
                        imagesWrapContainer.setVisibility(View.GONE);
                    }
                });
            }
            mBigImagesShowed = true;
            imagesWrapContainer.setScrollX(pIndex * width);
        } else {
            imagesWrapContainer.setScrollX(pIndex * width);
        }
    }


    /**
     * Rebuilds the step list from mModel.mIncentive on each call: rows alternate background
     * colours, a step's connector lines are coloured by status, mCurrentIncentive is chosen again,
     * and the button's label and enabled state are set from it.
     */
    private void updateView() {
        LinearLayout incentiveContainer = (LinearLayout) findViewById(R.id.incentive_container);
        incentiveContainer.removeAllViews();
        int index = 1;
        boolean incentiveRowA = true;
        // Holds the colour resource of the previous row's status. A row's top line uses the
        // previous row's colour and its bottom line uses its own. The first row's top line and the
        // last row's bottom line are transparent.
        int colorLine = 0;
        int incentiveCount = mModel.mIncentive.size();
        // Cleared first so that a list with no active step leaves it null.
        mCurrentIncentive = null;

        // The pull-enable warning is checked only while the first (install) incentive is not yet
        // done.
        boolean firstIncentiveDone = false;
        for (ModelIncentive incentive : mModel.mIncentive) {

            if (incentive.mType == Const.INCENTIVE_TYPE_FIRST && incentive.mStatus == Const.INCENTIVE_STATUS_DONE) {
                firstIncentiveDone = true;
            }

            // show status
            if (incentive.mStatus == Const.INCENTIVE_STATUS_ENABLE || incentive.mStatus == Const.INCENTIVE_STATUS_DOING || incentive.mStatus == Const.INCENTIVE_STATUS_STAY || incentive.mStatus == Const.INCENTIVE_STATUS_DOING_CHECKING) {
                // The loop does not break, so if several steps are active the last one wins.
                mCurrentIncentive = incentive;
            }

            View v = getLayoutInflater().inflate(R.layout.incentive_row, incentiveContainer, false);
            if (incentiveRowA) {
                v.setBackgroundColor(getResources().getColor(R.color.incentive_row_a));
            } else {
                v.setBackgroundColor(getResources().getColor(R.color.incentive_row_b));
            }

            View lineTop = v.findViewById(R.id.line_top);
            View lineBottom = v.findViewById(R.id.line_bottom);
            TextView step = (TextView) v.findViewById(R.id.step);
            TextView title = (TextView) v.findViewById(R.id.title);
            TextView point = (TextView) v.findViewById(R.id.point);
            TextView date = (TextView) v.findViewById(R.id.date);

            title.setText(incentive.mTitle);
            point.setText("+" + incentive.mPoint);
            if (incentive.mDate != null) {
                date.setText(incentive.mDate);
            }

            // A dialog is opened for each incentive with a non-empty status message, every time
            // the list is rebuilt.
            if (incentive.mStatusMsg != null && !incentive.mStatusMsg.equals("")) {
                new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("温馨提示")
                        .setContentText(incentive.mStatusMsg)
                        .show();
            }

            // color
            if (index == 1) {
                lineTop.setBackgroundColor(getResources().getColor(R.color.trans));
            } else {
                lineTop.setBackgroundColor(getResources().getColor(colorLine));
            }
            step.setText(index + "");
            switch (incentive.mStatus) {
                case Const.INCENTIVE_STATUS_DISABLE:
                case Const.INCENTIVE_STATUS_DONE_DISABLE:
                    colorLine = R.color.incentive_disable;
                    step.setBackgroundDrawable(getResources().getDrawable(R.drawable.incentive_disable));
                    step.setTextColor(getResources().getColor(R.color.incentive_disable));
                    break;
                case Const.INCENTIVE_STATUS_ENABLE:
                case Const.INCENTIVE_STATUS_STAY:
                case Const.INCENTIVE_STATUS_DOING:
                    colorLine = R.color.incentive_doing;
                    step.setBackgroundDrawable(getResources().getDrawable(R.drawable.incentive_doing));
                    step.setTextColor(getResources().getColor(R.color.incentive_doing));
                    title.setTextColor(getResources().getColor(R.color.incentive_title_doing));
                    point.setTextColor(getResources().getColor(R.color.incentive_point_doing));
                    break;
                case Const.INCENTIVE_STATUS_DOING_CHECKING:
                    colorLine = R.color.incentive_doing_checking;
                    step.setBackgroundDrawable(getResources().getDrawable(R.drawable.incentive_doing_checking));
                    step.setTextColor(getResources().getColor(R.color.incentive_doing_checking));
                    title.setTextColor(getResources().getColor(R.color.incentive_title_doing_checking));
                    point.setTextColor(getResources().getColor(R.color.incentive_point_doing_checking));
                    break;
                case Const.INCENTIVE_STATUS_DONE:
                    colorLine = R.color.incentive_done;
                    step.setBackgroundDrawable(getResources().getDrawable(R.drawable.incentive_done));
                    step.setTextColor(getResources().getColor(R.color.incentive_done));
                    title.setTextColor(getResources().getColor(R.color.incentive_title_done));
                    point.setTextColor(getResources().getColor(R.color.incentive_point_done));
                    // Finished steps show a check mark instead of their number.
                    step.setText("\u2713");
                    break;
                default:
                    break;
            }
            //fonts
            step.setTypeface(Global.getNumberTypeFace(this));
            point.setTypeface(Global.getNumberTypeFace(this));

            // index counts from 1, so it equals incentiveCount on the last row.
            if (incentiveCount == index) {
                lineBottom.setBackgroundColor(getResources().getColor(R.color.trans));
            } else {
                lineBottom.setBackgroundColor(getResources().getColor(colorLine));
            }
            incentiveContainer.addView(v);

            if (incentiveRowA) {
                incentiveRowA = false;
            } else {
                incentiveRowA = true;
            }
            index++;
        }


        // Before the first step is done, the pull flag decides whether the "sold out for today"
        // banner and dialog appear.
        if (!firstIncentiveDone) {  // pull status only matters before the app is installed
            View pullEnableFalse = findViewById(R.id.pull_enable_false);
            // findViewById gives null when the layout lacks this view, and the block is then
            // skipped.
            if (pullEnableFalse != null) {
                if (mModel.mPullEnable) {
                    pullEnableFalse.setVisibility(View.GONE);
                } else {
                    pullEnableFalse.setVisibility(View.VISIBLE);
                    new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("温馨提示")
                            .setContentText("该任务今天已经被其他用户抢光啦，过了0点会重新开放，再等等吧!")
                            .show();
                }
            }
        }


        //button
        mButton.setEnabled(true);
        // The label depends on the current status, whether the right version is installed
        // (isAppInstalled), and the incentive type. buttonClick makes its own choice of action, so
        // label and action are set in two separate switches.
        if (mCurrentIncentive != null) {
            switch (mCurrentIncentive.mStatus) {
                case Const.INCENTIVE_STATUS_DOING_CHECKING:
                    mButton.setEnabled(false);
                    mButton.setText("等待审核");
                    break;

                case Const.INCENTIVE_STATUS_ENABLE:
                    if (isAppInstalled()) {
                        if (mCurrentIncentive.mType == Const.INCENTIVE_TYPE_DEEP) {
                            mButton.setText("深度使用");
                        } else {
                            mButton.setText("立即签到");
                        }
                    } else {
                        if (mCurrentIncentive.mType == Const.INCENTIVE_TYPE_FIRST) {
                            mButton.setText("立即安装");
                        } else {
                            mButton.setText("重新安装");
                        }
                    }
                    break;

                case Const.INCENTIVE_STATUS_DOING:
                    if (mCurrentIncentive.mType == Const.INCENTIVE_TYPE_DEEP) {
                        mButton.setText("深度使用");
                    } else if (isAppInstalled()) {
                        mButton.setText("继续体验");
                    } else {
                        if (mCurrentIncentive.mType == Const.INCENTIVE_TYPE_FIRST) {
                            mButton.setText("立即安装");
                        } else {
                            mButton.setText("重新安装");
                        }
                    }
                    break;

                case Const.INCENTIVE_STATUS_STAY:
                    if (isAppInstalled()) {
                        mButton.setText("继续体验(任务未开始,体验无奖励)");
                    } else {
                        if (mCurrentIncentive.mType == Const.INCENTIVE_TYPE_FIRST) {
                            mButton.setText("立即安装");
                        } else {
                            mButton.setText("重新安装");
                        }
                    }
                    break;

                case Const.INCENTIVE_STATUS_DONE:
                    mButton.setText("继续体验");
                    break;

                default:
                    break;
            }
        } else {
            // With no active incentive the button can still relaunch an installed app; otherwise
            // the task is shown as ended and the button is disabled.
            if (isAppInstalled()) {
                mButton.setText("继续体验");
            } else {
                mButton.setEnabled(false);
                mButton.setText("该任务已结束");
            }
        }
    }

    //BUTTON
    private void buttonClick() {
        // Clicks are ignored while a download or upload holds the lock.
        if (!mButtonLocked) {
            // Each click starts a fresh round of at most MAX_RETRY_COUNT downloads.
            mRetryCount = 0;

            if (mCurrentIncentive != null) {
                switch (mCurrentIncentive.mStatus) {
                    case Const.INCENTIVE_STATUS_ENABLE:
                    case Const.INCENTIVE_STATUS_STAY:
                        if (isAppInstalled()) {
                            // Deep-use incentives whose app is installed go to image upload
                            // instead of a launch.
                            if (mCurrentIncentive.mType == Const.INCENTIVE_TYPE_DEEP) {
                                deepUse();
                            } else {
                                startApp();
                            }
                        } else {
                            installApp();
                        }
                        break;

                    case Const.INCENTIVE_STATUS_DOING:
                        if (isAppInstalled()) {
                            startApp();
                        } else {
                            installApp();
                        }
                        break;
                    default:
                        break;
                }
            } else {
                if (isAppInstalled()) {
                    startApp();
                } else {
                    installApp();
                }
            }
        }
    }

    /**
     * Counts the empty slots. If all four are empty, it shows a toast and switches to the upload
     * view. Otherwise it starts the upload chain at slot 0. Example: slots 1 and 3 picked gives
     * emptyCount 2, which is not 4, so the upload starts.
     */
    private void deepUse() {
        int emptyCount = 0;
        for (ImageUpload item : mUploadList) {
            if (item.mFile.equals("")) {
                emptyCount++;
            }
        }
        if (emptyCount == mUploadList.size()) {
            Toast.makeText(TaskAppActivity.this, "请上传图片", Toast.LENGTH_SHORT).show();
            ViewSwitcher viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
            viewSwitcher.setDisplayedChild(1);
        } else {
            uploadImage(0, mUploadList);
            mButtonLocked = true;
        }
    }

    /**
     * Uploads the slots one after another. Each next call starts from the previous success
     * callback, and empty slots are skipped. Past the end it unlocks the button and sends
     * doIncentive with the collected paths. Any failure stops the chain and unlocks, while slots
     * already uploaded keep their mFilePath. Example: [a, "", c, ""] uploads a, skips slot 1,
     * uploads c, skips slot 3, and reaches index 4.
     */
    private void uploadImage(final int pIndex, final ArrayList<ImageUpload> pFileList) {
        if (pIndex >= pFileList.size()) {
            mButtonLocked = false;
            doIncentive();
        } else {
            final ImageUpload image = pFileList.get(pIndex);
            // An empty slot is skipped by recursing at once, without a request or a progress view.
            if (image.mFile.equals("")) {
                uploadImage(pIndex + 1, pFileList);
            } else {
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();


                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                final RelativeLayout rootView = (RelativeLayout) findViewById(R.id.root_view);
                final WheelProgress progressView = new WheelProgress(rootView, layoutParams);
                // Shows the 1-based slot position over the total slot count, so empty slots still
                // count, as in "3/4".
                progressView.message("奋力上传图片中(" + (pIndex + 1) + "/" + pFileList.size() + ")...").show();

                try {
                    // RequestParams.put with a File throws FileNotFoundException when the file is
                    // gone. The chain then stops and asks the user to pick again.
                    params.put("image", new File(image.mFile));
                } catch (FileNotFoundException e) {
                    ErrorLog.getInstance(TaskAppActivity.this).log(e.toString());
                    progressView.dismiss();
                    mButtonLocked = false;
                    Toast.makeText(TaskAppActivity.this, "图片读取失败，请重新选择图片", Toast.LENGTH_SHORT).show();
                    return;
                }

                params.put("token", Const.TOKEN_UPLOAD);
                params.put("udid", XHttp.getUDID(TaskAppActivity.this));
                // The multipart post carries the image, the upload token and the device UDID.
                client.post(Const.URL_UPLOAD, params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        progressView.dismiss();
                        String response = new String(responseBody);

                        try {
                            JSONObject data = new JSONObject(response);
                            // A code other than 1 shows the server's message and ends the chain
                            // with the button unlocked.
                            if (data.getInt("code") != 1) {
                                Toast.makeText(TaskAppActivity.this, data.getString("message"), Toast.LENGTH_SHORT).show();
                                mButtonLocked = false;
                            } else {
                                // This server path is what doIncentive later joins into the
                                // "images" parameter.
                                image.mFilePath = data.getJSONObject("data").getString("file_path");
                                uploadImage(pIndex + 1, pFileList);
                            }
                        } catch (JSONException e) {
                            ErrorLog.getInstance(TaskAppActivity.this).log(e.toString());
                            e.printStackTrace();
                            mButtonLocked = false;
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        progressView.dismiss();
                        mButtonLocked = false;
                        Toast.makeText(TaskAppActivity.this, "网络不给力哦，可能会导致任务失败", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        super.onProgress(bytesWritten, totalSize);
                        // Percent of the request body sent. Example: 51200 of 204800 bytes gives
                        // 25.
                        int progress = (int) (bytesWritten * 100.0 / totalSize);
                        progressView.progress(progress);
                    }

                });
            }
        }
    }


    //DOWNLOAD
    private class DownloadFileAsync extends AsyncTask<String, String, String> {

        /**
         * Progress overlay created by the constructor and dismissed in onEnd.
         */
        private WheelProgress mProgressView;

        /**
         * Runs where the task is created, from downloadApp. It locks the button and shows the
         * progress overlay before the background work starts.
         */
        public DownloadFileAsync() {
            mButtonLocked = true;

            //loading view
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            RelativeLayout rootView = (RelativeLayout) findViewById(R.id.root_view);
            mProgressView = new WheelProgress(rootView, layoutParams);
            mProgressView.message("奋力下载" + mModel.mName + "中...").show();
        }

        /**
         * Streams mURLPack into getAppPackSavePath in 1 KB chunks and publishes a percentage after
         * each chunk.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(mModel.mURLPack);
                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
                // Asks for an uncompressed body, so the bytes written and the reported content
                // length count the same thing.
                ucon.setRequestProperty("Accept-Encoding", "identity");
                ucon.setRequestProperty("Connection", "keep-alive");
                ucon.setRequestProperty("Accept-Ranges", "bytes");
                ucon.setRequestMethod("GET");
                ucon.setDoInput(true);
                ucon.connect();

                // Used as the denominator for progress.
                int lengthOfFile = ucon.getContentLength();
                InputStream is = ucon.getInputStream();
                // Overwrites any earlier file at the same path.
                FileOutputStream outStream = new FileOutputStream(new File(getAppPackSavePath()));

                long total = 0;
                byte data[] = new byte[1024];
                int count;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((count = is.read(data)) > 0) {

                    // Checked once per chunk. Closing the screen stops the transfer and leaves a
                    // partial file; installApp later deletes any file shorter than mSize.
                    if (mIsQuit) {
                        ucon.disconnect();
                        outStream.close();
                        return null;
                    }

                    total += count;
                    // Example: 500000 of 2000000 bytes gives "25", which onProgressUpdate parses
                    // back into an int.
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    outStream.write(data, 0, count);
                }

                outStream.close();
                is.close();
                ucon.disconnect();

            } catch (Exception e) {
                // Failures are only logged. onPostExecute still runs, and installApp decides what
                // to do from whether the file exists and how long it is.
                ErrorLog.getInstance(TaskAppActivity.this).log(e.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            int per = Integer.parseInt(values[0]);
            mProgressView.progress(per);

            super.onProgressUpdate(values);
        }

        /**
         * Runs on the UI thread once the background work returns, whether or not the download
         * finished.
         */
        @Override
        protected void onPostExecute(String unused) {
            onEnd();

            try {
                // readable by the installer, writable by this app alone
                Runtime.getRuntime().exec(new String[] {"chmod", "644", getAppPackSavePath()});

                File apkFile = new File(getAppPackSavePath());
                if (apkFile.exists()) {
                    // download_succ is counted only when the file holds at least mSize bytes.
                    if (apkFile.length() >= mModel.mSize) {
                        updateCount_DownloadSucc();
                    }
                }
            } catch (IOException e) {
                ErrorLog.getInstance(TaskAppActivity.this).log(e.toString());
            }
            // Either opens the installer or, if the file is missing, starts the next download
            // attempt.
            installApp();
            super.onPostExecute(unused);
        }

        private void onEnd() {
            mProgressView.dismiss();
            mButtonLocked = false;
        }

    }

    /**
     * The request counter is sent before the transfer begins.
     */
    private void downloadApp() {
        updateCount_DownloadRequest();
        new DownloadFileAsync().execute();
    }


    /**
     * Runs a root shell that makes the file world-readable and writable and runs pm install -r on
     * it. It returns true only when the shell exits with code 0, and false on any other code or
     * exception.
     */
    public boolean silentInstall(File file) {
        boolean result;
        try {
            Process proc = Runtime.getRuntime().exec("su");
            OutputStream os = proc.getOutputStream();
            DataOutputStream osr = new DataOutputStream(os);
            osr.writeBytes("chmod 777 " + file.getPath() + "\n");
            // The library path is set for that one pm command.
            osr.writeBytes("LD_LIBRARY_PATH=/vendor/lib:/system/lib pm install -r " + file.getPath() + "\n");
            osr.flush();
            os.close();
            osr.close();
            proc.waitFor();
            int ret = proc.exitValue();
            Global.e("++++" + ret);
            if (ret == 0) {
                result = true;
            } else if (ret == 1) {
                result = false;
            } else {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLog.getInstance(this).log(e.toString());
            result = false;
        }
        return result;
    }

    /**
     * Makes the saved APK readable to the system installer, then opens it with a VIEW intent of
     * the package-archive MIME type.
     */
    private void jumpInstall(File apkFile) {
        try {
            Runtime.getRuntime().exec(new String[] {"chmod", "644", getAppPackSavePath()});
        } catch (IOException e) {
            ErrorLog.getInstance(this).log(e.toString());
            e.printStackTrace();
        }

        // installApp passes the file at getAppPackSavePath, so the chmod above and this intent
        // point at the same APK.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(apkFile),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * @return true if the installer was opened, false if a download was started or the retries ran out
     */
    private boolean installApp() {
        // Stays false unless the installer is opened.
        boolean installerOpened = false;
        File apkFile = new File(getAppPackSavePath());

        if (apkFile.exists()) {
            // A file shorter than mSize counts as incomplete. After a successful delete, the
            // nested call takes the missing-file branch.
            if (apkFile.length() < mModel.mSize) {
                // a short file counts as a failed download
                apkFile.delete();
                installerOpened = installApp();
            } else {
                // install_request is counted each time the installer is opened.
                updateCount_InstallRequest();
                jumpInstall(apkFile);
                installerOpened = true;
            }
        } else {
            // See MAX_RETRY_COUNT: the network alert replaces a third download within one click.
            if (mRetryCount == MAX_RETRY_COUNT) {
                showNetworkAlert();
            } else {
                mRetryCount++;
                downloadApp();
            }
        }

        return installerOpened;
    }

    private void showNetworkAlert() {
        String msg = "亲，网络相当不给力呀，妈妈从小就告诉我，查一下网络情况是不会怀孕的呀！";
        new SweetAlertDialog(TaskAppActivity.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("网络不给力!")
                .setContentText(msg)
                .show();
    }

    /**
     * Computed once per activity. Example: id 12, mVs 3 and mVsName "1.2" give
     * "xearn_12.3.1.2.apk". It goes on external storage when RootTools reports room for mSize
     * bytes there, and in the app cache directory otherwise.
     */
    private String getAppPackSavePath() {
        if (mApkPath == null || mApkPath.length() == 0) {
            String name = "xearn_" + mModel.mID + "." + mModel.mVs + "." + mModel.mVsName + ".apk";
            // The space check runs only on the first call, so a later change in free space does
            // not move the file.
            boolean hasEnoughSpace = RootTools.hasEnoughSpaceOnSdCard(mModel.mSize);
            if (hasEnoughSpace) {
                mApkPath = Environment.getExternalStorageDirectory().getPath() + "/" + name;
            } else {
                mApkPath = getCacheDir() + "/" + name;
            }
        }

        return mApkPath;
    }


    /**
     * The launch always runs on the UI thread, whichever thread calls it.
     */
    private void startApp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doStartApp();
            }
        });
    }

    /**
     * Deletes the downloaded APK and, for a non-deep incentive that is still enabled, reports it
     * with the current use time. It then opens the app's launcher activity if the package has one.
     */
    private void doStartApp() {
        // delete the file
        if (mCurrentIncentive != null) {
            // The installer has already used the file, so it is removed on every launch that has
            // an active incentive.
            File apkFile = new File(getAppPackSavePath());
            if (apkFile.exists()) {
                apkFile.delete();
            }
            switch (mCurrentIncentive.mStatus) {
                // Only enabled non-deep steps are reported from here; deep steps are reported
                // after their images upload.
                case Const.INCENTIVE_STATUS_ENABLE:
                    if (mCurrentIncentive.mType != Const.INCENTIVE_TYPE_DEEP) {
                        doIncentive();
                    }
                    break;

                default:
                    break;
            }
        }

        // getLaunchIntentForPackage returns null when the package has no launcher activity, and
        // nothing is launched then.
        Intent intent = getPackageManager().getLaunchIntentForPackage(mModel.mPackage);

        if (intent != null) {
            // Clears the four one-shot flags so the remaining-time toasts can appear again during
            // this session.
            mShowRemain[3] = mShowRemain[2] = mShowRemain[1] = mShowRemain[0] = 0;
            updateView();
            startActivity(intent);
        }
    }

    /**
     * Reached from the receiver when this task's package is added.
     */
    private void installSucc() {
        updateCount_InstallSucc();
        startApp();
    }

    /**
     * Returning to the screen reports a non-deep incentive once enough use time has built up.
     * Example: mUseSeconds 180 and a stored total of 200 send doIncentive. A doing incentive with
     * too little time shows a toast instead, except on the first resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mAppShowing = true;
        // getUseTime reads only log_total, which updateUseTime advanced while the app was in
        // front.
        if (mCurrentIncentive != null && getUseTime() >= mCurrentIncentive.mUseSeconds && mCurrentIncentive.mType != Const.INCENTIVE_TYPE_DEEP) {
            doIncentive();
        } else if (mCurrentIncentive != null && mCurrentIncentive.mType != Const.INCENTIVE_TYPE_DEEP && mCurrentIncentive.mStatus == Const.INCENTIVE_STATUS_DOING && isAppInstalled() && !mFirstStart) {
            Toast.makeText(TaskAppActivity.this, "体验时间不够，请点击继续体验", Toast.LENGTH_SHORT).show();
        }
        // Cleared after the check so only the first resume skips the toast.
        mFirstStart = false;
        // Refreshes the point balance on each return to the screen.
        getPointData();
        showDoneAlert();
    }


    /**
     * Each pause starts a new polling thread (checkAppRunning); that thread exits when the screen
     * resumes or closes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mAppShowing = false;
        checkAppRunning();
    }

    /**
     * Shows the success dialog only while the screen is visible; otherwise it sets the flag, and
     * the next onResume shows it.
     */
    private void showDoneAlert() {
        if (!mAppShowing) {
            mNeedShowDoneAlert = true;
        } else {
            if (mNeedShowDoneAlert) {

                String succMsg = "好厉害!妈妈从小就告诉我，亲嘴会怀孕，但多做几个任务是绝对不会怀孕的哦!亲(:加勒个油哈！";

                new SweetAlertDialog(TaskAppActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("成功啦!")
                        .setContentText(succMsg)
                        .show();

                mNeedShowDoneAlert = false;
            }
        }
    }


    /**
     * Back first closes the full-size gallery, and otherwise needs a second press to leave.
     * Returning true keeps the default back handling from also running.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            View imagesWrapContainer = findViewById(R.id.images_big_wrap);
            if (imagesWrapContainer.getVisibility() == View.VISIBLE) {
                imagesWrapContainer.setVisibility(View.GONE);
            } else {
                backClick();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void backClick() {
        // A press more than 2000 ms after the last one only shows the toast and records the time;
        // a press within 2000 ms finishes the activity.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次返回上级页面", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }


    /**
     * Cleanup runs after the framework's own onDestroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        quitClear();
    }

    /**
     * Tears down the screen: it unregisters the receiver once, clears S_INSTANCE, and closes the
     * use-time database.
     */
    private void quitClear() {
        // The field is nulled so a second call does not unregister twice.
        if (mTaskAppReceiver != null) {
            unregisterReceiver(mTaskAppReceiver);
            mTaskAppReceiver = null;
        }

        S_INSTANCE = null;

        //db usetime
        synchronized (this) {
            // Closing the database and setting mIsQuit in one block means a thread that holds the
            // lock and sees mIsQuit false still has an open database.
            DB.close("task_app_" + mModel.mID);
            mIsQuit = true;
        }
    }


    /**
     * Returns the stored log_total in seconds, or 0 when the app has no row yet. Time since
     * log_start is not included until updateUseTime runs.
     */
    private int getUseTime() {
        String sql = "SELECT * FROM app_use_log WHERE app_id = ?";
        Cursor data = getDB().rawQuery(sql, new String[]{mModel.mID + ""});
        if (data.moveToFirst()) {
            int total = data.getInt(data.getColumnIndex("log_total"));
            data.close();
            return total;
        } else {
            data.close();
            return 0;
        }
    }

    /**
     * Turns tracking on or off and writes only when the state changes. An existing row gets
     * log_ing and log_start set, or both zeroed, while log_total is kept. A missing row is
     * inserted with log_total 0.
     */
    private void loggingUse(boolean pLogging) {
        if (mLoggingUse != pLogging) {
            mLoggingUse = pLogging;
            String sql = "SELECT * FROM app_use_log WHERE app_id = ?";
            Cursor data = getDB().rawQuery(sql, new String[]{mModel.mID + ""});
            // Epoch time in seconds, cast to int; the same unit is used for log_start.
            int time = (int) (System.currentTimeMillis() / 1000);
            if (data.moveToFirst()) {
                ContentValues values = new ContentValues();
                if (pLogging) {
                    values.put("log_ing", 1);
                    values.put("log_start", time);
                } else {
                    values.put("log_ing", 0);
                    values.put("log_start", 0);
                }
                // Only the flag and the start time change here; the accumulated total is
                // untouched.
                getDB().update("app_use_log", values, "app_id = ?", new String[]{mModel.mID + ""});
            } else {
                String str = "";
                Object[] params;
                if (pLogging) {
                    // The placeholders bind app_id and log_start, and the remaining columns are
                    // literals. The "?, 0, 0, 0" form binds only app_id, so each params array
                    // matches its placeholder count.
                    str = "?, ?, 0, 1";
                    params = new Object[]{mModel.mID + "", time};
                } else {
                    str = "?, 0, 0, 0";
                    params = new Object[]{mModel.mID + ""};
                }
                getDB().execSQL("INSERT INTO app_use_log  (app_id, log_start, log_total, log_ing) VALUES (" + str + ")", params);
            }
            data.close();
        }
    }


    // adds the time since log_start to log_total while the app is being tracked
    private void updateUseTime() {

        // Example: log_total 40, log_start 1000 and now 1005 give total 45 and start 1005. The
        // poll five seconds later adds another 5, so time accrues in steps of about five seconds.
        if (mLoggingUse) {
            String sql = "SELECT * FROM app_use_log WHERE app_id = ?";
            Cursor data = getDB().rawQuery(sql, new String[]{mModel.mID + ""});
            int time = (int) (System.currentTimeMillis() / 1000);
            if (data.moveToFirst()) {
                int start = data.getInt(data.getColumnIndex("log_start"));
                int ing = data.getInt(data.getColumnIndex("log_ing"));
                if (ing == 1) {
                    int total = data.getInt(data.getColumnIndex("log_total"));
                    // Moving log_start up to now keeps the next call from counting the same
                    // seconds twice.
                    total = total + (time - start);
                    ContentValues values = new ContentValues();
                    values.put("log_total", total);
                    values.put("log_start", time);
                    getDB().update("app_use_log", values, "app_id = ?", new String[]{mModel.mID + ""});
                }
            }
            data.close();
        }
    }

    /**
     * Installed means present with exactly the task's version name; any other version counts as
     * not installed, which shows the reinstall label.
     */
    private boolean isAppInstalled() {
        PackageInfo appInfo = Global.getPackageInfo(this, mModel.mPackage);

        if (appInfo != null && appInfo.versionName.equals(mModel.mVsName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts the polling thread only when there is an active incentive.
     */
    private void checkAppRunning() {
        if (mCurrentIncentive != null) {
            // The thread counts use time only while this app is in front and the incentive is
            // doing; any other foreground app turns tracking off, so time spent elsewhere is not
            // counted.
            Thread traverseTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    // Both flags are checked on each pass without the lock; mIsQuit is checked
                    // again inside it.
                    while (!mIsQuit && !mAppShowing) {
                        // getRunningTasks(1) lists the most recent task first, so element 0
                        // describes the foreground task.
                        List<ActivityManager.RunningTaskInfo> lr = am.getRunningTasks(1);
                        ActivityManager.RunningTaskInfo ar = lr.get(0);
                        ComponentName cn = ar.topActivity;
                        String packageName = cn.getPackageName();

                        Global.e("==>" + packageName);

                        // updateView sets mCurrentIncentive to null while it rebuilds, so it is
                        // read once; quitClear closes the database under the same lock
                        ModelIncentive incentive = mCurrentIncentive;
                        // Database work happens under the activity lock. mIsQuit is rechecked
                        // inside because quitClear may have closed the database since the loop
                        // condition was read.
                        synchronized (TaskAppActivity.this) {
                            if (mIsQuit) {
                                break;
                            }
                            // Uses the local copy, so a concurrent updateView cannot change the
                            // incentive between the null check and the status check.
                            if (packageName.equals(mModel.mPackage) && incentive != null && incentive.mStatus == Const.INCENTIVE_STATUS_DOING) {
                                loggingUse(true);
                                updateUseTime();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showRemainToast();
                                    }
                                });

                            } else {
                                // Any other foreground package, or a status other than doing,
                                // stops tracking; while tracking is already off, loggingUse writes
                                // nothing.
                                loggingUse(false);
                            }
                        }
                        // The sleep is outside the lock, so quitClear never waits the full five
                        // seconds.
                        SystemClock.sleep(5000);
                    }
                }
            });
            traverseTask.start();
        }
    }

    /**
     * Four one-shot flags: the first three are the remaining-time toasts, one per third of
     * mUseSeconds, and the fourth is the final report. doStartApp resets them.
     */
    private int[] mShowRemain = new int[4];

    /**
     * Splits the required time into thirds and shows each band's toast once. Example: mUseSeconds
     * 90 gives third 30. Remaining 70 falls in [60, 90) and uses flag 0; 40 falls in [30, 60) and
     * uses flag 1; 10 falls in [0, 30) and uses flag 2; remaining at or below 0 reports once and
     * uses flag 3.
     */
    private void showRemainToast() {
        String appName = getResources().getString(R.string.app_name);
        // Floating point, so a requirement that is not divisible by 3 still has exact band edges;
        // 100 gives bands at 33.3 and 66.6.
        float third = (float) (mCurrentIncentive.mUseSeconds / 3.0);
        int remain = mCurrentIncentive.mUseSeconds - getUseTime();

        // The branches are tested in order. A remaining time of exactly 0 with flag 2 unset shows
        // the third toast first, and the report comes on the next poll.
        if (remain < third * 3 && remain >= third * 2 && mShowRemain[0] == 0) {
            mShowRemain[0] = 1;
            Toast.makeText(TaskAppActivity.this, "亲，再体验" + remain + "秒返回" + appName + "就能拿到奖励了哦", Toast.LENGTH_SHORT).show();
        } else if (remain < third * 2 && remain >= third * 1 && mShowRemain[1] == 0) {
            mShowRemain[1] = 1;
            Toast.makeText(TaskAppActivity.this, "亲，再体验" + remain + "秒返回" + appName + "就能拿到奖励了哦", Toast.LENGTH_SHORT).show();
        } else if (remain < third * 1 && remain >= 0 && mShowRemain[2] == 0) {
            mShowRemain[2] = 1;
            Toast.makeText(TaskAppActivity.this, "亲，再体验" + remain + "秒返回" + appName + "就能拿到奖励了哦", Toast.LENGTH_SHORT).show();
        } else if (remain <= 0 && mShowRemain[3] == 0) {
            // Sends the report; the server's reply then runs incentiveUpdate.
            doIncentive();
            mShowRemain[3] = 1;
            Toast.makeText(TaskAppActivity.this, "体验完成，现在可以返回" + appName + "了!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Flags or shows the success dialog, then reports open_succ and clears the use row.
     */
    private void incentiveDone() {
        mNeedShowDoneAlert = true;
        showDoneAlert();
        // Must read the total before the update below zeroes it.
        updateCount_OpenSucc(getUseTime());
        ContentValues values = new ContentValues();
        values.put("log_ing", 0);
        values.put("log_start", 0);
        values.put("log_total", 0);
        getDB().update("app_use_log", values, "app_id = ?", new String[]{mModel.mID + ""});
    }

    /**
     * Replaces the incentive list from the server reply and publishes the model to MainActivity.
     * It runs the done or doing follow-up, then redraws.
     */
    private void incentiveUpdate(JSONArray pIncentive, int pNewStatus, boolean pPullEnable) {
        mModel.mIncentive.clear();

        for (int index = 0; index < pIncentive.length(); index++) {
            try {
                // A malformed entry is logged and skipped, so the list can come out shorter than
                // the array.
                mModel.mIncentive.add(ModelIncentive.fromJsonObject(pIncentive.getJSONObject(index)));
            } catch (JSONException e) {
                ErrorLog.getInstance(TaskAppActivity.this).log(e.toString());
            }
        }

        mModel.mPullEnable = pPullEnable;

        // The main screen is updated with the same model object.
        MainActivity.updateTaskAppInfo(mModel, TaskAppActivity.this);

        // DONE finishes the task locally; DOING counts open_request. Other statuses only redraw.
        if (pNewStatus == Const.INCENTIVE_STATUS_DONE) {
            incentiveDone();
        } else if (pNewStatus == Const.INCENTIVE_STATUS_DOING) {
            updateCount_OpenRequest();
        }

        updateView();
    }


    //INCENTIVE
    private void doIncentive() {
        // Sends the app id, the seconds recorded so far, and the uploaded image paths. It is
        // called from onResume, doStartApp, showRemainToast, the end of the upload chain and the
        // retry timer.
        XHttp.XRequestParams params = new XHttp.XRequestParams();
        params.put("app_id", mModel.mID);
        // The server receives the stored total only, not any open interval since log_start.
        params.put("use_seconds", getUseTime());
        String imageStr = "";
        // Joins the non-empty server paths with commas, skipping gaps. Example: "a.jpg", "" and
        // "c.jpg" give "a.jpg,c.jpg". With no uploads it sends "".
        for (ImageUpload item : mUploadList) {
            if (item.mFilePath.equals("")) {
                continue;
            }
            if (imageStr.equals("")) {
                imageStr = item.mFilePath;
            } else {
                imageStr += "," + item.mFilePath;
            }
        }
        params.put("images", imageStr);
        mHttp.post("MApp", "AppIncentiveDo", params, mHttpDelegate);
    }

    //UPDATE THE ANALYSE
    private void updateCount_InstallRequest() {
        // The six counter helpers differ only in the "sa" key they send.
        updateCount("install_request");
    }

    private void updateCount_InstallSucc() {
        updateCount("install_succ");
    }

    private void updateCount_DownloadRequest() {
        updateCount("download_request");
    }

    private void updateCount_DownloadSucc() {
        updateCount("download_succ");
    }

    private void updateCount_OpenRequest() {
        updateCount("open_request");
    }

    private void updateCount_OpenSucc(int pUseSeconds) {
        updateCount("open_succ", pUseSeconds);
    }

    private void updateCount(String pKey) {
        updateCount(pKey, 0);
    }

    /**
     * Every counter goes through UpdateMarketAppCount. use_seconds is 0 for all keys except
     * open_succ. Replies reach the shared delegate, so a failure shows the network toast but is
     * not retried.
     */
    private void updateCount(String pKey, int pUseSeconds) {
        XHttp.XRequestParams params = new XHttp.XRequestParams();
        params.put("app_id", mModel.mID);
        params.put("sa", pKey);
        params.put("use_seconds", pUseSeconds);
        // Sent with the same delegate as the incentive reports.
        mHttp.post("MApp", "UpdateMarketAppCount", params, mHttpDelegate);
    }


    /**
     * A GET with no parameters; the reply is handled as "GetPoint" by the delegate.
     */
    public void getPointData() {
        mHttp.get("MApp", "GetPoint", null, mHttpDelegate);
    }

    /**
     * Overwrites the stored account's point balance with the server's value. Nothing happens when
     * no account is stored or the reply lacks "point".
     */
    private void pointDataUpdated(JSONObject pObj) {
        if (pObj != null) {
            // Reads the stored account, changes only mPoint, and writes it back.
            ModelAccount account = ModelAccount.fromDB(TaskAppActivity.this);
            if (account != null) {
                try {
                    account.mPoint = pObj.getInt("point");
                    account.toDB(this);
                } catch (JSONException e) {
                    ErrorLog.getInstance(TaskAppActivity.this).log(e.toString());
                }
            }
        }
    }

    /**
     * Looks up the database by the same "task_app_" + id key used in onCreate and quitClear.
     */
    private SQLiteDatabase getDB() {
        return DB.getInstance("task_app_" + mModel.mID).getDB();
    }


    //image picker
    private void initImagePicker() {
        // Configures the shared ImageLoader singleton with disk caching, exact stretched scaling,
        // RGB_565 bitmaps and a weak memory cache.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(TaskAppActivity.this)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache());

        ImageLoaderConfiguration config = builder.build();
        // ImageLoader.getInstance returns one process-wide loader, so this configuration applies
        // wherever it is used.
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(config);

        // Slots are added in this order, and the upload chain follows it.
        addUpload(R.id.image_upload_1);
        addUpload(R.id.image_upload_2);
        addUpload(R.id.image_upload_3);
        addUpload(R.id.image_upload_4);
    }

    /**
     * Creates an empty slot for the given ImageView and wires its tap and long-press handlers.
     */
    private void addUpload(int pID) {
        final ImageUpload upload = new ImageUpload();
        // "" marks an empty slot for deepUse, uploadImage and doIncentive.
        upload.mFile = "";
        upload.mImageView = (ImageView) findViewById(pID);
        upload.mFilePath = "";
        mUploadList.add(upload);
        addUploadClick(upload);
    }

    /**
     * A tap opens the picker for this slot; a long press clears it.
     */
    private void addUploadClick(final ImageUpload pImage) {
        pImage.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembered so onActivityResult knows which slot to fill.
                mCurrentUpload = pImage;
                Intent i = new Intent(Action.ACTION_PICK);
                // Request code 100 is the one onActivityResult checks.
                startActivityForResult(i, 100);
            }
        });

        pImage.mImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clearing both paths drops the image from the next upload and from doIncentive's
                // list.
                pImage.mImageView.setImageResource(R.drawable.icon_upload);
                pImage.mFile = "";
                pImage.mFilePath = "";

                int emptyCount = 0;
                for (ImageUpload item : mUploadList) {
                    if (item.mFile.equals("")) {
                        emptyCount++;
                    }
                }
                // The label shows whether any slot still holds a picked file.
                if (emptyCount != mUploadList.size()) {
                    mButton.setText("马上上传");
                } else {
                    mButton.setText("请选择图片");
                }

                return true;
            }
        });
    }


    /**
     * Handles the picker result for request 100. A cancelled pick leaves the slot as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, and results other than OK, are passed on to the superclass only.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            mButton.setText("马上上传");
            String filePath = data.getStringExtra("single_path");
            mImageLoader.displayImage("file://" + filePath, mCurrentUpload.mImageView);
            // The picked path comes from the "single_path" extra and becomes the file for the next
            // upload.
            mCurrentUpload.mFile = filePath;
            // An old server path is cleared so the new image is uploaded again and no stale path
            // reaches doIncentive.
            mCurrentUpload.mFilePath = "";
        }
    }
}
