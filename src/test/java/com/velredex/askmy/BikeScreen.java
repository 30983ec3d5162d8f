package com.velredex.askmy;

import android.app.Activity;
import android.widget.TextView;

import com.velredex.askmy.activity.MainActivity;
import com.velredex.askmy.stubs.BikeStub;

/** For the commands and alarms: the user's bound bike is in range; MainActivity links to it and shows its status. */
public abstract class BikeScreen extends MainScreen {
	protected BikeStub bike;

	protected MainActivity ride() throws Exception {
		bike = new BikeStub(BIKE, 1, 2, 3, 4, 5, 6);
		bike.paired = true;
		bike.inRange();
		final MainActivity main = startMain();
		waitFor(() -> bike.authenticated() && text(main, R.id.tVele).equals(bike.battery + "%"));
		return main;
	}

	/** Waits until the bike has applied the command frame {command, value}. */
	protected void waitForCommand(final int command, final int value) throws Exception {
		waitFor(() -> bike.commands.stream().anyMatch(c -> c[0] == command && c[1] == value));
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
