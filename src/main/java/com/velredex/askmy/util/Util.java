/*
 * Encodes a bitmap as PNG bytes. PNG is lossless, so the quality value of 100 has no effect, and a
 * recycled bitmap must not be used afterwards.
 */
package com.velredex.askmy.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

	/**
	 * 图片转为PNG字节，recycle为true时回收原图
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean recycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (recycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}
}
