package com.velredex.askmy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.velredex.askmy.ble.BluExplain;

import org.junit.Test;

/** The frame rules the bike link rests on: a status frame gives the 24 entries its readers index; a command frame. */
public class BluExplainTest {

	@Test
	public void statusFrameGivesTheEntriesByIndex() {
		String[] s = new BluExplain().setdata(new int[] { 255, 200, 23, 9, 48, 76, 2, 0x15, 0xA5, 0x05 });
		assertEquals("255 200 23 9 48 76 2 1 0 1 0 1 0 1 0 1 0 0 1 0 1 1 0 1", String.join(" ", s));
	}

	@Test
	public void commandFrameCarriesCommandValueAndParameters() {
		assertArrayEquals(new byte[] { (byte) 0xFE, 9, 1, 16, 36, 120 }, new BluExplain().writ(new int[] { 9, 1 }, 16, 36, 120));
	}
}
