/*
 * Two shared static file URIs pointing at JPEG files on external storage.
 */
package com.velredex.askmy.Image;

public class Imagepath {
	public static String pic = "file:///mnt/sdcard/temp00.jpg";

	public static String image = "file:///mnt/sdcard/temp.jpg";

}
