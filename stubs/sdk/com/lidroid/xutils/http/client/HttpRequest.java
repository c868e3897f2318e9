// Stand-in for the xUtils HTTP client (com.lidroid.xutils): the request methods the app uses.
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod { GET, POST }
}
