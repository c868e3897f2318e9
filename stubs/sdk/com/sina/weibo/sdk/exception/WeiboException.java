// Stand-in for the Weibo SDK (com.sina.weibo.sdk): an error from a Weibo call.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
