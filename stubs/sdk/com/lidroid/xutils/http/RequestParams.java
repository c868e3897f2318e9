// Stand-in for the xUtils HTTP client (com.lidroid.xutils): collects headers, query, form and file parameters.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RequestParams {

    private final List<Header> headers = new ArrayList<Header>();
    private final List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
    private final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();
    private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

    public RequestParams() {
    }

    public void addHeaders(List<Header> headers) {
        if (headers != null) {
            this.headers.addAll(headers);
        }
    }

    public void addBodyParameter(List<NameValuePair> params) {
        if (params != null) {
            bodyParams.addAll(params);
        }
    }

    public void addBodyParameter(String name, File file) {
        fileParams.put(name, file);
    }

    public void addQueryStringParameter(List<NameValuePair> params) {
        if (params != null) {
            queryParams.addAll(params);
        }
    }

    public void addQueryStringParameter(String name, String value) {
        queryParams.add(new BasicNameValuePair(name, value));
    }

    // Read by HttpUtils when it builds the request.
    public List<Header> getHeaders() {
        return headers;
    }

    public List<NameValuePair> getQueryStringParams() {
        return queryParams;
    }

    public List<NameValuePair> getBodyParams() {
        return bodyParams;
    }

    public Map<String, File> getFileParams() {
        return fileParams;
    }
}
