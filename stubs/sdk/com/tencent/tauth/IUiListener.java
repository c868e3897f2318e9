// Stand-in for the QQ SDK (com.tencent.tauth): told how a QQ call ended.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
