/*
 * Runs the main screen: a content area flanked by left and right sliding menus, kept filled with
 * server data. On start it restores the cached home JSON from the "home" database, then requests
 * fresh home and point data through one shared XHttp delegate, and repeats those two requests
 * every 10 minutes. Home data is parsed in the background into GlobalData tasks and banners, the
 * upload settings in Const, the menus and the title point label; the payload is also cached back
 * to the database. A Home reply may name an update package, which is downloaded, checked against
 * this app's package name and signatures, and offered for install. A static current task lets
 * other screens write an app record back into the cached task list.
 */
package com.wellator.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.wellator.fragment.FragmentHome;
import com.wellator.fragment.FragmentSetAccount;
import com.wellator.fragment.FragmentWebview;
import com.wellator.model.DB;
import com.wellator.model.ModelAccount;
import com.wellator.model.ModelApp;
import com.wellator.model.ModelBanner;
import com.wellator.model.ModelMenuItem;
import com.wellator.model.ModelNav;
import com.wellator.model.ModelTask;
import com.wellator.nav.NavLeftFragment;
import com.wellator.nav.NavRightFragment;
import com.wellator.tools.Const;
import com.wellator.tools.ErrorLog;
import com.wellator.tools.Global;
import com.wellator.tools.GlobalData;
import com.wellator.tools.XHttp;
import com.wellator.xearn.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the two title buttons as a click listener and receives WeChat share responses through
 * the IWXAPIEventHandler callbacks.
 */
public class MainActivity extends SlidingFragmentActivity implements View.OnClickListener, IWXAPIEventHandler {
	protected SlidingMenu mLeftRightSlidingMenu;
	/**
	 * Set only once a home payload has been fully processed on the UI thread; onCreate reads it to
	 * decide whether the 5 s fallback that hides the launch overlay is needed.
	 */
	private boolean mHasInitedData = false;

	/**
	 * Created in loopUpdateData and cancelled in onDestroy, so the periodic refresh stops with the
	 * activity.
	 */
	private Timer mLoopTimer;

	/**
	 * Fragment now visible in content_frame; it starts as the FragmentHome instance, and
	 * switchContent compares against it to decide between closing the menu and swapping fragments.
	 */
	private Fragment mContent;
	private ImageButton mTitleBtnLeft;
	private ImageButton mTitleBtnRight;

	private NavLeftFragment mNavLeftFragment;
	private NavRightFragment mNavRightFragment;

	private XHttp mHttp;
	/**
	 * Time of the last finish request; zero makes the first back press always show the toast.
	 */
	private long mExitTime = 0;
	/**
	 * Filled from a Home reply's "app_update_msg"; while it stays empty, updateAppAlert falls back
	 * to its built-in text.
	 */
	private String mUpdateMsg = "";

	/**
	 * Static, so it is shared by every instance and outlives this activity; other screens set it
	 * and updateTaskAppInfo reads it.
	 */
	private static ModelTask S_CURRENT_TASK;

	public static void setCurrentTask(ModelTask pModelTask) {
		S_CURRENT_TASK = pModelTask;
	}

	public static ModelTask getCurrentTask() {
		return S_CURRENT_TASK;
	}

	/**
	 * Only app tasks carry an app record. The cached home JSON is rewritten off the UI
	 * thread so the stored task list keeps the new app info.
	 */
	public static void updateTaskAppInfo(final ModelApp pApp, final Context pContext) {
		if (S_CURRENT_TASK == null || S_CURRENT_TASK.mNav.mType != Const.NAV_TYPE_APP) {
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {

				// The assignment runs on the worker thread, so the in-memory task changes even if
				// the cached row is missing or fails to parse.
				S_CURRENT_TASK.mNav.mApp = pApp;

				DB.newInstance(pContext, "home");
				// Reads the same sys row, key "home" with the JSON in column "val", that
				// restoreHomeData reads and storeHomeData writes.
				Cursor result = DB.getInstance("home").getDB()
						.rawQuery("SELECT * FROM sys WHERE key = ? ", new String[] { "home" });
				if (result.moveToFirst() && result.getColumnIndex("val") >= 0) {
					try {
						JSONObject homeData = new JSONObject(result.getString(result.getColumnIndex("val")));
						if (homeData != null) {
							JSONArray taskJsonArr = homeData.getJSONArray("task");
							for (int index = 0; index < taskJsonArr.length(); index++) {
								ModelTask task = ModelTask.fromJsonObject(taskJsonArr.getJSONObject(index));
								// Depends on ModelTask.equals to find the entry; only the first
								// match is replaced, and if none matches the array is written back
								// unchanged.
								if (task.equals(S_CURRENT_TASK)) {
									taskJsonArr.put(index, S_CURRENT_TASK.toJsonObject());
									break;
								}
							}
							homeData.put("task", taskJsonArr);
							storeHomeData(pContext, homeData.toString());
						}
					} catch (JSONException e) {
						ErrorLog.getInstance(pContext).log(e.toString());
					}
				}
				// A JSONException is only logged, so the cursor and database are released whether
				// or not the row existed or parsed.
				result.close();
				DB.close("home");
			}
		}).start();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.regToWeixin(this);
		// The sliding menus and the home fragment are attached before the main layout is inflated;
		// initView must follow setContentView because it looks up views in that layout.
		initLeftRightSlidingMenu();
		setContentView(R.layout.activity_main);

