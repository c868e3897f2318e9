// Stand-in for the WeChat SDK (com.tencent.mm.sdk): WeChat's answer to a request, with its error codes.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

    public int errCode;

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_SENT_FAILED = -3;
    }
}
