// Stand-in for the WeChat SDK's WXMediaMessage: title, description, thumbnail and media object.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	/** Sets thumbData from the bitmap; a recycled one (already turned into thumbData) is skipped. */
	public void setThumbImage(Bitmap bmp) {
		if (bmp.isRecycled())
			return;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		thumbData = out.toByteArray();
	}
}
