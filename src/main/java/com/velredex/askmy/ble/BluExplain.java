package com.velredex.askmy.ble;

/**
 * The bike's frames, one BLE notification or write each.
 * Status, bike to app, 10 bytes: 0 = 0xFF, 1 range km, 2 speed km/h, 3 trip km, 4 voltage V,
 * 5 battery %, 6 sensitivity 0-3; byte 7 bits 0-5 = [7] unlocked, [8] trunk open, [9] horn on,
 * [10] anti-robbery, [11] ACC on, [12] finding; byte 8 bits 0-7 = faults [13]-[20] ([15]
 * undervoltage, [16] brake, [17] throttle, [18] motor Hall, [19] general, [20] controller); byte 9
 * bits 0-2 = alarms [21] vibration, [22] wheel turn, [23] ACC.
 * Command, app to bike, 6 bytes: 0 = 0xFE, 1 command, 2 value, 3 wheel, 4 vase, 5 angle.
 */
public class BluExplain {

	public String[] setdata(int[] d) {
		String[] s = new String[24];
		for (int i = 0; i < 7; i++) {
			s[i] = d[i] + "";
		}
		for (int i = 0; i < 8; i++) {
			if (i < 6) {
				s[7 + i] = (d[7] >> i & 1) + "";
			}
			s[13 + i] = (d[8] >> i & 1) + "";
			if (i < 3) {
				s[21 + i] = (d[9] >> i & 1) + "";
			}
		}
		return s;
	}

	public byte[] writ(int[] command, int wheel, int vase, int angle) {
		return new byte[] { (byte) 0xFE, (byte) command[0], (byte) command[1], (byte) wheel, (byte) vase, (byte) angle };
	}
}
