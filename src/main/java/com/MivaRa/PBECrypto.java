package com.MivaRa;

import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESLightEngine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Password-based AES-256 in CBC mode with padding, where both key and IV come from a PKCS#12
 * generator over SHA-256 fed the password, salt and iteration count. Because nothing random is
 * added, equal inputs give equal ciphertext, and decrypt inverts encrypt only with the same
 * password, salt and iterations. String overloads decode their input with Base64.decode, encode
 * the result with Base64.encode and return an empty string on failure, while byte overloads return
 * null.
 */
public class PBECrypto {
	public static String encrypt(final String pw, final String passtext, final byte[] salt, final int iterations) {
		byte[] raw = Base64.decode(passtext);
		byte[] encrypted = encrypt(pw, raw, salt, iterations);
		if( encrypted == null ) {
			return ""; 
		}
		return new String(Base64.encode(encrypted));
	}

	/**
	 * The return value is the encoded plaintext bytes, not the plaintext as text.
	 */
	public static String decrypt(final String pw, final String passtext, final byte[] salt, final int iterations) {
		byte[] raw = Base64.decode(passtext);
		byte[] decrypted = decrypt(pw, raw, salt, iterations);
		if( decrypted == null ) {
			return ""; 
		}
		return new String(Base64.encode(decrypted));
	}

	public static byte[] encrypt(final String pw, final byte[] passtext, final byte[] salt, final int iterations) {
		try {
			PBEParametersGenerator pbeGen = new PKCS12ParametersGenerator(new SHA256Digest());
			pbeGen.init(PBEParametersGenerator.PKCS12PasswordToBytes(pw.toCharArray()), salt, iterations);
			// A 256-bit key and a 128-bit IV are both derived, so the IV is never stored with the
			// ciphertext.
			ParametersWithIV aesInputs = (ParametersWithIV) pbeGen.generateDerivedParameters(256, 128);

			AESLightEngine aes = new AESLightEngine();
			CBCBlockCipher cbc = new CBCBlockCipher(aes);
			BufferedBlockCipher padding = new PaddedBufferedBlockCipher(cbc);
			padding.init(true, aesInputs);

			byte[] output = new byte[padding.getOutputSize(passtext.length)];
			int length = padding.processBytes(passtext, 0, passtext.length, output, 0);
			padding.doFinal(output, length);

			return output;
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] decrypt(final String pw, final byte[] passtext, final byte[] salt, final int iterations) {
		try {
			PBEParametersGenerator pbeGen = new PKCS12ParametersGenerator(new SHA256Digest());
			pbeGen.init(PBEParametersGenerator.PKCS12PasswordToBytes(pw.toCharArray()), salt, iterations);
			ParametersWithIV aesInputs = (ParametersWithIV) pbeGen.generateDerivedParameters(256, 128);

			AESLightEngine aes = new AESLightEngine();
			CBCBlockCipher cbc = new CBCBlockCipher(aes);
			BufferedBlockCipher padding = new PaddedBufferedBlockCipher(cbc);
			padding.init(false, aesInputs);

			byte[] output = new byte[padding.getOutputSize(passtext.length)];
			int length = padding.processBytes(passtext, 0, passtext.length, output, 0);
			// doFinal reports the bytes left after padding is removed, and the copy trims the
			// oversized buffer to the real plaintext length.
			length += padding.doFinal(output, length);
			return Arrays.copyOf(output, length);
		} catch (Exception e) {
			return null;
		}
	}
}
