/*
 * Exercises the bike link through the app's screens, with WebServiceStub holding accounts and
 * BikeStub acting as the bike. setUp registers a fixed phone. Each test then binds a bike on the
 * server, through Urlserver or through SearchActivity, logs in with enter, and builds MainActivity
 * with the bike address in the "mDeviceAddress" extra. Checks read back the server's bound rows
 * through getMobileEquickment, the status on the page, the gauge views in the dial, and the key
 * timer threads counted by keyTimers against a snapshot taken before the activity starts.
 */
package com.velredex.askmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormetec.askmy.view.MyView;
import com.velredex.askmy.activity.MainActivity;
import com.velredex.askmy.activity.SearchActivity;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.stubs.BikeStub;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The bike link through the app's own screens: find and bind, then connect and ride. */
public class BikeLinkTest extends AppTest {
	static final String PHONE = "13800000001", ADDRESS = "AA:BB:CC:DD:EE:01";
	Context app;

	@Before
	public void setUp() {
		app = context();
		register(PHONE, "123456");
	}

	@Test
	public void findAndBind() throws Exception {
		new Urlserver().enter(PHONE, "123456", app);
		// The six numbers are the key that binding stores; the later assertion expects them joined
		// with colons.
		BikeStub bike = new BikeStub(ADDRESS, 10, 255, 0, 1, 128, 127).inRange();
		// A second unpaired bike in range makes the list hold two rows, while the paired third
		// bike must be left out.
		new BikeStub("AA:BB:CC:DD:EE:02", 9, 9, 9, 9, 9, 9).inRange();
		BikeStub pairedBike = new BikeStub("AA:BB:CC:DD:EE:03", 7, 7, 7, 7, 7, 7);
		pairedBike.paired = true;
		pairedBike.inRange();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				new Intent().putExtra("add", "login")).setup().get();
		LinearLayout list = search.findViewById(R.id.LinearLayout);
		waitFor(() -> list.getChildCount() == 2); // the paired one is not listed
		// The bike created first is expected in the first row.
		assertEquals(ADDRESS, ((TextView) list.getChildAt(0).findViewById(R.id.textView1)).getText().toString());
		list.getChildAt(0).performClick();
		waitFor(search::isFinishing);
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ADDRESS, next.getStringExtra("mDeviceAddress"));
		// Clicking the row also pairs the bike as part of binding.
		assertTrue(bike.paired);
		// Each row is an array starting with address and key. The result is null when nothing is
		// bound, as wrongStoredKeyUnbinds checks.
		String[][] bound = Urlserver.getMobileEquickment(PHONE, app);
		assertEquals(ADDRESS, bound[0][0]);
		assertEquals("10:255:0:1:128:127", bound[0][1]);
	}

	@Test
	public void connectAndRide() throws Exception {
		BikeStub bike = new BikeStub(ADDRESS, 1, 2, 3, 4, 5, 6);
		// The bike is bound on the server before login, so enter finds it already bound.
		assertEquals("绑定设备成功", new Urlserver().connectCar(PHONE, ADDRESS, bike.keyText(), "Voiture", app));
		new Urlserver().enter(PHONE, "123456", app);
		bike.paired = true;
		bike.speed(12).battery(76).voltage(47).range(38).trip(9).inRange();
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("mDeviceAddress", ADDRESS)).setup().get();
		TextView speed = main.findViewById(R.id.tvspeed), battery = main.findViewById(R.id.tVele);
		// Waits on both conditions, since authentication alone does not mean the first status has
		// reached the page.
		waitFor(() -> bike.authenticated() && battery.getText().toString().equals("76%"));
		// A speed of 12 is shown with one decimal place.
		assertEquals("12.0", speed.getText().toString());
		assertEquals("47V", ((TextView) main.findViewById(R.id.tVvoltage)).getText().toString());
		assertEquals("38KM", ((TextView) main.findViewById(R.id.TVxhlc)).getText().toString());
		assertEquals("9KM", ((TextView) main.findViewById(R.id.TVdan)).getText().toString());
	}

	/**
	 * Counts only direct children of the dial that are MyView; nested ones are not counted.
	 */
	static int gauges(ViewGroup dial) {
		int n = 0;
		for (int i = 0; i < dial.getChildCount(); i++)
			n += dial.getChildAt(i) instanceof MyView ? 1 : 0;
		return n;
	}

	@Test
	public void oneGaugeAfterComingBackToThePage() throws Exception {
		new Urlserver().connectCar(PHONE, ADDRESS, "1:2:3:4:5:6", "Voiture", app);
		new Urlserver().enter(PHONE, "123456", app);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("mDeviceAddress", ADDRESS)).setup();
		ViewGroup dial = main.get().findViewById(R.id.rel);
		waitFor(() -> gauges(dial) == 1);
		// The last child is the gauge just added, kept to tell it apart from the one made after
		// returning.
		View first = dial.getChildAt(dial.getChildCount() - 1);
		click(main.get(), R.id.iVMyinfo); // the messages screen, then back
		waitForNextActivity(main.get());
		// Takes the activity through leaving for another screen and coming back, which is when the
		// gauge is rebuilt.
		main.pause().stop().restart().start().resume();
		waitFor(() -> dial.getChildAt(dial.getChildCount() - 1) != first); // the gauge made on return
		// Exactly one gauge after returning: the new one replaces the old instead of stacking on
		// it.
		assertEquals(1, gauges(dial));
	}

	/** The key timer's threads started after the given snapshot of live threads. */
	static long keyTimers(Set<Thread> before) {
		// "Timer-" is the default thread name of java.util.Timer. The snapshot excludes timers
		// left running by anything before.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).count();
	}

	@Test
	public void linkLostBeforeTheKeyStopsTheKeyTimer() throws Exception {
		BikeStub bike = new BikeStub(ADDRESS, 1, 2, 3, 4, 5, 6);
		new Urlserver().connectCar(PHONE, ADDRESS, bike.keyText(), "Voiture", app);
		new Urlserver().enter(PHONE, "123456", app);
		bike.paired = true;
		bike.inRange();
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("mDeviceAddress", ADDRESS)).setup();
		// Exactly one new timer while the link is up but the key is not yet sent.
		waitFor(() -> bike.linked() && keyTimers(before) == 1); // services found, the key not yet sent
		bike.outOfRange();
		// Losing range must end that timer thread.
		waitFor(() -> keyTimers(before) == 0);
	}

	@Test
	public void wrongStoredKeyUnbinds() throws Exception {
		BikeStub bike = new BikeStub(ADDRESS, 1, 2, 3, 4, 5, 6);
		// The stored key differs from the bike's own, so authentication fails.
		new Urlserver().connectCar(PHONE, ADDRESS, "9:9:9:9:9:9", "Voiture", app);
		new Urlserver().enter(PHONE, "123456", app);
		bike.paired = true;
		bike.inRange();
		Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("mDeviceAddress", ADDRESS)).setup();
		waitForToast("SecKey_Err   解除成功");
		// On the key error the app unbinds, so the server keeps no row for the phone.
		assertEquals(null, Urlserver.getMobileEquickment(PHONE, app));
		assertEquals(false, bike.authenticated());
	}
}
