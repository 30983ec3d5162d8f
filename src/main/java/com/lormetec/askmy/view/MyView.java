/*
 * MyView draws the dial bitmap centred in the area passed to its constructor, then erases a pie
 * sector of it so that the visible part grows with speed. Erasing uses a DST_OUT paint on a
 * software layer. setaddView stores a new value and asks for a redraw. The constructor also writes
 * the bitmap to a file on external storage, ignoring any failure.
 */
package com.lormetec.askmy.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.velredex.askmy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Timer;

/**
 * Draws the dial image centred in a rel_w by rel_h area and erases the part of it past the current
 * value speed.
 */
public class MyView extends View {

	Paint Paint_text;
	int rel_w = 0;
	int rel_h = 0;
	Bitmap bit;
	DecimalFormat df;
	Paint paint;
	Timer timer;
	/**
	 * speed is used directly in degrees: the erased sweep is speed - 240, so 0 leaves nothing
	 * visible and 240 erases nothing.
	 */
	int speed = 0;
	Paint mPaint;

	public MyView(Context context, int rel_h, int rel_w, int speed) {
		super(context);
		Log.e("aaa", "---myview -speed --" + speed);
		this.speed = speed;
		this.rel_h = rel_h;
		this.rel_w = rel_w;
		bit = BitmapFactory.decodeResource(getResources(),
				R.drawable.yb2);
		// A software layer gives the view its own pixels, which the DST_OUT paint below can erase.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);// 关掉硬件加速

		paint = new Paint();

		Paint_text = new Paint();
		Paint_text.setTextAlign(Paint.Align.CENTER);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		// DST_OUT removes already-drawn pixels wherever this paint fills, leaving them transparent
		// rather than painting a colour.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		mPaint.setStyle(Paint.Style.FILL);
		df = new DecimalFormat("0.0");
		try {
			saveBitmap();
		} catch (Exception e) {
		}
	}

	public void saveBitmap() {
		File f = new File("/sdcard/purifier/" + "CAMERA.jpg");
		// Any old file is deleted first, then the bitmap is written again as PNG under the .jpg
		// name.
		if (f.exists()) {
			f.delete();
		}

		try {
			FileOutputStream out = new FileOutputStream(f);
			bit.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
			Log.e("abc", "10");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// -------------------画图-----------------------------------------------
	@Override
	public void onDraw(Canvas canvas) {

		canvas.drawBitmap(bit, rel_w / 2 - bit.getWidth() / 2, rel_h / 2 - bit.getHeight() / 2, paint);

		// The oval is square with side width + 10, starting 5 pixels above the bitmap's top. The
		// arc starts at 32°, clockwise from three o'clock, and sweeps speed - 240. For example,
		// speed 0 erases 240° counter-clockwise from 32° round to 152°, covering the top of the
		// dial. Speed 120 erases only 120°, from 32° to -88°.
		RectF oval2 = new RectF(rel_w / 2 - bit.getWidth() / 2 - 5, rel_h / 2 - bit.getHeight() / 2 - 5,
				rel_w / 2 + bit.getWidth() / 2 + 5, rel_h / 2 - bit.getHeight() / 2 + bit.getWidth() + 5);

		// cut the part of the dial beyond the current speed out of the image
		canvas.drawArc(oval2, 32, speed - 240, true, mPaint);
		Paint_text.setColor(Color.WHITE);
		Paint_text.setTextSize(bit.getHeight() / 11);

		Paint_text.setColor(Color.rgb(0, 255, 252));
		Paint_text.setTextSize(bit.getHeight() / 5);

		super.onDraw(canvas);
	}

	/**
	 * invalidate schedules onDraw, which redraws the erased sector from the new speed.
	 */
	public void setaddView(int speed) {
		this.speed = speed;
		invalidate();
	}
}
