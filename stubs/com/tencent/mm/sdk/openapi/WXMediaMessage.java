package com.tencent.mm.sdk.openapi;

/** Stand-in for the WeChat SDK's message: title, description and a web page or an image. */
public class WXMediaMessage {
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public IMediaObject mediaObject;
}
