/*
 * Encodes bytes to Base64 text through Bouncy Castle, and decodes Base64 text with a hand-written
 * bit accumulator that the tests pair with it.
 */
package com.MivaRa;

import java.io.ByteArrayOutputStream;

public class Base64 {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static byte[] encode(byte[] data) {
		return org.bouncycastle.util.encoders.Base64.encode(data);
	}

	// lenient: characters outside the alphabet ('=' included) are passed over, each whole byte is kept
	public static byte[] decode(String data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int bits = 0;
		int count = 0;
		for (int i = 0; i < data.length(); i++) {
			int value = ALPHABET.indexOf(data.charAt(i));
			if (value < 0) {
				continue;
			}
			// Each alphabet character adds six bits. Once eight or more are held, the top eight
			// are written and only the rest are kept: two characters give 12 bits, one byte out
			// and 4 bits left.
			bits = (bits << 6) | value;
			count += 6;
			if (count >= 8) {
				count -= 8;
				out.write(bits >> count);
				bits &= (1 << count) - 1;
			}
		}
		return out.toByteArray();
	}
}
