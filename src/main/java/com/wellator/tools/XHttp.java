package com.wellator.tools;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Requests to the server named by the manifest's SERVER_URL meta-data, at {base}{module}/{action}.
 * Every request carries the device's udid. Answers are JSON {code, message, data}.
 */
public class XHttp {

    ////////////////////////////////////////////////////////////////////////// child class

    /**
     * Values of any type are sent as their text.
     */
    public static class XRequestParams extends RequestParams {
        @Override
        public void put(String pKey, Object pValue) {
            super.put(pKey, String.valueOf(pValue));
        }
    }

    /**
     * onXHttpStart comes first, on the caller's thread; the answer comes on the main thread. A
     * transport failure or an answer that is not JSON comes as onXHttpError with code -1.
     */
    public static abstract class XHttpDelegate {

        private Context mContext;

        private ProgressHUD mProgressHUD;

        public abstract void onXHttpStart(String pModule, String pAction, XRequestParams pParams);

        public abstract void onXHttpError(String pModule, String pAction, int pCode, String pMessage, XRequestParams pParams);

        public abstract void onXHttpSuccess(String pModule, String pAction, int pCode, String pMessage, JSONObject pReturnData, XRequestParams pParams);

        public void setContext(Context pContext) {
            mContext = pContext;
        }

        public void showProgress() {
            if (mProgressHUD == null) {
                mProgressHUD = ProgressHUD.show(mContext, "加载中，请稍等...", true, false, null);
            }
        }

        public void dismissProgress() {
            if (mProgressHUD != null) {
                mProgressHUD.dismiss();
                mProgressHUD = null;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////// private property

    private Context mContext;

    private AsyncHttpClient mClient = new AsyncHttpClient() {
        // The client would hand all its requests one HttpContext, where each leaves its connection,
        // so a request running beside another could read a connection the other had released and
        // fail. Each request gets a context of its own, on top of the shared one.
        @Override
        protected RequestHandle sendRequest(DefaultHttpClient pClient, HttpContext pHttpContext, HttpUriRequest pRequest,
                String pContentType, ResponseHandlerInterface pHandler, Context pContext) {
            return super.sendRequest(pClient, new BasicHttpContext(pHttpContext), pRequest, pContentType, pHandler, pContext);
        }
    };

    ////////////////////////////////////////////////////////////////////////// fun

    public XHttp(Context pContext) {
        mContext = pContext;
    }

    public void get(String pModule, String pAction, XRequestParams pParams, XHttpDelegate pDelegate) {
        XRequestParams params = addUDID(pParams);
        if (pDelegate != null) {
            pDelegate.onXHttpStart(pModule, pAction, params);
        }
        mClient.get(getBaseURL(mContext) + pModule + "/" + pAction, params, new XResponseHandler(pModule, pAction, params, pDelegate));
    }

    public void post(String pModule, String pAction, XRequestParams pParams, XHttpDelegate pDelegate) {
        XRequestParams params = addUDID(pParams);
        if (pDelegate != null) {
            pDelegate.onXHttpStart(pModule, pAction, params);
        }
        mClient.post(getBaseURL(mContext) + pModule + "/" + pAction, params, new XResponseHandler(pModule, pAction, params, pDelegate));
    }

    public void post(String pModule, String pAction, XRequestParams pParams) {
        post(pModule, pAction, pParams, null);
    }

    /**
     * A random id made on first use and kept in the app's storage.
     */
    public static String getUDID(Context pContext) {
        GlobalData.initDataStore(pContext);
        String udid = GlobalData.getString("udid");
        if (udid.equals("")) {
            udid = UUID.randomUUID().toString();
            GlobalData.storeString("udid", udid);
        }
        return udid;
    }

    /**
     * The page URL of a module and action; pParams is a query string such as "a=1&b=2", or null.
     */
    public static String getURL(Context pContext, String pModule, String pAction, String pParams) {
        String url = getBaseURL(pContext) + pModule + "/" + pAction + "?udid=" + getUDID(pContext);
        if (pParams != null && !pParams.equals("")) {
            url += "&" + pParams;
        }
        return url;
    }

    ////////////////////////////////////////////////////////////////////////// private fun

    private static String getBaseURL(Context pContext) {
        return ManifestData.getString(pContext, "SERVER_URL");
    }

    private XRequestParams addUDID(XRequestParams pParams) {
        XRequestParams params = pParams != null ? pParams : new XRequestParams();
        params.put("udid", getUDID(mContext));
        return params;
    }

    private static class XResponseHandler extends AsyncHttpResponseHandler {

        private String mModule;
        private String mAction;
        private XRequestParams mParams;
        private XHttpDelegate mDelegate;

        public XResponseHandler(String pModule, String pAction, XRequestParams pParams, XHttpDelegate pDelegate) {
            super(Looper.getMainLooper());
            mModule = pModule;
            mAction = pAction;
            mParams = pParams;
            mDelegate = pDelegate;
        }

        @Override
        public void onSuccess(int pStatusCode, Header[] pHeaders, byte[] pResponseBody) {
            if (mDelegate == null) {
                return;
            }
            JSONObject data;
            try {
                data = new JSONObject(new String(pResponseBody, "UTF-8"));
            } catch (Exception e) {
                mDelegate.onXHttpError(mModule, mAction, -1, e.toString(), mParams);
                return;
            }
            mDelegate.onXHttpSuccess(mModule, mAction, data.optInt("code", -1), data.optString("message", null), data, mParams);
        }

        @Override
        public void onFailure(int pStatusCode, Header[] pHeaders, byte[] pResponseBody, Throwable pError) {
            if (mDelegate != null) {
                mDelegate.onXHttpError(mModule, mAction, -1, String.valueOf(pError), mParams);
            }
        }
    }
}
