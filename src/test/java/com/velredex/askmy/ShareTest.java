/*
 * Seeds a GPS last-known location, logs in and waits until the app stores a latitude in its
 * preferences. ShareAddressActivity then shows an address in the map's info window, and each of
 * the two share buttons sends a WeChat request to a chat or to the timeline, with that address as
 * title and a link starting with a geo: uri of the fix. WXAPIFactory.SENT collects the sent
 * requests and is cleared before each scenario, so its size and emptiness count only that test's
 * shares. Sharing is refused with a toast when the share link fails or no fix exists.
 */
package com.velredex.askmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.share.ShareUrlSearch;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.velredex.askmy.activity.MainActivity;
import com.velredex.askmy.activity.ShareAddressActivity;
import com.velredex.askmy.util.Contants;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The bike's last location fix is shown on the map and shared to WeChat. */
public class ShareTest extends MainScreen {

	/** Opens the share screen from the first page, waits for the address and shares it. */
	static SendMessageToWX.Req share(MainActivity main, int button) throws Exception {
		// This row on MainActivity's first page opens the share screen.
		ShareAddressActivity share = open(main, R.id.relativeLayout4, ShareAddressActivity.class);
		MapView map = share.findViewById(R.id.bmapView);
		// The info window appears only once the address text is ready.
		waitFor(() -> map.getMap().getInfoWindow() != null);
		String address = ((TextView) map.getMap().getInfoWindow().view.findViewById(R.id.tvdw)).getText().toString();
		// The address starts with the fix printed to six decimals, so 31.2304 becomes "31.230400";
		// the longitude is matched only by its leading digits.
		assertTrue(address, address.startsWith("31.230400,121.4737"));
		click(share, button);
		// Sharing finishes the share screen.
		assertTrue(share.isFinishing());
		// The request just sent is the last one in the list.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.SENT.get(WXAPIFactory.SENT.size() - 1);
		assertEquals(address, req.message.title);
		assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.startsWith("geo:31.230400,121.4737"));
		return req;
	}

	/** Logs in with a location fix and waits until the app has stored it. */
	MainActivity startMainWithFix() throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2304);
		fix.setLongitude(121.4737);
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		WXAPIFactory.SENT.clear();
		MainActivity main = startMain();
		// "0" is the default, so any other stored value means the fix has arrived.
		waitFor(() -> !context().getSharedPreferences(Contants.SHARE_FILL_NAME, 0).getString("lat", "0").equals("0"));
		return main;
	}

	@Test
	public void storedFixIsSharedToSessionAndTimeline() throws Exception {
		MainActivity main = startMainWithFix();
		// The chat button sends to a session and the timeline button to the timeline, one request
		// each.
		assertEquals(SendMessageToWX.Req.WXSceneSession, share(main, R.id.ly_share_weixin).scene);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, share(main, R.id.ly_share_pengyouquan).scene);
		assertEquals(2, WXAPIFactory.SENT.size());
	}

	@Test
	public void failedShareLinkIsNotShared() throws Exception {
		MainActivity main = startMainWithFix();
		ShareUrlSearch.failNext = true; // the link service is out of reach
		ShareAddressActivity share = open(main, R.id.relativeLayout4, ShareAddressActivity.class);
		MapView map = share.findViewById(R.id.bmapView);
		waitFor(() -> map.getMap().getInfoWindow() != null);
		click(share, R.id.ly_share_weixin);
		waitForToast("未取得位置信息");
		assertTrue(WXAPIFactory.SENT.isEmpty());
	}

	@Test
	public void withoutFixNothingIsShared() throws Exception {
		WXAPIFactory.SENT.clear();
		// Opened without logging in and without a seeded fix, so locating fails.
		ShareAddressActivity share = Robolectric.setupActivity(ShareAddressActivity.class);
		waitForToast("定位失败");
		click(share, R.id.ly_share_weixin);
		waitForToast("未取得位置信息");
		assertTrue(WXAPIFactory.SENT.isEmpty());
	}
}
