/*
 * Launches the app once as a user would and records what appears, with no assertions. It starts
 * WebServiceStub and puts a BikeStub in range. It then resolves the package's launcher activity
 * through the package manager and sets it up under Robolectric with native graphics, so drawing
 * produces real pixels. After idling the main looper it prints the decor view tree through print
 * and writes a PNG named after the activity class into target/screenshots.
 */
package com.velredex.askmy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velredex.askmy.stubs.BikeStub;
import com.velredex.askmy.stubs.WebServiceStub;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would: the web service stand-in on 127.0.0.1 and the bike stand-in in
 * range, then the package's launcher activity under Robolectric. Prints the view tree and writes a screenshot to
 * target/screenshots/. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.out.println("web service stand-in at " + WebServiceStub.start());
		// The six numbers are the bike's key, which keyText prints in text form.
		BikeStub bike = new BikeStub("AA:BB:CC:DD:EE:01", 1, 2, 3, 4, 5, 6).inRange();
		System.out.println("bike stand-in in range at " + bike.address + ", key " + bike.keyText());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher class is loaded by name, so the test starts whatever activity the manifest
		// declares as launcher.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		// Runs pending main-thread work, such as posted layout or handler messages, before the
		// tree is read.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		print(root, "");
		File dir = new File("target/screenshots");
		// mkdirs returns false when the folder already exists; that result is ignored.
		dir.mkdirs();
		// A view that was never laid out has width or height 0, and createBitmap rejects 0, so
		// each side is at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File png = new File(dir, cls.getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Prints one line per view, depth first, indenting two spaces per level. Each line gives the
	 * class name, the resource entry name if any, quoted text for a TextView, and "(hidden)" for
	 * anything not VISIBLE, which covers both INVISIBLE and GONE.
	 */
	private static void print(View v, String indent) {
		String id = "";
		if (v.getId() != View.NO_ID) {
			try {
				// Ids made at runtime have no entry name, so the lookup throws and the view prints
				// without one.
				id = " #" + v.getResources().getResourceEntryName(v.getId());
			} catch (Exception e) {
			}
		}
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text
				+ (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), indent + "  ");
			}
		}
	}
}
