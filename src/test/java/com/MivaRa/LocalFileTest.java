/*
 * Exercises LocalFile's token configuration with JUnit. One path saves a configuration under a
 * PIN, loads it and unlocks the seed; another increments the counter; a third installs a
 * provisioned configuration. provisioned() builds that configuration string the way the install
 * path expects it, and MivaRaTest reuses it, together with SEED, for its asset-provisioned token.
 */
package com.MivaRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESLightEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalFileTest {

	/**
	 * 20-byte seed that both provisioned() and MivaRaTest use for expected passwords.
	 */
	public static final byte[] SEED = "12345678901234567890".getBytes();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A provisioned configuration: Base64 of AES-CBC/PKCS7 under LocalFile's key and IV, counter least significant byte first. */
	public static String provisioned(int version, long counter, int offset, int digits, int checksum) throws Exception {
		// Layout: byte 0 version, bytes 1 to 8 counter, 9 offset, 10 digits, 11 checksum flag,
		// then the seed from byte 12, so 12 + 20 = 32 bytes.
		byte[] plain = new byte[12 + SEED.length];
		plain[0] = (byte) version;
		for (int i = 0; i < 8; i++) {
			// Byte i of the counter goes to plain[1 + i], so 0x0102 gives plain[1] = 2, plain[2] =
			// 1 and zeros after.
			plain[1 + i] = (byte) (counter >>> (8 * i));
		}
		plain[9] = (byte) offset;
		plain[10] = (byte) digits;
		plain[11] = (byte) checksum;
		System.arraycopy(SEED, 0, plain, 12, SEED.length);
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESLightEngine()));
		cipher.init(true, new ParametersWithIV(new KeyParameter(Base64.decode("zEfKXbShOUHoM2Ey1aEVPuNWAqLNPUSiVBZOomHHCeg=")),
				Base64.decode("1fzbwqpKeAS9FqoStVy4rg==")));
		// With PKCS7 padding, 32 plain bytes, a whole number of 16-byte blocks, still gain a full
		// padding block, so this is 48.
		byte[] encrypted = new byte[cipher.getOutputSize(plain.length)];
		// processBytes returns how many bytes it wrote, which is where doFinal appends the last,
		// padded block.
		cipher.doFinal(encrypted, cipher.processBytes(plain, 0, plain.length, encrypted, 0));
		return new String(Base64.encode(encrypted));
	}

	@Test
	public void savedTokenLoadsWithItsSeedAndTheCounterMovedOn() throws Exception {
		byte[] seed = "12345678901234567890123456789012".getBytes();
		LocalFile saved = new LocalFile();
		saved.iVersion = 1;
		// Index 7 is the counter's low byte and index 6 the next, so the saved counter is 0xcd15.
		saved.iIncrementalCounter_int[7] = 0x15;
		saved.iIncrementalCounter_int[6] = 0xcd;
		saved.iTruncationOffset = 16;
		saved.iDigitLength = 8;
		saved.iChecksum = 1;
		saved.iSeed = seed;
		saved.iHasConfiguration = true;
		File file = folder.newFile("mivara.dat");
		saved.SaveConfiguration(new FileOutputStream(file), "1234");

		LocalFile loaded = new LocalFile();
		assertTrue(loaded.LoadConfiguration(new FileInputStream(file)));
		// Right after loading, the seed still differs from the saved one; only decryptSeed with
		// the PIN restores it. copyOf limits the comparison to the first 32 bytes.
		assertFalse(Arrays.equals(seed, Arrays.copyOf(loaded.iSeed, seed.length)));
		loaded.decryptSeed("1234");
		assertArrayEquals(seed, loaded.iSeed);
		// The counter comes back one above the saved value: 0xcd15 loads as 0xcd16.
		assertEquals(0x16, loaded.iIncrementalCounter_int[7]);
		assertEquals(0xcd, loaded.iIncrementalCounter_int[6]);
		assertEquals(16, loaded.iTruncationOffset);
		assertEquals(8, loaded.iDigitLength);
		assertEquals(1, loaded.iChecksum);

		LocalFile wrongPin = new LocalFile();
		wrongPin.LoadConfiguration(new FileInputStream(file));
		wrongPin.decryptSeed("4321");
		// A wrong PIN does not throw; it leaves the token without a configuration.
		assertFalse(wrongPin.iHasConfiguration);
	}

	@Test
	public void movingFactorCarriesIntoTheNextByte() {
		LocalFile conf = new LocalFile();
		conf.iIncrementalCounter_int[7] = 255;
		conf.iIncrementalCounter_int[6] = 255;
		conf.iIncrementalCounter_int[5] = 7;
		// 0x07ffff plus one carries through both 255 bytes and gives 0x080000.
		conf.IncrementMovingfactor();
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 8, 0, 0 }, conf.iIncrementalCounter_int);
	}

	@Test
	public void installConfigurationLoads() throws Exception {
		LocalFile conf = new LocalFile();
		conf.getInstallConfiguration(provisioned(1, 0x0102, 3, 7, 1));
		assertTrue(conf.iHasConfiguration);
		// The counter, written least significant byte first, lands most significant first in the
		// array: 0x0102 becomes 1 then 2 at the last two indices.
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0, 1, 2 }, conf.iIncrementalCounter_int);
		assertEquals(3, conf.iTruncationOffset);
		assertEquals(7, conf.iDigitLength);
		assertEquals(1, conf.iChecksum);
		// Only the first 20 bytes are compared, so any extra length of iSeed is ignored.
		assertArrayEquals(SEED, Arrays.copyOf(conf.iSeed, SEED.length));
	}

	@Test
	public void installConfigurationOutOfRangeIsRefused() throws Exception {
		// Each entry breaks one field: version 2, digits 5 or 9, offset 17 or -1 (written as byte
		// 0xff), checksum flag 2.
		String[] refused = { provisioned(2, 0, 3, 6, 0), provisioned(1, 0, 3, 5, 0), provisioned(1, 0, 3, 9, 0),
				provisioned(1, 0, 17, 6, 0), provisioned(1, 0, -1, 6, 0), provisioned(1, 0, 3, 6, 2) };
		for (String configuration : refused) {
			LocalFile conf = new LocalFile();
			conf.getInstallConfiguration(configuration);
			// The configuration string is the assertion message, so a failure shows which case got
			// through.
			assertFalse(configuration, conf.iHasConfiguration);
		}
	}
}
