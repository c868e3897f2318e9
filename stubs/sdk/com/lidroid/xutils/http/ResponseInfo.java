// Stand-in for the xUtils HTTP client (com.lidroid.xutils): a successful answer and its body.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
