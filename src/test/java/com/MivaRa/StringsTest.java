/*
 * Checks Strings' UTF-8 round trip against the JDK encoder on 1-, 2-, 3- and 4-byte characters
 * (the last a surrogate pair), plus its byte, case and split helpers.
 */
package com.MivaRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringsTest {

	@Test
	public void conversions() {
		String text = "a\u00e9\u20ac\ud83d\ude00";
		byte[] utf8 = Strings.toUTF8ByteArray(text);
		assertArrayEquals(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), utf8);
		assertEquals(text, Strings.fromUTF8ByteArray(utf8));
		assertArrayEquals(new byte[] { 'P', 'i', 'n' }, Strings.toByteArray("Pin"));
		assertEquals("PIN TOKEN1", Strings.toUpperCase("pin Token1"));
		assertEquals("pin token1", Strings.toLowerCase("PIN Token1"));
		// A trailing separator yields a final empty string, which split keeps.
		assertArrayEquals(new String[] { "123", "456", "" }, Strings.split("123 456 ", ' '));
	}
}
