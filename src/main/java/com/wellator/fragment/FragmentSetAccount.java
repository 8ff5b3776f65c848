/*
 * Shows a form for an account, a password and an optional nickname, and posts them to the
 * "MApp"/"SetAccount" endpoint through XHttp. The shared delegate shows progress while the request
 * runs and hides it on success or error. Only a success with code 1 is accepted: its "data" object
 * becomes a ModelAccount that is stored, then the screen switches to the home fragment and
 * MainActivity's title points are updated. The nickname field is hidden when an account is already
 * stored.
 */
package com.wellator.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.wellator.activity.MainActivity;
import com.wellator.model.ModelAccount;
import com.wellator.tools.ErrorLog;
import com.wellator.tools.XHttp;
import com.wellator.xearn.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSetAccount extends Fragment {

	private XHttp mHttp;
	private View mRootView;
	
	/**
	 * One delegate serves every request from this screen, and onCreateView gives it the activity
	 * context before any request can start.
	 */
	private XHttp.XHttpDelegate mHttpDelegate = new XHttp.XHttpDelegate(){

		@Override
		public void onXHttpStart(String pModule, String pAction,
				XHttp.XRequestParams pParams) {
			this.showProgress();
		}
		
		@Override
		public void onXHttpError(String pModule, String pAction, int pCode,
				String pMessage, XHttp.XRequestParams pParams) {
			this.dismissProgress();
			// The screen may have left its activity before the answer.
			if (getActivity() != null) {
				Toast.makeText(getActivity(), "网络不给力哦!", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onXHttpSuccess(String pModule, String pAction,
				int pCode, String pMsg, JSONObject pReturnData,
				XHttp.XRequestParams pParams) {
			this.dismissProgress();
			
			// Any code other than 1 counts as a failure; its message is shown only when present
			// and the screen is still attached.
			if (pCode != 1) {
				if (pMsg != null && getActivity() != null) {
					Toast.makeText(getActivity(), pMsg, Toast.LENGTH_SHORT).show();
				}
				return;
			}
			
			try {
				// If "data" is missing, getJSONObject throws JSONException, which is logged and
				// ends handling without storing or switching.
				JSONObject data = pReturnData.getJSONObject("data");
				
				ModelAccount model = ModelAccount.fromJsonObject(data);
				// The account is stored before leaving this screen and updating the title points;
				// it is stored even when the screen has left its activity meanwhile.
				model.toDB(mRootView.getContext());
				if (getActivity() == null) {
					return;
				}
				Toast.makeText(getActivity(), "登录成功", Toast.LENGTH_SHORT).show();
				
				// The fragment is switched before the points are updated, and both use the same
				// attached activity checked just above.
				switchFragment(FragmentHome.getInstance(getActivity()));
				((MainActivity)getActivity()).updateTitlePoint(model.mPoint);
			} catch (JSONException e) {
				ErrorLog.getInstance(getActivity()).log(e.toString());
			}
		}

	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.fragment_set_account, container, false);
		
		TextView tips = (TextView)mRootView.findViewById(R.id.tips);
		// Html.fromHtml turns the font tag into colour, so the warning sentence shows in orange
		// with the app name from resources inside it.
		String tipsStr = "请输入你的常用有效邮箱作为用户名，4位以上的字母数字组合作为密码，点击“提交”完成任务赚大米。注意：<font color=\"#ec6838\">这是你在" +
						  this.getResources().getString(R.string.app_name) +
						  "的用户名和密码，非常重要，输入无效的邮箱可能导致无法成功兑换物品。</font>";
		tips.setText(Html.fromHtml(tipsStr));
		
		TextView findPassword = (TextView)mRootView.findViewById(R.id.findpassword);
		// The <u> tag underlines the link text.
		findPassword.setText(Html.fromHtml("<u>" + this.getResources().getString(R.string.findpassword) + "</u>"));
		findPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				switchFragment(new FragmentWebview(getActivity(), "MApp", "FindPassword"));
			}
		});
		
		TextView account = (TextView)mRootView.findViewById(R.id.account);
		
		TextView nickname = (TextView)mRootView.findViewById(R.id.nickname);
		
		// A stored account hides the nickname field. Both fields are still passed to
		// ModelAccount.setAccountInput.
		ModelAccount accountData = ModelAccount.fromDB(getActivity());
		if (accountData != null) {
			nickname.setVisibility(View.GONE);
		}
		ModelAccount.setAccountInput(getActivity(), account, nickname);
		
		Button button = (Button)mRootView.findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				setAccount();
			}
		});
		
		// setAccount can run only from the button created above, so mHttp exists before any post.
		mHttp = new XHttp(getActivity());
		mHttpDelegate.setContext(getActivity());
		
		return mRootView;
	}
	
	/**
	 * Does nothing when the fragment has left its activity; otherwise the host must be a
	 * MainActivity.
	 */
	private void switchFragment(Fragment fragment) {
		if(getActivity() == null){
			return;
		}
		((MainActivity)getActivity()).switchContent(fragment, true);
	}
	
	private void setAccount() {
		TextView account = (TextView)mRootView.findViewById(R.id.account);
		TextView password = (TextView)mRootView.findViewById(R.id.pwd);
		TextView nickname = (TextView)mRootView.findViewById(R.id.nickname);
		
		// Checks stop at the first empty field, with account checked before password, and only
		// emptiness is tested here.
		if (account.getText().length() == 0) {
			Toast.makeText(getActivity(), "请输入邮箱或手机号码", Toast.LENGTH_SHORT).show();
		} else if (password.getText().length() == 0) {
			Toast.makeText(getActivity(), "请输入大于4位数的密码", Toast.LENGTH_SHORT).show();
		} else {
			
			// The entered account and nickname go to ModelAccount.setAccountInput before the
			// request, so this runs whether or not the request succeeds.
			ModelAccount.setAccountInput(getActivity(), account.getText().toString(), nickname.getText().toString());
			
			XHttp.XRequestParams params = new XHttp.XRequestParams();
			params.put("account", account.getText());
			params.put("nickname", nickname.getText());
			params.put("password", password.getText());
			mHttp.post("MApp", "SetAccount", params, mHttpDelegate);
		}
	}

}
