// Stand-in for the QQ SDK (com.tencent.tauth): the error a QQ call answers with.
package com.tencent.tauth;

public class UiError {
}
