// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the parts of a Weibo share.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public TextObject textObject;
    public WebpageObject mediaObject;
}
