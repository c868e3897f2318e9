/*
 * Wraps one xUtils HttpUtils client for GET, POST and multipart POST requests. Each request method
 * logs the URL, checks connectivity, converts caller maps into RequestParams and adds a
 * millisecond timestamp to the query string. It then hands the request and the xUtils callback to
 * httpUtils.send. When the device is offline nothing is sent; the callback gets onFailure at once
 * with a localized message. The timeout, user agent and retry count belong to the shared client,
 * so they apply to every later request.
 */
package com.almelin.android.manager;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.utils.LogUtil;
import com.almelin.android.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class ProtocolManager {

    /**
     * Created once per manager and reused by every request, so its settings apply to every call.
     */
    private HttpUtils httpUtils = null;
    /**
     * Kept in step with the client: set in the constructor and changed only by
     * setConfigRequestRetryCount.
     */
    private int configRequestRetryCount = 1;

    public ProtocolManager() {
        // 30 * 1000 is a 30000 ms timeout; the second argument is the User-Agent string.
        httpUtils = new HttpUtils(30 * 1000, "AlmeLin");
        httpUtils.configRequestRetryCount(configRequestRetryCount);
    }

    /**
     * Callback shape separate from the xUtils RequestCallBack that the request methods take. Here
     * onSuccess receives an untyped result.
     */
    public interface ProtocolCallback {
        public void onStart();

        public void onSuccess(Object result);

        public void onFailure(String failureMessage);

        public void goLogin();
    }

    /**
     * Shortcut with no extra headers. Passing null headers skips the header step.
     */
    public void post(String url, Map<String, String> params, RequestCallBack<String> callback) {
        post(url, null, params, callback);
    }

    public void post(String url, Map<String, String> headers, Map<String, String> params,
                     RequestCallBack<String> callback) {
        LogUtil.i("post url: " + url);
        // The network check runs first, so an offline device never builds params or reaches the
        // client.
        if (Utils.CheckNetwork()) {
            RequestParams paramsFixed = new RequestParams();

            if (headers != null) {
                paramsFixed.addHeaders(ProtocolManager.headersMapToList(headers));
            }

            if (params != null) {
                paramsFixed.addBodyParameter(ProtocolManager.paramsMapToList(params));
            }

            // Added to the query string even for POST, and after caller params, so identical calls
            // still get distinct URLs.
            paramsFixed.addQueryStringParameter("timestamp", String.valueOf(System.currentTimeMillis()));

            httpUtils.send(HttpRequest.HttpMethod.POST, url, paramsFixed, callback);
        } else {
            // The failure arrives synchronously in the caller's thread, before this method
            // returns, with an empty HttpException.
            callback.onFailure(new HttpException(), SinhaApplication.APP.getString(R.string.dialog_network_error_not_connect));
        }
    }

    /**
     * Multipart variant of post. Headers, form params and the timestamp are handled the same way
     * as the plain post.
     */
    public void post(String url, Map<String, String> headers, Map<String, String> params, Object[] file,
                     RequestCallBack<String> callback) {
        LogUtil.i("post upload file url: " + url);
        if (Utils.CheckNetwork()) {
            RequestParams paramsFixed = new RequestParams();

            if (headers != null) {
                paramsFixed.addHeaders(ProtocolManager.headersMapToList(headers));
            }

            if (params != null) {
                paramsFixed.addBodyParameter(ProtocolManager.paramsMapToList(params));
            }

            // file holds the form field name and the File to upload
            if (file != null && file.length == 2) {
                // Any length other than 2 silently skips the upload but still sends the rest. The
                // elements are cast unchecked, so swapped types throw ClassCastException.
                paramsFixed.addBodyParameter((String) file[0], (File) file[1]);
            }

            paramsFixed.addQueryStringParameter("timestamp", String.valueOf(System.currentTimeMillis()));

            httpUtils.send(HttpRequest.HttpMethod.POST, url, paramsFixed, callback);
        } else {
            callback.onFailure(new HttpException(), SinhaApplication.APP.getString(R.string.dialog_network_error_not_connect));
        }
    }

    /**
     * Shortcut with no extra headers.
     */
    public void get(String url, Map<String, String> params,
                    RequestCallBack<String> callback) {
        get(url, null, params, callback);
    }

    public void get(String url, Map<String, String> headers, Map<String, String> params,
                    RequestCallBack<String> callback) {
        LogUtil.i("get url: " + url);
        if (Utils.CheckNetwork()) {
            RequestParams paramsFixed = new RequestParams();

            if (headers != null) {
                paramsFixed.addHeaders(ProtocolManager.headersMapToList(headers));
            }

            if (params != null) {
                // For GET the params go into the query string, not the body. For example
                // {"page":"2"} becomes page=2&timestamp=<millis>.
                paramsFixed.addQueryStringParameter(ProtocolManager.paramsMapToList(params));
            }

            paramsFixed.addQueryStringParameter("timestamp", String.valueOf(System.currentTimeMillis()));

            httpUtils.send(HttpRequest.HttpMethod.GET, url, paramsFixed, callback);
        } else {
            callback.onFailure(new HttpException(), SinhaApplication.APP.getString(R.string.dialog_network_error_not_connect));
        }
    }

    /**
     * Updates the live client at once, so requests started after this call use the new count.
     */
    public void setConfigRequestRetryCount(int configRequestRetryCount) {
        this.configRequestRetryCount = configRequestRetryCount;
        httpUtils.configRequestRetryCount(configRequestRetryCount);
    }

    /**
     * Entries are copied in the map's iteration order. An empty map gives an empty list, and a
     * null map throws NullPointerException, which is why callers check for null first.
     */
    public static ArrayList<Header> headersMapToList(Map<String, String> headers) {
        ArrayList<Header> headersReturn = new ArrayList<>();

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            headersReturn.add(new BasicHeader(entry.getKey(), entry.getValue()));
        }

        return headersReturn;
    }

    /**
     * Same conversion as headersMapToList, producing name-value pairs that serve as body or query
     * parameters.
     */
    public static ArrayList<NameValuePair> paramsMapToList(Map<String, String> params) {
        ArrayList<NameValuePair> paramsReturn = new ArrayList<>();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            paramsReturn.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        return paramsReturn;
    }

}
