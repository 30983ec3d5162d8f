/*
 * Stands in for the bike: its BLE serial module (service 0xFFE0, data characteristic 0xFFE1 with
 * notifications) and its controller, on Robolectric's Bluetooth shadows. While in range and not
 * linked it advertises "Voiture" to every LE scan callback the app registered (scan record bytes
 * 31-36: its key while unpaired, "******" once "AT+SecKey?" was answered). It serves the app's GATT
 * link as the radio would, answers "AT+SecKey?" and "AT+SecKey=" plus six bytes, applies command
 * frames and, once authenticated, notifies status frames every PACE ms on the main looper and on
 * each change. Frames as in com.velredex.askmy.ble.BluExplain:
 * status 0xFF range speed trip voltage battery sensitivity state-bits fault-bits alarm-bits;
 * command 0xFE command value wheel vase angle.
 */
package com.velredex.askmy.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class BikeStub {
	static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	static final UUID DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final long PACE = 500;

	public final String address;
	public final byte[] key;
	public boolean paired;
	public int range = 45, speed, trip, voltage = 48, battery = 80, sensitivity = 1;
	public boolean unlocked, trunk, horn, antiRob, acc, finding;
	/** Bit k of faults is status entry [13+k], bit k of alarms entry [21+k]. */
	public int faults, alarms;
	public int rssi = -60;
	/** Last set_parameter values a command frame carried, and every {command, value} applied. */
	public int wheel, vase, angle;
	public final List<int[]> commands = new ArrayList<>();

	final Handler main = new Handler(Looper.getMainLooper());
	final BluetoothDevice device;
	boolean inRange, notifying, authed;
	BluetoothGatt gatt;
	BluetoothGattCallback app;
	BluetoothGattCharacteristic data;

	/** key: the six key bytes, each 0-255. */
	public BikeStub(String address, int... key) {
		this.address = address;
		this.key = new byte[6];
		for (int i = 0; i < 6; i++) {
			this.key[i] = (byte) key[i];
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName("Voiture");
		shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
	}

	/** The key as the app stores it after binding, e.g. "1:2:3:4:5:6". */
	public String keyText() {
		StringBuilder sb = new StringBuilder();
		for (byte b : key) {
			sb.append(sb.length() == 0 ? "" : ":").append(b & 0xff);
		}
		return sb.toString();
	}

	public BikeStub inRange() {
		inRange = true;
		main.removeCallbacks(tick);
		main.post(tick);
		return this;
	}

	/** Goes out of reach: the link drops and no new one comes up. */
	public BikeStub outOfRange() {
		inRange = false;
		shadowOf(gatt).notifyDisconnection(address);
		return this;
	}

	public boolean linked() {
		return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
	}

	public boolean authenticated() {
		return linked() && authed;
	}

	public BikeStub speed(int v) { speed = v; return changed(); }
	public BikeStub range(int v) { range = v; return changed(); }
	public BikeStub trip(int v) { trip = v; return changed(); }
	public BikeStub voltage(int v) { voltage = v; return changed(); }
	public BikeStub battery(int v) { battery = v; return changed(); }
	public BikeStub faults(int bits) { faults = bits; return changed(); }
	public BikeStub alarms(int bits) { alarms = bits; return changed(); }
	public BikeStub acc(boolean on) { acc = on; return changed(); }
	public BikeStub unlocked(boolean on) { unlocked = on; return changed(); }
	public BikeStub rssi(int v) { rssi = v; return this; }

	/** Notifies a status frame now (on the main looper) when authenticated. */
	public BikeStub changed() {
		main.post(() -> {
			if (authenticated()) {
				send(frame());
			}
		});
		return this;
	}

	public byte[] frame() {
		int state = (unlocked ? 1 : 0) | (trunk ? 2 : 0) | (horn ? 4 : 0) | (antiRob ? 8 : 0) | (acc ? 16 : 0)
				| (finding ? 32 : 0);
		return new byte[] { (byte) 0xFF, (byte) range, (byte) speed, (byte) trip, (byte) voltage, (byte) battery,
				(byte) sensitivity, (byte) state, (byte) faults, (byte) alarms };
	}

	final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!linked()) {
				gatt = null;
				advertise();
			} else if (authed) {
				send(frame());
				finding = false;
			}
			main.postDelayed(this, PACE);
		}
	};

	void advertise() {
		byte[] record = new byte[62];
		byte[] head = { 2, 1, 6, 8, 9, 'V', 'o', 'i', 't', 'u', 'r', 'e' };
		System.arraycopy(head, 0, record, 0, head.length);
		System.arraycopy(paired ? "******".getBytes(StandardCharsets.US_ASCII) : key, 0, record, 31, 6);
		List<BluetoothAdapter.LeScanCallback> callbacks;
		try {
			callbacks = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
		} catch (RuntimeException e) {
			return; // a scan started or stopped meanwhile; next round
		}
		for (BluetoothAdapter.LeScanCallback callback : callbacks) {
			callback.onLeScan(device, rssi, record);
		}
	}

	/** Called by the shadow inside connectGatt; the link comes up on the main looper, as the radio's would. */
	void onConnectGatt(final BluetoothGatt g) {
		final ShadowBluetoothGatt sg = shadowOf(g);
		final BluetoothGattCallback appCallback = sg.getGattCallback();
		final BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(DATA,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		c.addDescriptor(new BluetoothGattDescriptor(CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		s.addCharacteristic(c);
		sg.addDiscoverableService(s);
		sg.allowCharacteristicNotification(c);
		sg.setGattCallback(new Radio(appCallback));
		main.post(() -> {
			// One link at a time, and only within reach; a closed or dropped client never gets it.
			if (!inRange || linked() || sg.isClosed()) {
				return;
			}
			gatt = g;
			app = appCallback;
			data = c;
			authed = notifying = false;
			sg.notifyConnection(address);
		});
	}

	/** Sits between the shadow and the app's callback to see what the app does on the link. */
	class Radio extends BluetoothGattCallback {
		final BluetoothGattCallback to;

		Radio(BluetoothGattCallback to) {
			this.to = to;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			to.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			to.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			if (g == gatt) {
				notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
			to.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			final byte[] v = c.getValue().clone();
			main.post(() -> received(g, v));
			to.onCharacteristicWrite(g, c, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int r, int status) {
			to.onReadRemoteRssi(g, rssi, status);
		}
	}

	void received(BluetoothGatt g, byte[] v) {
		if (g != gatt || !linked()) {
			return;
		}
		String text = new String(v, StandardCharsets.ISO_8859_1);
		if (text.equals("AT+SecKey?")) {
			paired = true;
			byte[] reply = Arrays.copyOf("+SecKey=".getBytes(StandardCharsets.US_ASCII), 14);
			System.arraycopy(key, 0, reply, 8, 6);
			send(reply);
		} else if (text.startsWith("AT+SecKey=") && v.length >= 16) {
			authed = Arrays.equals(Arrays.copyOfRange(v, 10, 16), key);
			send((authed ? "+SecKey_OK" : "+SecKey_Err").getBytes(StandardCharsets.US_ASCII));
			if (authed) {
				changed(); // first status right after, as its own notification
			}
		} else if (authed && v.length >= 6 && (v[0] & 0xff) == 0xFE) {
			apply(v[1], v[2]);
			wheel = v[3] & 0xff;
			vase = v[4] & 0xff;
			angle = v[5] & 0xff;
			changed();
		}
	}

	void apply(int command, int value) {
		commands.add(new int[] { command, value });
		boolean on = value == 1;
		switch (command) {
		case 1: // lock: 1 unlock, 0 lock
		case 8: // proximity: 1 unlock, 0 lock
			unlocked = on;
			break;
		case 2: // trunk: 1 opens, 0 closes
			trunk = on;
			break;
		case 3:
			horn = on;
			break;
		case 4: // one-key start (1) / stop (0)
			acc = on;
			break;
		case 5:
			sensitivity = value;
			break;
		case 6: // repair: clears the faults
			faults = 0;
			break;
		case 7: // find: beeps until the next paced frame
			finding = true;
			break;
		case 9: // anti-robbery
			antiRob = on;
			break;
		}
	}

	void send(byte[] value) {
		if (linked() && notifying) {
			data.setValue(value);
			app.onCharacteristicChanged(gatt, data, value);
		}
	}
}
