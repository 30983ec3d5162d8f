/*
 * Checks the information screens: settings rows open About, the guide pager and the code screen,
 * and the register screen links to the agreement page. About fills its phone field after a delay,
 * so the test waits for it and then also finds the same value stored in the shared preferences.
 * Because a ViewPager keeps only the pages near the current one as child views, shows() scans the
 * live children for an image built from the given drawable.
 */
package com.velredex.askmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velredex.askmy.activity.AboutActivity;
import com.velredex.askmy.activity.GuideActivity;
import com.velredex.askmy.activity.LoginActivity;
import com.velredex.askmy.activity.MainActivity;
import com.velredex.askmy.activity.MycodeActivity;
import com.velredex.askmy.activity.RegisterActivity;
import com.velredex.askmy.activity.UserProActivity;
import com.velredex.askmy.util.Contants;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

/** About, guide, my code and the agreement page. */
public class InfoScreensTest extends MainScreen {

	/**
	 * Compares the resource id Robolectric recorded when each child's drawable was created; every
	 * child is expected to be an ImageView, otherwise the cast throws.
	 */
	static boolean shows(ViewPager pager, int drawable) {
		for (int i = 0; i < pager.getChildCount(); i++)
			if (shadowOf(((ImageView) pager.getChildAt(i)).getDrawable()).getCreatedFromResId() == drawable)
				return true;
		return false;
	}

	@Test
	public void settingsOpenAboutGuideAndCode() throws Exception {
		MainActivity main = settings(startMain());
		AboutActivity about = open(main, R.id.ly_about, AboutActivity.class);
		TextView phone = about.findViewById(R.id.tv_official_phone);
		// The phone number arrives after the screen opens, so it is polled for instead of read
		// straight away.
		waitFor(() -> phone.getText().toString().equals("400-000-0000"));
		assertEquals("电动车手机钥匙", ((TextView) about.findViewById(R.id.text_bb)).getText().toString());
		assertEquals("service@example.com", ((TextView) about.findViewById(R.id.tv_official_email)).getText().toString());
		assertEquals("400-000-0000", context().getSharedPreferences(Contants.SHARE_FILL_NAME, Context.MODE_PRIVATE)
				.getString("serviceTle", ""));
		click(about, R.id.ivBtnBack);
		assertTrue(about.isFinishing());

		ViewPager pager = open(main, R.id.ly_guide, GuideActivity.class).findViewById(R.id.m_view_pager);
		// Thirteen pages, so the last index is 12.
		assertEquals(13, pager.getAdapter().getCount());
		assertTrue(shows(pager, R.drawable.help_login));
		// Jumping to the last page makes the pager build that page's view, which the wait below
		// polls for.
		pager.setCurrentItem(12);
		waitFor(() -> shows(pager, R.drawable.help_threen));

		assertEquals(View.VISIBLE, open(main, R.id.ly_Code, MycodeActivity.class).findViewById(R.id.iv_code).getVisibility());
	}

	@Test
	public void registerShowsAgreement() throws Exception {
		RegisterActivity register = open(Robolectric.setupActivity(LoginActivity.class), R.id.login_register,
				RegisterActivity.class);
		UserProActivity pro = open(register, R.id.register_useragree_tv, UserProActivity.class);
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText collects each view whose text contains the string, so exactly one view
		// on the page holds it.
		pro.getWindow().getDecorView().findViewsWithText(found, "欢迎注册", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
	}
}
