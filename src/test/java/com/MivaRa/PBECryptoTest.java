/*
 * Round-trips data through PBECrypto with a fixed salt and a count of 50, as raw bytes and as a
 * Base64 string, and checks that a different password does not give the data back.
 */
package com.MivaRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class PBECryptoTest {

	/**
	 * The lenient decoder skips both '=' signs: 22 alphabet characters give 132 bits, so 16 bytes
	 * and 4 bits dropped.
	 */
	private static final byte[] SALT = Base64.decode("flzGy9spTBj9CFwqOPcy12u==");
	private static final byte[] DATA = "12345678901234567890".getBytes();

	@Test
	public void bytesComeBackUnderTheSamePassword() {
		byte[] encrypted = PBECrypto.encrypt("1234", DATA, SALT, 50);
		byte[] decrypted = PBECrypto.decrypt("1234", encrypted, SALT, 50);
		assertArrayEquals(DATA, decrypted);
	}

	@Test
	public void base64StringComesBackUnderTheSamePassword() {
		String plain = new String(Base64.encode(DATA));
		String encrypted = PBECrypto.encrypt("1234", plain, SALT, 50);
		// The String overloads pair up: the decrypted string is Base64 text again and is decoded
		// here to compare bytes.
		byte[] decrypted = Base64.decode(PBECrypto.decrypt("1234", encrypted, SALT, 50));
		assertArrayEquals(DATA, decrypted);
	}

	@Test
	public void wrongPasswordDoesNotDecrypt() {
		byte[] encrypted = PBECrypto.encrypt("1234", DATA, SALT, 50);
		byte[] decrypted = PBECrypto.decrypt("4321", encrypted, SALT, 50);
		// decrypt with the wrong password must not throw, and its result only has to differ from
		// DATA.
		assertFalse(Arrays.equals(DATA, decrypted));
	}
}
