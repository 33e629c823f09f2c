/*
 * Checks that dateWithDateHeader reads an HTTP Date header as GMT even when the default zone is
 * Asia/Tokyo; finally restores the default zone for later tests.
 */
package com.tallerex.dranobex.sdk.android.impl.util;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BsmoHelpersTest {
	@Test
	public void dateHeaderIsReadAsGmtOnADeviceInAnotherZone() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			assertEquals(1321508736000L, BsmoHelpers.dateWithDateHeader("Thu, 17 Nov 2011 05:45:36 GMT").getTime());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
