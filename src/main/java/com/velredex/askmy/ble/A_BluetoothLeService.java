/*
 * Keeps a single GATT connection for clients bound in the same process through LocalBinder.
 * Callers run initialize, then connect with an address. The callback broadcasts connection,
 * disconnection and service discovery, after which enableLostNoti turns on notifications and
 * LostWriteData sends frames. Unbinding closes the link.
 */
package com.velredex.askmy.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

/**
 * One GATT link to the bike's serial module (service 0xFFE0, data characteristic 0xFFE1), bound
 * in-process. Link events are broadcast; each notification is kept in data_data (raw) and data_s
 * (unsigned) before ACTION_DATA_AVAILABLE_A goes out.
 */
public class A_BluetoothLeService extends Service {
	private final static UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private final static UUID UUID_DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * This is the standard Client Characteristic Configuration descriptor; writing the
	 * enable-notification value to it asks the remote device to start notifying.
	 */
	private final static UUID UUID_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Both arrays are replaced whole on each notification, so readers see only the latest frame;
	 * they start empty rather than null. A byte 0xFF arrives as -1 in data_data and as 255 in
	 * data_s.
	 */
	public static byte[] data_data = new byte[0];
	public static int[] data_s = new int[0];

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Stays 0 until a successful RSSI read arrives.
	 */
	private int mRssi = 0;

	public class LocalBinder extends Binder {
		public A_BluetoothLeService getService() {
			return A_BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The link is released with the last client, so the bike can advertise again.
		close();
		return super.onUnbind(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_CONNECTED_A");
				// Discovery starts right after connecting, because the data characteristic can be
				// looked up only after SERVICES_DISCOVERED.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED_A");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED_A");
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] data = characteristic.getValue();
			int[] s = new int[data.length];
			for (int i = 0; i < data.length; i++) {
				// Masking with 0xff turns a signed byte into 0-255: a byte of -2 (0xFE) becomes
				// 254.
				s[i] = data[i] & 0xff;
			}
			data_data = data;
			data_s = s;
			broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_A");
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mRssi = rssi;
			}
		}
	};

	private void broadcastUpdate(final String action) {
		// The broadcasts carry no extras; receivers read the frame from the static arrays.
		sendBroadcast(new Intent(action));
	}

	/** False when the phone has no Bluetooth. */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}
		// The adapter is fetched again on every call, even when the manager is already cached.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	public boolean connect(final String address) {
		// Refuses a call made before initialize succeeded, and any address that is not in the
		// uppercase colon-separated form checkBluetoothAddress accepts.
		if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return false;
		}
		// An earlier link is closed first, so at most one GATT object is held. A true result only
		// means the attempt started; the outcome arrives later as a broadcast.
		close();
		// With autoConnect false, this makes a direct attempt instead of waiting in the background
		// for the device to appear.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return true;
	}

	public void disconnect() {
		BluetoothGatt gatt = mBluetoothGatt;
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	public void close() {
		BluetoothGatt gatt = mBluetoothGatt;
		// The field is cleared before closing, so later calls see no link and do nothing.
		mBluetoothGatt = null;
		if (gatt != null) {
			gatt.close();
		}
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		BluetoothGatt gatt = mBluetoothGatt;
		return gatt == null ? null : gatt.getServices();
	}

	private BluetoothGattCharacteristic getDataCharacteristic(BluetoothGatt gatt) {
		// Returns null when there is no link, when services are not yet discovered, or when the
		// device lacks the service or characteristic; callers then return quietly.
		BluetoothGattService service = gatt == null ? null : gatt.getService(UUID_SERVICE);
		return service == null ? null : service.getCharacteristic(UUID_DATA);
	}

	/** Turns on notifications of the data characteristic, on the phone and in the bike. */
	public void enableLostNoti() {
		BluetoothGatt gatt = mBluetoothGatt;
		BluetoothGattCharacteristic characteristic = getDataCharacteristic(gatt);
		if (characteristic == null) {
			return;
		}
		// Enabling on the phone only routes notifications to the callback; the descriptor write is
		// what makes the device send them.
		gatt.setCharacteristicNotification(characteristic, true);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}
	}

	public void LostWriteData(byte[] data) {
		BluetoothGatt gatt = mBluetoothGatt;
		BluetoothGattCharacteristic characteristic = getDataCharacteristic(gatt);
		if (characteristic == null) {
			return;
		}
		characteristic.setValue(data);
		// writeCharacteristic queues the write and returns at once; no write-completion callback
		// is handled here.
		gatt.writeCharacteristic(characteristic);
	}

	/** Asks the link for its signal strength and returns the last value read. */
	public int getrssi() {
		BluetoothGatt gatt = mBluetoothGatt;
		if (gatt != null) {
			// readRemoteRssi only starts a read, and the value lands later in onReadRemoteRssi.
			// This call therefore returns the previous reading, which is 0 before the first one.
			gatt.readRemoteRssi();
		}
		return mRssi;
	}
}
