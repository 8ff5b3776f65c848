/*
 * A bottom-sheet panel that shares a title, message and link to QQ or Weixin, using an image
 * fetched from the network as the Weixin thumbnail. The constructor starts the download. On
 * success the bytes are written to the activity cache, mEnabled turns true, and any share
 * requested earlier is replayed. Every share path, the cancel button and the dimmed background end
 * in cancel(), which slides the panel out, fades the background and removes the fragment once the
 * slide ends.
 */
package com.wellator.fragment;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.wellator.tools.ErrorLog;
import com.wellator.tools.Global;
import com.wellator.tools.Util;
import com.wellator.xearn.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;

public class FragmentShare extends Fragment
{
	private String mTitle;
	private String mMsg;
	private String mURL;
	/**
	 * Becomes true only after the image has been saved; until then each share method records a
	 * pending request instead of sending.
	 */
	private boolean mEnabled = false;
	/**
	 * Pending-request flags, checked by onSuccess in the order QQ, timeline, session, so at most
	 * one request is replayed.
	 */
	private boolean mNeedSendToQQ = false;
	private boolean mNeedSendToWeixin = false;
	private boolean mNeedSendToWeixinPYQ = false;
	/**
	 * Routes the four panel buttons; the button with the Weibo id starts the Weixin timeline
	 * share.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View pView)
		{
			switch (pView.getId())
			{
				case R.id.bt_send_to_weixin:
					sendToWeixin();
					break;
				case R.id.bt_send_to_qq:
					sendToQQ();
					break;
				case R.id.bt_send_to_sina_weibo:
					sendToWeixinPYQ();
					break;
				case R.id.bt_cancel:
					cancel();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Used when the system recreates the panel; such a panel has nothing to share and only closes.
	 */
	public FragmentShare()
	{
	}

