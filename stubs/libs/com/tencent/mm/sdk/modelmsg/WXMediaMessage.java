// Stand-in for the WeChat SDK (not served by any registry): a shared message, its object and
// thumbnail.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    public IMediaObject mediaObject;
    public byte[] thumbData;

    public interface IMediaObject {
    }
}
