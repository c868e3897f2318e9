// Stand-in for the xUtils HTTP client (com.lidroid.xutils): a failed request.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    public HttpException() {
    }

    public HttpException(String msg) {
        super(msg);
    }
}
