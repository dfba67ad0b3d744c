/*
 * Checks DefaultRetryScheme's waiting intervals by retry count, including counts beyond its retry
 * limit.
 */
package com.android.mms.transaction;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DefaultRetrySchemeTest {

	@Test
	public void waitsLongerEachRetryAndKeepsTheLastIntervalPastTheLimit() {
		// The -1 instance is only used to read the limit.
		int limit = new DefaultRetryScheme(-1).getRetryLimit();
		assertEquals(0, new DefaultRetryScheme(0).getWaitingInterval());
		// The first retry waits one minute.
		assertEquals(60 * 1000, new DefaultRetryScheme(1).getWaitingInterval());
		assertEquals(new DefaultRetryScheme(limit - 1).getWaitingInterval(),
				new DefaultRetryScheme(limit + 3).getWaitingInterval());
	}
}