	/**
	 * Keeps the share text and requests the image with a POST that carries no parameters; only a
	 * successful download changes mEnabled.
	 */
	public FragmentShare(String pTitle, String pMsg, String pURL, String pImageURL)
	{
		mTitle = pTitle;
		mMsg = pMsg;
		mURL = pURL;

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(pImageURL, null, new AsyncHttpResponseHandler()
		{
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
			{
				// The panel may have closed, and the fragment left its activity, before the answer.
				if (getActivity() == null)
				{
					return;
				}
				Toast.makeText(getActivity(), "网络不给力哦，无法分享", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
			{
				if (getActivity() == null)
				{
					return;
				}
				try
				{
					// One fixed file name is used, so each download replaces the previously cached
					// image.
					FileOutputStream imageFile = new FileOutputStream(getSavePath());

					imageFile.write(responseBody);
					imageFile.flush();
					imageFile.close();

					try
					{
						// Makes the cached file readable and writable by other processes through
						// the shell; a failure here is only logged and sharing still proceeds.
						Runtime.getRuntime().exec("chmod 666 " + getSavePath());
					}
					catch (IOException e)
					{
						ErrorLog.getInstance(getActivity()).log(e.toString());
					}

					// Marks the image ready before replaying, so the replayed call takes its
					// sending branch instead of recording the request again.
					mEnabled = true;
					if (mNeedSendToQQ)
					{
						sendToQQ();
					}
					else if (mNeedSendToWeixinPYQ)
					{
						sendToWeixinPYQ();
					}
					else if (mNeedSendToWeixin)
					{
						sendToWeixin();
					}
				}
				catch (IOException e)
				{
					ErrorLog.getInstance(getActivity()).log(e.toString());
				}
			}
		});
	}

	/**
	 * Needs an attached fragment, since the cache directory comes from the activity.
	 */
	private String getSavePath()
	{
		return getActivity().getCacheDir().getAbsolutePath() + "/share.jpg";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_share, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Views are looked up in the activity's whole hierarchy rather than the fragment's view;
		// fill-after keeps the panel at the animation's end position.
		LinearLayout panel = (LinearLayout) getActivity().findViewById(R.id.send_emotion_panel);
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_in);
		animation.setFillEnabled(true);
		animation.setFillAfter(true);
		panel.startAnimation(animation);

		bindClick(R.id.bt_cancel);
		bindClick(R.id.bt_send_to_qq);
		bindClick(R.id.bt_send_to_sina_weibo);
		bindClick(R.id.bt_send_to_weixin);
		
		// Tapping the dimmed area outside the panel closes it the same way the cancel button does.
		RelativeLayout background = (RelativeLayout) getActivity().findViewById(R.id.send_emotion_panel_background);
		background.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View pView)
			{
				cancel();
			}
		});
	}
	
	private void bindClick(int pID)
	{
		View button = getActivity().findViewById(pID);
		button.setOnClickListener(mClickListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Without the image, records the request and closes the panel. Otherwise asks the package
	 * manager for every activity that accepts an image send, and for the QQ activity found by
	 * class name sends the title as subject and the message plus link as text.
	 */
	private void sendToQQ()
	{
		if (!mEnabled)
		{
			mNeedSendToQQ = true;
			cancel();
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_SEND, null);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setType("image/*");
			List<ResolveInfo> resolveInfos = getActivity().getPackageManager().queryIntentActivities(intent, 0);
			for (ResolveInfo resolveInfo : resolveInfos)
			{
				String packageName = resolveInfo.activityInfo.packageName;
				String name = resolveInfo.activityInfo.name;
				if (name.equals("com.tencent.mobileqq.activity.JumpActivity"))
				{
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
					sendIntent.putExtra(Intent.EXTRA_TEXT, mMsg + "\n" + mURL);
					// The new-task flag lets the target activity start in its own task.
					sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					sendIntent.setPackage(packageName);
					sendIntent.setClassName(packageName, name);
					startActivity(sendIntent);

					// The panel closes only when a match was launched; with no matching entry it
					// stays open.
					cancel();
				}
			}
		}
	}

	private void sendToWeixin()
	{
		if (!mEnabled)
		{
			mNeedSendToWeixin = true;
			cancel();
		}
		else
		{
			doSendToWeixin(SendMessageToWX.Req.WXSceneSession);
		}
	}

	/**
	 * Uses the timeline scene only when the installed Weixin reports an API level at or above this
	 * constant; older clients get the session scene, so the share still goes out as a chat
	 * message.
	 */
	private void sendToWeixinPYQ()
	{
		if (!mEnabled)
		{
			mNeedSendToWeixinPYQ = true;
			cancel();
		}
		else
		{
			int type = SendMessageToWX.Req.WXSceneSession;
			if (Global.getWeixinApi(getActivity()).getWXAppSupportAPI() >= 0x21020001)
			{
				type = SendMessageToWX.Req.WXSceneTimeline;
			}

			doSendToWeixin(type);
		}
	}

	/**
	 * Sends a webpage message whose thumbnail is the cached image, then closes the panel and
	 * finishes the hosting activity. The Weixin paths therefore leave the whole screen, while the
	 * QQ path closes only the panel.
	 */
	private void doSendToWeixin(int pType)
	{
		Bitmap bmp = BitmapFactory.decodeFile(getSavePath());

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = mURL;

		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = mTitle;
		msg.description = mMsg;

		msg.thumbData = Util.bmpToByteArray(bmp, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the transaction id of the request.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = pType;

		Global.getWeixinApi(getActivity()).sendReq(req);

		cancel();
		
		getActivity().finish();
	}

	/**
	 * Both animations keep their final frame through fill-after, so the views stay hidden; the
	 * fragment is removed only when the panel's slide ends.
	 */
	private void cancel()
	{
		LinearLayout panel = (LinearLayout) getActivity().findViewById(R.id.send_emotion_panel);
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_down_out);
		animation.setFillEnabled(true);
		animation.setFillAfter(true);
		panel.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentShare.this).commit();
			}
		});

		RelativeLayout background = (RelativeLayout) getActivity().findViewById(R.id.send_emotion_panel_background);

		// 慢慢消失
		Animation backgroundAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		backgroundAnimation.setFillEnabled(true);
		backgroundAnimation.setFillAfter(true);
		background.startAnimation(backgroundAnimation);
	}
}
