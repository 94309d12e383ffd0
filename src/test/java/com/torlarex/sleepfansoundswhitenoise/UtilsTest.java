/*
 * Checks the Utils helpers on fixed inputs: dates shown as month, day and year, with UNKNOWN for
 * text that can't be parsed; timer text; an MD5 hex digest; and Dec.
 */
package com.torlarex.sleepfansoundswhitenoise;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void datesForDisplay() {
		assertEquals("Mar 05 2024", Utils.getDay("2024-03-05T22:10:00Z"));
		assertEquals("Mar 05 2001", Utils.getTimeToShow("Mon, 05 Mar 2001 22:10:00 +0000"));
		assertEquals("UNKNOWN", Utils.getTimeToShow("yesterday, about noon or so"));
	}

	@Test
	public void timerStringDigestAndText() {
		// 3725000 ms is 1 h 2 min 5 s, which gives 1:02:05; 59999 ms drops its part second and
		// shows no hour field, which gives 0:59.
		assertEquals("1:02:05", Utils.milliSecondsToTimer(3725000));
		assertEquals("0:59", Utils.milliSecondsToTimer(59999));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.MD5("abc"));
		assertEquals("Bed Time Fan", Utils.Dec("QmVkIFRpbWUgRmFu"));
	}
}
