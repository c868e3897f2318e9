// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the answer to a share request.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

    public int errCode;
}