		initView();

		mHttp = new XHttp(this);

		mHttpDelegate.setContext(this);

		initNetworkError();

		// The cache is read in the background while both network requests start at once; whichever
		// finishes first fills the screen, and a later Home reply overwrites it.
		restoreHomeData();
		getHomeData();
		getPointData();

		// With no data, cached or fresh, the launch overlay still goes after 5 s.
		if (!mHasInitedData) {
			Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							View viewLaunch = findViewById(R.id.launch);
							viewLaunch.setVisibility(View.GONE);
						}
					});
				}
			};
			timer.schedule(task, 5000);
		}
		Global.checkNetworkState(this);
		loopUpdateData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent current; the WeChat API then calls onReq or onResp on this activity.
		setIntent(intent);
		Global.getWeixinApi(this).handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq pReq) {
		return;
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only errCode 0 shows a dialog; every other code closes silently.
		switch (resp.errCode) {
		case 0: {
			// 显示信息
			String msg = "谢谢，分享成功了哦！" + "当您的朋友安装了您分享的客户端并产生收益，您可以获得相当丰厚的提成哦!";
			new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE).setTitleText("分享成功!").setContentText(msg).show();
		}
			break;
		case -2:

			break;
		case -4:

			break;
		}
	}

	/**
	 * Home and GetPoint go to the same delegate, which picks its handling by the action name.
	 */
	public void getHomeData() {
		mHttp.get("MApp", "Home", null, mHttpDelegate);
	}

	public void getPointData() {
		mHttp.get("MApp", "GetPoint", null, mHttpDelegate);
	}

	/**
	 * Shared by all requests: a start hides the error panel, an error with code -1 shows it (any
	 * other error code leaves it), and a success is acted on only when its code is 1.
	 */
	private XHttp.XHttpDelegate mHttpDelegate = new XHttp.XHttpDelegate() {
		public void onXHttpStart(String pModule, String pAction, XHttp.XRequestParams pParams) {
			hideNetworkError();
		}

		@Override
		public void onXHttpError(String pModule, String pAction, int pCode, String pMessage,
				XHttp.XRequestParams pParams) {
			if (pCode == -1) {
				showNetworkError();
			}
		}

		public void onXHttpSuccess(String pModule, String pAction, int pCode, String pMsg, JSONObject pReturnData,
				XHttp.XRequestParams pParams) {
			hideNetworkError();

			if (pCode == 1) {
				try {
					JSONObject data = pReturnData.getJSONObject("data");
					if (pAction.equals("Home")) {
						try {
							// getString throws on a missing key; the inner catch then skips both
							// the download and the update message, but homeDataUpdated still runs.
							// An empty pack string means no download.
							String updatePack = data.getString("app_update_pack");
							if (updatePack != null && !updatePack.equals("")) {
								new DownloadFileAsync(updatePack).execute();
							}
							mUpdateMsg = data.getString("app_update_msg");
						} catch (JSONException e) {
							ErrorLog.getInstance(MainActivity.this).log(e.toString());
						}
						// What gets cached is the inner "data" object, not the whole reply, which
						// is the form restoreHomeData feeds back into homeDataUpdated.
						homeDataUpdated(data);
						storeHomeData(MainActivity.this, data.toString());

					} else if (pAction.equals("GetPoint")) {
						pointDataUpdated(data);
					}
				} catch (JSONException e) {
					ErrorLog.getInstance(MainActivity.this).log(e.toString());
				}
			}
		}
	};

	private void initView() {
		// 绑定布局资源
		TextView point = (TextView) findViewById(R.id.point_title);
		point.setTypeface(Global.getNumberTypeFace(this));

		mTitleBtnLeft = (ImageButton) findViewById(R.id.nav_left);
		mTitleBtnLeft.setOnClickListener(this);

		mTitleBtnRight = (ImageButton) findViewById(R.id.nav_right);
		mTitleBtnRight.setOnClickListener(this);
	}

	private void initLeftRightSlidingMenu() {
		// Becomes mContent, so a later switchContent to the home fragment only closes the menu.
		mContent = FragmentHome.getInstance(this);
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();

		setBehindContentView(R.layout.nav_left_layout);

		FragmentTransaction leftFragmentTransaction = getSupportFragmentManager().beginTransaction();
		mNavLeftFragment = new NavLeftFragment();
		leftFragmentTransaction.replace(R.id.nav_left_fragment, mNavLeftFragment);
		leftFragmentTransaction.commit();

		mLeftRightSlidingMenu = getSlidingMenu();
		// LEFT_RIGHT mode is what makes the secondary (right) menu set below available.
		mLeftRightSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		mLeftRightSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mLeftRightSlidingMenu.setFadeDegree(0.35f);
		mLeftRightSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mLeftRightSlidingMenu.setShadowDrawable(R.drawable.shadow);
		mLeftRightSlidingMenu.setFadeEnabled(true);
		mLeftRightSlidingMenu.setBehindScrollScale(0.333f);
		mLeftRightSlidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				// Each opening of a menu calls the fragment's onShow.
				mNavLeftFragment.onShow();
			}
		});

		mLeftRightSlidingMenu.setSecondaryMenu(R.layout.nav_right_layout);
		FragmentTransaction rightFragmentTransaction = getSupportFragmentManager().beginTransaction();
		mNavRightFragment = new NavRightFragment();
		rightFragmentTransaction.replace(R.id.main_right_fragment, mNavRightFragment);
		rightFragmentTransaction.commit();

		mLeftRightSlidingMenu.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				mNavRightFragment.onShow();
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.nav_left:
			mLeftRightSlidingMenu.showMenu();
			break;
		case R.id.nav_right:
			mLeftRightSlidingMenu.showSecondaryMenu(true);
			break;
		}
	}

	public void switchContent(Fragment pTo) {
		switchContent(pTo, false);
	}

	/**
	 * Fragments are hidden and shown rather than replaced, so earlier fragments keep their views
	 * and state. A fragment not yet added is added to content_frame; with pStack the change can be
	 * undone with the back key.
	 */
	public void switchContent(Fragment pTo, boolean pStack) {

		if (pTo.equals(mContent)) {
			getSlidingMenu().showContent();
		} else {

			Fragment from = mContent;
			mContent = pTo;

			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			if (pTo.isAdded()) {
				if (from != null) {
					trans.hide(from);
				}
				trans.show(pTo);
			} else {
				if (from != null) {
					trans.hide(from);
				}
				trans.add(R.id.content_frame, pTo);
			}

			if (pStack) {
				trans.addToBackStack(null);
			}

			trans.commit();

			getSlidingMenu().showContent();
		}
	}

	/**
	 * Reads the cached payload off the UI thread; if the row is missing or unparseable, nothing is
	 * shown until the network reply arrives.
	 */
	private void restoreHomeData() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				DB.newInstance(MainActivity.this, "home");
				Cursor result = DB.getInstance("home").getDB()
						.rawQuery("SELECT * FROM sys WHERE key = ? ", new String[] { "home" });
				if (result.moveToFirst() && result.getColumnIndex("val") >= 0) {
					try {
						homeDataUpdated(new JSONObject(result.getString(result.getColumnIndex("val"))));
					} catch (JSONException e) {
						ErrorLog.getInstance(MainActivity.this).log(e.toString());
					}
				}
				result.close();
				DB.close("home");
				return null;
			}
		}.execute();
	}

	/**
	 * Upsert on key "home": updates "val" when the row exists, otherwise inserts it. Static so
	 * updateTaskAppInfo can call it without an instance; it opens and closes the "home" database
	 * itself.
	 */
	public static void storeHomeData(Context pContext, String pVal) {
		DB.newInstance(pContext, "home");
		Cursor result = DB.getInstance("home").getDB()
				.rawQuery("SELECT * FROM sys WHERE key = ? ", new String[] { "home" });
		if (result.moveToFirst() && result.getColumnIndex("val") >= 0) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("val", pVal);
			DB.getInstance("home").getDB().update("sys", contentValues, "key = ?", new String[] { "home" });
		} else {
			DB.getInstance("home").getDB().execSQL("INSERT INTO sys  (key, val) VALUES (?, ?)",
					new Object[] { "home", pVal });
		}
		result.close();
		DB.close("home");
	}

	/**
	 * Saves the new point total into the stored account, then redraws the label from the database;
	 * with no stored account the reply is dropped.
	 */
	private void pointDataUpdated(JSONObject pObj) {
		if (pObj != null) {
			ModelAccount account = ModelAccount.fromDB(this);
			if (account != null) {
				try {
					account.mPoint = pObj.getInt("point");
					account.toDB(MainActivity.this);
					pointLabelUpdate();
				} catch (JSONException e) {
					ErrorLog.getInstance(this).log(e.toString());
				}
			}
		}
	}

	/**
	 * Reads the account from the database each time, so points written elsewhere show up on
	 * onResume.
	 */
	private void pointLabelUpdate() {
		ModelAccount account = ModelAccount.fromDB(this);
		if (account != null) {
			updateTitlePoint(account.mPoint);
		}
	}

	/**
	 * Parsing runs in doInBackground and UI work in onPostExecute. Each section has its own try,
	 * so a missing key skips only that section: without "task" an empty list is stored and the
	 * task screens are not told.
	 */
	private void homeDataUpdated(JSONObject pObj) {
		if (pObj != null) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {

					try {
						// These three are set in order; a missing key leaves the remaining ones at
						// their old values.
						Const.URL_UPLOAD = pObj.getString("upload_url");
						Const.URL_UPLOAD_SNS = pObj.getString("upload_url_sns");
						Const.TOKEN_UPLOAD = pObj.getString("upload_token");
					} catch (JSONException e) {
						ErrorLog.getInstance(MainActivity.this).log(e.toString());
					}

					ArrayList<ModelTask> task = new ArrayList<ModelTask>();
					try {
						JSONArray taskJsonArr = pObj.getJSONArray("task");
						for (int index = 0; index < taskJsonArr.length(); index++) {
							task.add(ModelTask.fromJsonObject(taskJsonArr.getJSONObject(index)));
						}
						// Both task screens get the list only after every entry parsed; one bad
						// entry skips the notification.
						TaskAppActivity.taskListUpdated(task);
						TaskSNSActivity.taskListUpdated(task);

					} catch (JSONException e) {
						ErrorLog.getInstance(MainActivity.this).log(e.toString());
					}
					ArrayList<ModelBanner> banner = new ArrayList<ModelBanner>();
					try {
						JSONArray bannerJsonArr = pObj.getJSONArray("banner");
						for (int index = 0; index < bannerJsonArr.length(); index++) {
							banner.add(ModelBanner.fromJsonObject(bannerJsonArr.getJSONObject(index)));
						}
					} catch (JSONException e) {
						ErrorLog.getInstance(MainActivity.this).log(e.toString());
					}
					// Stored even when empty, which replaces any earlier lists.
					GlobalData.setBannerList(banner);
					GlobalData.setTaskList(task);
					return null;
				}

				protected void onPostExecute(Void result) {
					final View viewLaunch = findViewById(R.id.launch);
					// The overlay goes 3 s after the first processed payload; if the 5 s fallback
					// already hid it, no timer is made.
					if (viewLaunch.getVisibility() != View.GONE) {
						Timer timer = new Timer();
						TimerTask task = new TimerTask() {
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										viewLaunch.setVisibility(View.GONE);
									}
								});
							}
						};
						timer.schedule(task, 3000);
					}
					mHasInitedData = true;

					ArrayList<ModelMenuItem> rightMenu = new ArrayList<ModelMenuItem>();
					ArrayList<ModelMenuItem> leftMenu = new ArrayList<ModelMenuItem>();
					try {
						JSONArray menuJsonArr = pObj.getJSONArray("menu");
						for (int index = 0; index < menuJsonArr.length(); index++) {
							ModelMenuItem menuItem = ModelMenuItem.fromJsonObject(menuJsonArr.getJSONObject(index));
							// Items at MENU_POS_LEFT go left; any other position value goes to the
							// right menu.
							if (menuItem.mPos == Const.MENU_POS_LEFT) {
								leftMenu.add(menuItem);
							} else {
								rightMenu.add(menuItem);
							}
						}
					} catch (JSONException e) {
						ErrorLog.getInstance(MainActivity.this).log(e.toString());
					}

					mNavRightFragment.updateList(rightMenu);
					mNavLeftFragment.updateList(leftMenu);
					// Reads back the lists doInBackground just stored in GlobalData.
					FragmentHome.getInstance(MainActivity.this).updateData(GlobalData.getBannerList(),
							GlobalData.getTaskList());

					try {
						// The home payload's "point" updates only the label, not the stored
						// account.
						updateTitlePoint(pObj.getInt("point"));
					} catch (JSONException e) {
						ErrorLog.getInstance(MainActivity.this).log(e.toString());
					}

				}
			}.execute();
		}
	}

	@Override
	public void finish() {
		// Back is confirmed by a second press within 2000 ms: a press at 0 ms shows the toast, one
		// at 1500 ms finishes, one at 2500 ms shows the toast again.
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		} else {
			super.finish();
		}
	}

	/**
	 * App and SNS tasks open separate activities. Web pages and the set-account form swap the
	 * content fragment. Any other type does nothing.
	 */
	public void navTo(ModelNav pNav) {
		switch (pNav.mType) {
		// App and SNS tasks hand their model to the next activity as a Parcelable extra, keyed
		// "app" or "sns".
		case Const.NAV_TYPE_APP:
			Intent intent = new Intent(MainActivity.this, TaskAppActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			Bundle bundle = new Bundle();
			bundle.putParcelable("app", pNav.mApp);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case Const.NAV_TYPE_SNS:
			Intent intentSNS = new Intent(MainActivity.this, TaskSNSActivity.class);
			intentSNS.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			Bundle bundleSNS = new Bundle();
			bundleSNS.putParcelable("sns", pNav.mSNS);
			intentSNS.putExtras(bundleSNS);
			startActivity(intentSNS);
			break;
		case Const.NAV_TYPE_VIEW_WEB:
			// A new fragment per call, so switchContent adds it rather than reusing an earlier web
			// page.
			FragmentWebview fragment = new FragmentWebview(pNav.mURL);
			switchContent(fragment);
			break;
		case Const.NAV_TYPE_MODULE_ACTION:
			FragmentWebview fragmentXHttp = new FragmentWebview(this, pNav.mModule, pNav.mAction, pNav.mParams);
			switchContent(fragmentXHttp);
			break;
		case Const.NAV_TYPE_SET_ACCOUNT:
			switchContent(new FragmentSetAccount());
			break;
		}
	}

	private void initNetworkError() {
		View view = findViewById(R.id.network_err);
		if (view != null) {
			Button button = (Button) view.findViewById(R.id.button);
			if (button != null) {
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Retry repeats both requests; their start callback hides the panel again.
						getHomeData();
						getPointData();
					}
				});
			}
		}
	}

	private void showNetworkError() {
		findViewById(R.id.network_err).setVisibility(View.VISIBLE);
	}

	private void hideNetworkError() {
		View view = findViewById(R.id.network_err);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Inserts a comma before each group of three digits from the right. For 1234567: len 7 becomes
	 * 4 and gives ",567", then 1 and gives ",234,567", then the head "1" makes "1,234,567". Values
	 * of three digits or fewer pass unchanged.
	 */
	public void updateTitlePoint(int pPoint) {
		String pointStr = pPoint + "";
		String pointStrFormated = pointStr;

		int len = pointStrFormated.length();
		if (len > 3) {
			len -= 3;
			pointStrFormated = "," + pointStr.substring(len, len + 3);
			while (len > 3) {
				len -= 3;
				pointStrFormated = "," + pointStr.substring(len, len + 3) + pointStrFormated;
			}
			pointStrFormated = pointStr.substring(0, len) + pointStrFormated;
		}
		TextView point = (TextView) findViewById(R.id.point_title);
		point.setText(pointStrFormated);
	}

	@Override
	protected void onResume() {
		// Refreshes the label from the stored account each time the screen returns.
		pointLabelUpdate();
		super.onResume();
	}

	/**
	 * Downloads the update package to a fixed cache path, then checks it on the UI thread before
	 * offering install.
	 */
	private class DownloadFileAsync extends AsyncTask<String, String, String> {
		private String mURL;

		public DownloadFileAsync(String pURL) {
			mURL = pURL;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				File apkFile = new File(getAppPackSavePath());

				URL downloadFileUrl = new URL(mURL);
				HttpURLConnection httpURLConnection = (HttpURLConnection) downloadFileUrl.openConnection();

				int lenFile = -1;

				// Asking for identity encoding keeps the body uncompressed, so Content-Length can
				// be compared with the saved file's size.
				httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
				httpURLConnection.setRequestProperty("Connection", "keep-alive");
				httpURLConnection.setRequestProperty("Accept-Ranges", "bytes");
				httpURLConnection.setRequestMethod("GET");
				httpURLConnection.setDoInput(true);
				httpURLConnection.connect();

				// Becomes -1 when the server gives no length; the size check then fails and the
				// file is downloaded again.
				lenFile = httpURLConnection.getContentLength();

				// Already downloaded with the same size
				if (apkFile.exists() && apkFile.length() == lenFile) {
					httpURLConnection.disconnect();
					return null;
				}

				// Overwrites whatever package an earlier run left at that path.
				FileOutputStream outputStream = new FileOutputStream(apkFile);

				InputStream inputStream = httpURLConnection.getInputStream();

				byte[] buffer = new byte[1024];
				int lenRead;
				long lenTotal = 0;

				while ((lenRead = inputStream.read(buffer)) > 0) {
					lenTotal += lenRead;
					// Percent done, e.g. 512000 of 1024000 bytes gives "50".
					publishProgress("" + (int) ((lenTotal * 100) / lenFile));
					outputStream.write(buffer, 0, lenRead);
				}

				outputStream.close();
				inputStream.close();
				httpURLConnection.disconnect();

			} catch (Exception e) {
				// Any failure is only logged; onPostExecute still checks whatever file is at the
				// path.
				ErrorLog.getInstance(MainActivity.this).log(e.toString());
			}
			return null;

		}

		@Override
		protected void onPostExecute(String result) {
			// Runs even when the download was skipped or failed, so a package kept from earlier is
			// still checked and offered.
			try {
				String apkPath = getAppPackSavePath();
				if (isPackFromThisApp(apkPath)) {
					// The cache directory is private to the app; mode 644 lets the system
					// installer read the file.
					Runtime.getRuntime().exec("chmod 644 " + apkPath);

					updateAppAlert();
				} else {
					// A package that fails the check is removed so it is never offered.
					new File(apkPath).delete();
				}

			} catch (IOException e) {
				ErrorLog.getInstance(MainActivity.this).log(e.toString());
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * One fixed name, so every download replaces the same file and the size check compares against
	 * it.
	 */
	private String getAppPackSavePath() {
		return getCacheDir() + "/" + "xearn.apk";
	}

	/**
	 * True only if the archive parses, carries signatures, has this app's package name, and its
	 * signature array equals the installed one element by element; any lookup failure gives false.
	 */
	private boolean isPackFromThisApp(String pPath) {
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageArchiveInfo(pPath, PackageManager.GET_SIGNATURES);
			PackageInfo appInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (packInfo == null || packInfo.signatures == null || packInfo.signatures.length == 0
					|| appInfo.signatures == null || !getPackageName().equals(packInfo.packageName)) {
				return false;
			}
			return Arrays.equals(packInfo.signatures, appInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			ErrorLog.getInstance(MainActivity.this).log(e.toString());
			return false;
		}
	}

	/**
	 * Uses the server's update message when one arrived, else the default text.
	 */
	private void updateAppAlert() {
		String msg = "有新版本更新哦，马上更新吧!";
		if (!mUpdateMsg.equals("")) {
			msg = mUpdateMsg;
		}

		new SweetAlertDialog(MainActivity.this, SweetAlertDialog.SUCCESS_TYPE).setTitleText("发现新版本哦!")
				.setContentText(msg).setConfirmText("马上更新")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.cancel();
						// Opening the file with the package-archive MIME type hands it to the
						// system installer.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(getAppPackSavePath())),
								"application/vnd.android.package-archive");
						startActivity(intent);
					}

				}).show();

	}

	private void loopUpdateData() {
		TimerTask task = new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						getHomeData();
						getPointData();
					}
				});
			}
		};

		// The first run comes after one full period, since onCreate has already fetched both; the
		// timer thread posts the requests to the UI thread.
		mLoopTimer = new Timer();
		// Refresh every 10 minutes, until onDestroy
		mLoopTimer.schedule(task, 10 * 60 * 1000, 10 * 60 * 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the periodic refresh; without it the timer would keep issuing requests after the
		// activity is gone.
		mLoopTimer.cancel();
	}
}
