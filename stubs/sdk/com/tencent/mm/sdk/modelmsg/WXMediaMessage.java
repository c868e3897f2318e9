// Stand-in for the WeChat SDK (com.tencent.mm.sdk): a message shared to WeChat.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    public String description;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public interface IMediaObject {
    }
}
