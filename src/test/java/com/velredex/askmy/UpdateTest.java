/*
 * Checks the update flow. On MainActivity's resume the app finds a newer version and asks in a
 * dialog; on consent it downloads the package while showing a progress bar, then starts an install
 * intent for the saved file. When the published version is the current one, the resume check stays
 * quiet and only the settings button shows the up-to-date toast.
 */
package com.velredex.askmy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velredex.askmy.activity.MainActivity;
import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.stubs.WebServiceStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check on MainActivity's resume and by the settings button. */
public class UpdateTest extends MainScreen {

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		MainActivity main = startMain();
		// Other dialogs may show first, so the wait lasts until the latest dialog is the update
		// notice.
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tv_warm_remind) != null);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals("发现新版本 1.1，是否立即更新？", ((TextView) notice.findViewById(R.id.tv_warm_remind)).getText().toString());
		notice.findViewById(R.id.commit).performClick();
		// The progress dialog that follows the consent is now the latest one.
		ProgressBar progress = ShadowDialog.getLatestDialog().findViewById(R.id.update_progress);
		Intent install = waitForNextActivity(main);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file must be byte for byte the package that was published.
		assertArrayEquals(Files.readAllBytes(new File("stubs/askmy-update.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// The bar reaches 100 once the download completes.
		assertEquals(100, progress.getProgress());
	}

	@Test
	public void upToDateIsToldOnlyWhenAsked() throws Exception {
		// Publishes version 1 named "1.0", which the test expects the app to treat as current.
		WebServiceStub.publishVersion(1, "1.0");
		MainActivity main = settings(startMain());
		// the first sync starts before the check on resume and asks more: by its end the check has answered
		waitFor(() -> ((AskmyApplication) main.getApplication()).AboutUs != null);
		// The automatic check on resume shows no toast when no update is found.
		assertFalse(ShadowToast.showedToast("已经是最新版本"));
		click(main, R.id.ly_up_version);
		waitForToast("已经是最新版本");
	}
}
