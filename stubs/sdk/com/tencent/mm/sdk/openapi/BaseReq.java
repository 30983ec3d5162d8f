// Stand-in for the WeChat SDK's BaseReq: a request to WeChat, named by its transaction text.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;
}
