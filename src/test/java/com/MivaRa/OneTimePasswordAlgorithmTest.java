/*
 * Checks generateOTP against the RFC 4226 HOTP test values for the 20-byte ASCII secret, a fixed
 * truncation offset, and the Luhn checksum digit from calcChecksum.
 */
package com.MivaRa;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class OneTimePasswordAlgorithmTest {

	private static final byte[] SECRET = "12345678901234567890".getBytes();

	private static byte[] counter(long value) {
		// Eight big-endian bytes, ByteBuffer's default order.
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	@Test
	public void dynamicTruncationGivesTheRfc4226Values() {
		String[] expected = { "755224", "287082", "359152", "969429", "338314",
				"254676", "287922", "162583", "399871", "520489" };
		for (int i = 0; i < expected.length; i++) {
			// An offset of 16 gives the dynamic truncation that the RFC values use.
			assertEquals(expected[i], OneTimePasswordAlgorithm.generateOTP(SECRET, counter(i), 6, false, 16));
		}
	}

	@Test
	public void fixedOffsetTakesTheHashBytesThere() {
		// HMAC of counter 0 is cc93cf18508d...: bytes 1 to 4 are 93cf1850
		assertEquals("339280", OneTimePasswordAlgorithm.generateOTP(SECRET, counter(0), 6, false, 1));
	}

	@Test
	public void checksumDigitIsLuhn() {
		// 7992739871 with check digit 3 is the standard Luhn example; the second argument is the
		// digit count.
		assertEquals(3, OneTimePasswordAlgorithm.calcChecksum(7992739871L, 10));
		assertEquals("755224" + OneTimePasswordAlgorithm.calcChecksum(755224, 6),
				OneTimePasswordAlgorithm.generateOTP(SECRET, counter(0), 6, true, 16));
	}
}
