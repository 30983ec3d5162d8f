/*
 * Checks PersonActivity end to end. Text fields are edited through one shared input dialog and sex
 * through a choice dialog, while age and city come from picker activities whose results are handed
 * back by hand. Leaving the screen saves the six fields to the local StudentDB row and to the
 * server, and both are compared with what was entered. Further tests check that closing the
 * birth-date picker by back leaves no pending check queued, and that a photo cropped to a file is
 * shown and shown again on reopening, also on the register screen, where the file is named after
 * the typed phone.
 */
package com.velredex.askmy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velredex.askmy.activity.MainActivity;
import com.velredex.askmy.activity.PersonActivity;
import com.velredex.askmy.activity.RegisterActivity;
import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.db.Opendb;
import com.velredex.askmy.db.StudentDB;
import com.velredex.askmy.dialog.activity.DialogSetDate;
import com.velredex.askmy.dialog.activity.ProviceActivityDialog;
import com.velredex.askmy.numberpi.DateUtil;
import com.velredex.askmy.server.Urlserver;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Personal info edited in PersonActivity is saved locally and on the server. */
public class PersonTest extends MainScreen {

	/**
	 * Every text field opens a dialog with the same ed_nick input and commit button; the latest
	 * dialog is the one this click opened.
	 */
	static void edit(PersonActivity person, int field, String value) {
		click(person, field);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.ed_nick)).setText(value);
		d.findViewById(R.id.commit).performClick();
	}

	/** Hands the picker screen's result back to PersonActivity. */
	static void returnResult(PersonActivity person, Activity picker) {
		// The picker was built apart from PersonActivity, so its result code and intent are
		// delivered here as onActivityResult would receive them.
		shadowOf(person).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String[] local() {
		Cursor c = StudentDB.queryStudent(context(), PHONE);
		c.moveToNext();
		// Columns 2 to 7 hold nick, email, real name, sex, age and city, in the same order as the
		// saved array below.
		String[] row = { c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7) };
		c.close();
		return row;
	}

	@Test
	public void editedInfoIsSavedLocallyAndOnServer() throws Exception {
		MainActivity main = startMain();
		waitFor(() -> ((AskmyApplication) main.getApplication()).AboutUs != null); // first sync done
		PersonActivity person = open(settings(main), R.id.ly_person, PersonActivity.class);
		edit(person, R.id.tvnick, "小明");
		edit(person, R.id.ed_email, "xm@example.com");
		edit(person, R.id.ed_real_name, "王小明");
		click(person, R.id.ed_sex);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_man).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit).performClick();

		DialogSetDate date = open(person, R.id.ed_age, DialogSetDate.class);
		((NumberPicker) date.findViewById(R.id.year)).setValue(DateUtil.getYear(new Date()) - 30);
		click(date, R.id.numberPickerok);
		returnResult(person, date);
		ProviceActivityDialog city = open(person, R.id.ed_city, ProviceActivityDialog.class);
		NumberPicker province = city.findViewById(R.id.id_province);
		province.setValue(2);
		// setValue fires no change listener, so the listener is called by hand to refill the city
		// picker for province index 2.
		shadowOf(province).getOnValueChangeListener().onValueChange(province, 0, 2);
		((NumberPicker) city.findViewById(R.id.id_city)).setValue(1);
		click(city, R.id.btn_confirm);
		// The city picker returns result code 100 with the province name in its intent.
		assertEquals(100, shadowOf(city).getResultCode());
		assertEquals("河北", shadowOf(city).getResultIntent().getStringExtra("provice"));
		returnResult(person, city);
		assertEquals("30", text(person, R.id.ed_age));
		assertEquals("唐山", text(person, R.id.ed_city));
		city = open(person, R.id.ed_city, ProviceActivityDialog.class);
		// Reopening the picker preselects city index 1, the choice made before.
		assertEquals(1, ((NumberPicker) city.findViewById(R.id.id_city)).getValue());

		click(person, R.id.ivBtnBack);
		String[] saved = { "小明", "xm@example.com", "王小明", "男", "30", "唐山" };
		waitFor(() -> local()[0].equals("小明"));
		assertArrayEquals(saved, local());
		// The server answer has eight entries: nick, then the phone, then the other five saved
		// fields, then an empty last entry.
		assertArrayEquals(new String[] { "小明", PHONE, "xm@example.com", "王小明", "男", "30", "唐山", "" },
				Urlserver.getUserInfo(PHONE, context()));
	}

	@Test
	public void birthDateCheckStopsWhenClosedByBack() throws Exception {
		PersonActivity person = open(settings(startMain()), R.id.ly_person, PersonActivity.class);
		click(person, R.id.ed_age);
		// setup() drives the picker through create, start and resume.
		ActivityController<DialogSetDate> date = Robolectric.buildActivity(DialogSetDate.class, waitForNextActivity(person)).setup();
		date.get().onBackPressed();
		// After the back press the lifecycle is run through to destroy, as the system would do.
		date.pause().stop().destroy();
		// Reflection reaches the private handler and check runnable, so the assertion can see
		// whether the check is still queued.
		Field handler = DialogSetDate.class.getDeclaredField("handler"), check = DialogSetDate.class.getDeclaredField("newThread");
		handler.setAccessible(true);
		check.setAccessible(true);
		assertFalse(((Handler) handler.get(date.get())).hasCallbacks((Runnable) check.get(date.get())));
	}

	static boolean showsRed(Activity screen, int photo) {
		Drawable picture = ((ImageView) screen.findViewById(photo)).getDrawable();
		// Reads pixel (1, 1) of the decoded bitmap; the picture must be a BitmapDrawable,
		// otherwise the cast throws.
		int pixel = ((BitmapDrawable) picture).getBitmap().getPixel(1, 1);
		// JPEG compression shifts the colour a little, so thresholds are tested instead of an
		// exact red.
		return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
	}

	/** Taps the photo, picks from the gallery, and plays the crop app writing a red picture where asked; returns that file. */
	static File cropRedPhoto(Activity screen, int photo) throws Exception {
		click(screen, photo);
		// This button picks a picture from the gallery instead of the camera.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_check_local).performClick();
		IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The file the screen asked the crop app to write to.
		File out = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap cropped = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.RED);
		try (FileOutputStream file = new FileOutputStream(out)) {
			cropped.compress(Bitmap.CompressFormat.JPEG, 100, file);
		}
		// The crop result carries an empty intent, so the screen can only get the picture from the
		// file written above.
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		return out;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // legacy graphics decodes a picture even from a missing file
	public void pickedPhotoIsShownAndKept() throws Exception {
		MainActivity main = settings(startMain());
		PersonActivity person = open(main, R.id.ly_person, PersonActivity.class);
		File out = cropRedPhoto(person, R.id.ivPhoto);
		try {
			assertTrue(showsRed(person, R.id.ivPhoto));
			click(person, R.id.ivBtnBack);
			// A newly opened PersonActivity reads the kept file and shows the same red picture.
			assertTrue(showsRed(open(main, R.id.ly_person, PersonActivity.class), R.id.ivPhoto));
		} finally {
			// The file is removed even when an assertion fails, so it cannot carry over into other
			// tests.
			out.delete();
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void registerPhotoIsNamedByTypedPhone() throws Exception {
		RegisterActivity reg = AccountTest.registerScreen();
		// The typed number has a trailing space, while the expected file name below has none.
		type(reg, R.id.register_phone_et, "13712345601 ");
		File out = cropRedPhoto(reg, R.id.register_usericon_ib);
		try {
			// The path is Opendb.head_portrait followed directly by the trimmed number.
			assertEquals(new File(Opendb.head_portrait + "13712345601"), out);
			assertTrue(showsRed(reg, R.id.register_usericon_ib));
		} finally {
			out.delete();
		}
	}
}
