/*
 * Shows a server page in a WebView and lets the page drive the app through a JavaScript bridge
 * named nativeCall, which can switch the main content, open the share panel or refresh account
 * points. The URL is kept in the fragment arguments, so a recreated instance reloads the same
 * page. Page loads open a counted progress HUD. A failed load shows a network-error view that
 * stays visible until its retry button reloads.
 */
package com.wellator.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.wellator.activity.MainActivity;
import com.wellator.tools.ProgressHUD;
import com.wellator.tools.XHttp;
import com.wellator.xearn.R;

public class FragmentWebview extends Fragment implements DialogInterface.OnCancelListener
{
	private View mContainer;
	private String mURL;
	private WebView mWebView;
	/**
	 * Set by any load error and cleared only by the retry button, so onPageFinished after a
	 * failure leaves the error view shown.
	 */
	private boolean mError = false;
	/**
	 * Number of outstanding showProgress calls; the HUD exists only while this is above zero.
	 */
	private int mProgressCount = 0;
	private ProgressHUD mProgressHUD;
	
	/**
	 * Builds the URL from module and action through XHttp, with no extra parameters.
	 */
	public FragmentWebview(Context pContext, String pModule, String pAction)
	{
		this(XHttp.getURL(pContext, pModule, pAction, null));
	}
	
	public FragmentWebview(Context pContext, String pModule, String pAction, String pParams)
	{
		this(XHttp.getURL(pContext, pModule, pAction, pParams));
	}
	
	/**
	 * Used when the system recreates the fragment; the URL comes back from the arguments.
	 */
	public FragmentWebview()
	{
	}
	
	/**
	 * Also stores the URL in the arguments bundle, since onCreateView reads it from there and the
	 * field alone is lost when the system recreates the fragment.
	 */
	public FragmentWebview(String pURL)
	{
		mURL = pURL;
		Bundle arguments = new Bundle();
		arguments.putString("url", pURL);
		setArguments(arguments);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mContainer = inflater.inflate(R.layout.fragment_webview, container, false);
		mURL = getArguments().getString("url");
		
		initNetworkError();
		
		mWebView = (WebView) mContainer.findViewById(R.id.webview);
		mWebView.requestFocus(View.FOCUS_DOWN);
		mWebView.loadUrl(mURL);
		
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String pURL)
			{
				// Every link loads in this same WebView instead of leaving the app.
				view.loadUrl(pURL);
				return true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				showProgress();
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				dismissProgress();
				if (!mError)
				{
					hideNetworkError();
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				mError = true;
				showNetworkError();
			}
		});
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Bridge methods are invoked on the WebView's JavaScript thread, not the UI thread;
		// navToHomeUpdateAccount posts its point refresh to the UI thread.
		mWebView.addJavascriptInterface(new Object()
		{
			@JavascriptInterface
			public void navToSetAccount()
			{
				switchFragment(new FragmentSetAccount());
			}
			
			@JavascriptInterface
			public void navToHome()
			{
				switchFragment(FragmentHome.getInstance(getActivity()));
			}
			
			@JavascriptInterface
			public void navToInvite(String pTitle, String pMsg, String pURL, String pImageURL)
			{
				sendInvite(pTitle, pMsg, pURL, pImageURL);
			}
			
			@JavascriptInterface
			public void navToHomeUpdateAccount()
			{
				switchFragment(FragmentHome.getInstance(getActivity()));
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						((MainActivity) getActivity()).getPointData();
					}
				});
			}
			
		}, "nativeCall");
		
		// Back first walks the WebView history; once no history is left, it returns to the home
		// fragment. Both cases consume the key.
		mWebView.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack())
					{
						mWebView.goBack(); // goBack()表示返回WebView的上一页面
						return true;
					}
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						switchFragment(FragmentHome.getInstance(getActivity()));
						return true;
					}
				}
				return false;
			}
		});
		
		return mContainer;
	}
	
	public void switchFragment(Fragment fragment)
	{
		// Bridge calls can arrive after the fragment is detached; in that case nothing happens.
		if (getActivity() == null)
			return;
		
		MainActivity activity = (MainActivity) getActivity();
		activity.switchContent(fragment);
	}
	
	protected void showProgress()
	{
		showProgress("加载中，请稍等...", false);
	}
	
	protected void showProgress(Boolean pCancelAble)
	{
		showProgress("加载中，请稍等...", pCancelAble);
	}
	
	/**
	 * Only the first of nested calls creates the HUD. For example, two page starts raise the count
	 * to 2 with one HUD, and two finishes bring it to 1 and then 0, dismissing it on the second.
	 */
	protected void showProgress(String pMsg, Boolean pCancelAble)
	{
		mProgressCount++;
		if (mProgressCount <= 1)
		{
			mProgressHUD = ProgressHUD.show(getActivity(), pMsg, true, pCancelAble, this);
		}
	}

	/**
	 * Cancelling the HUD does nothing here; the count and the page load are left as they are.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
	}
	
	protected void onProgressCancel()
	{
	}
	
	protected void dismissProgress()
	{
		// A finish without a matching start would make the count negative; it is reset to zero and
		// no HUD is dismissed in that call.
		mProgressCount--;
		if (mProgressCount < 0)
		{
			mProgressCount = 0;
		}
		else if (mProgressCount <= 0 && mProgressHUD != null)
		{
			mProgressHUD.dismiss();
			mProgressHUD = null;
		}
	}
	
	/**
	 * The error view and its button are optional in the layout; when present, retry clears mError
	 * and reloads the page.
	 */
	private void initNetworkError()
	{
		View errorView = mContainer.findViewById(R.id.network_err);
		if (errorView != null)
		{
			Button button = (Button) errorView.findViewById(R.id.button);
			if (button != null)
			{
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mError = false;
						mWebView.reload();
					}
				});
			}
		}
	}
	
	private void showNetworkError()
	{
		View errorView = mContainer.findViewById(R.id.network_err);
		if (errorView != null)
		{
			errorView.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideNetworkError()
	{
		View errorView = mContainer.findViewById(R.id.network_err);
		if (errorView != null)
		{
			errorView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The share panel replaces whatever is in the action_sheet container, and FragmentShare begins
	 * its image download as soon as it is constructed here.
	 */
	private void sendInvite(String pTitle, String pMsg, String pURL, String pImageURL)
	{
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		
		FragmentShare fragment = new FragmentShare(pTitle, pMsg, pURL, pImageURL);
		transaction.replace(R.id.action_sheet, fragment);
		
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.commit();
	}
}
