/*
 * Keeps the state of a software one-time-password token: an eight-entry counter used as the moving
 * factor, a truncation offset, a digit length, a checksum flag and a seed. State comes either from
 * getInstallConfiguration, which decodes and AES-decrypts an install record, or from
 * LoadConfiguration, which parses a binary record and then advances the counter by one.
 * SaveConfiguration writes that same binary layout, encrypting the seed when a password is given,
 * so after loading such a file decryptSeed with the same password restores the plain seed.
 * iHasConfiguration records whether the last load succeeded and gates saving.
 */
package com.MivaRa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESLightEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class LocalFile {

	/**
	 * Iteration count shared by SaveConfiguration and decryptSeed; both must use the same value,
	 * or seeds saved earlier no longer decrypt.
	 */
	private static final int ITERATION = 50;
	String iFileName;
	public byte iVersion;
	/**
	 * Fixed salt for the password-based seed encryption, shared by SaveConfiguration and
	 * decryptSeed.
	 */
	private final byte[] salt = Base64.decode("flzGy9spTBj9CFwqOPcy12u==");

	// Configuration
	public boolean iHasConfiguration = false;

	public int cryptedSeed = -1;

	/**
	 * Each entry holds one byte value from 0 to 255, with index 0 most significant and index 7
	 * least significant.
	 */
	public int iIncrementalCounter_int[] = new int[8];
	public short iTruncationOffset = 0;
	public short iDigitLength = 6;
	public short iChecksum = 0;
	public byte iSeed[] = null;
	
	/**
	 * Adds one with carry, starting at index 7, so the array acts as a 64-bit big-endian counter;
	 * for example ending in 0, 255 it becomes 1, 0, and all 255 wraps to all zero. The carry only
	 * fires on exactly 256, so it relies on entries staying within 0 to 255.
	 */
	public void IncrementMovingfactor() {
		int i = 7;
		while (i >= 0) {
			iIncrementalCounter_int[i]++;
			if (iIncrementalCounter_int[i] == 256) {
				iIncrementalCounter_int[i] = 0;
			} else {
				return;
			}
			i--;
		}
		for (i = 0; i < 8; i++) {
			iIncrementalCounter_int[i] = 0;
		}
	}

	/**
	 * Reads at most 256 chars, narrows each char to a byte and parses a version byte, eight ints,
	 * three shorts, an int length and that many seed bytes. Any exception leaves the flag false,
	 * but fields read before the failure keep their new values, and the stream is closed only on
	 * success.
	 */
	public boolean LoadConfiguration(FileInputStream aFile) {
		iHasConfiguration = false;
		try {
			InputStreamReader rd = new InputStreamReader(aFile);

			byte[] read = new byte[256];
			char[] data = new char[256];
			
			// Only an empty stream returns here; a shorter read leaves the rest of the buffer as
			// zeros.
			if (rd.read(data) == -1) {
				return iHasConfiguration;
			}
			// Narrowing each char mirrors SaveConfiguration, which widens each byte to one char.
			for (int i = 0; i < data.length; i++) {
				read[i] = (byte) data[i];
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(read);
			DataInputStream dis = new DataInputStream(bais);
			iVersion = dis.readByte();

			iIncrementalCounter_int[0] = dis.readInt();
			iIncrementalCounter_int[1] = dis.readInt();
			iIncrementalCounter_int[2] = dis.readInt();
			iIncrementalCounter_int[3] = dis.readInt();
			iIncrementalCounter_int[4] = dis.readInt();
			iIncrementalCounter_int[5] = dis.readInt();
			iIncrementalCounter_int[6] = dis.readInt();
			iIncrementalCounter_int[7] = dis.readInt();
			// Only increment the counter if loading from file.
			IncrementMovingfactor();
			iTruncationOffset = dis.readShort();
			iDigitLength = dis.readShort();
			iChecksum = dis.readShort();
			// The header takes 1 + 32 + 6 + 4 = 43 of the 256 buffered bytes, so a seed longer
			// than 213 bytes makes readByte throw and the load fail.
			int len = dis.readInt();
			iSeed = new byte[len];
			for (int i = 0; i < len; i++) {
				iSeed[i] = dis.readByte();
			}
			iHasConfiguration = true;
			aFile.close();
		} catch (Exception ex) {
		}
		return iHasConfiguration;
	}

	/**
	 * Writes the LoadConfiguration layout, with the stored length being that of the seed as
	 * written. An empty password stores the seed unchanged. Exceptions are swallowed, so the
	 * caller cannot tell whether anything was written.
	 */
	public void SaveConfiguration(FileOutputStream aFile, String pw) {

		if (!iHasConfiguration) {
			return;
		}
		try {
			OutputStreamWriter wr = new OutputStreamWriter(aFile);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeByte(iVersion);

			dos.writeInt(iIncrementalCounter_int[0]);
			dos.writeInt(iIncrementalCounter_int[1]);
			dos.writeInt(iIncrementalCounter_int[2]);
			dos.writeInt(iIncrementalCounter_int[3]);
			dos.writeInt(iIncrementalCounter_int[4]);
			dos.writeInt(iIncrementalCounter_int[5]);
			dos.writeInt(iIncrementalCounter_int[6]);
			dos.writeInt(iIncrementalCounter_int[7]);

			dos.writeShort(iTruncationOffset);
			dos.writeShort(iDigitLength);
			dos.writeShort(iChecksum);
			// Only the written copy is encrypted; iSeed itself stays plain.
			byte[] encrypted = iSeed;
			if (pw.length() > 0) {
				encrypted = PBECrypto.encrypt(pw, iSeed, salt, ITERATION);
			}
			dos.writeInt(encrypted.length);

			for (int i = 0; i < encrypted.length; i++) {
				dos.writeByte(encrypted[i]);
			}
			dos.close();
			byte[] buff = baos.toByteArray();
			char[] data = new char[buff.length];
			// One char per byte, so LoadConfiguration can narrow the chars back to bytes.
			for (int i = 0; i < buff.length; i++) {
				data[i] = (char) buff[i];
			}
			wr.write(data, 0, buff.length);
			wr.flush();
			wr.close();

		} catch (Exception ex) {
		}
	}
    
	/**
	 * The argument is the password. On success iSeed is replaced by the decrypted bytes; on
	 * failure the encrypted seed stays and the flag is cleared.
	 */
	public void decryptSeed(String aConfiguration) {
		byte[] decrypted = PBECrypto.decrypt(aConfiguration, iSeed, salt, ITERATION);
		if (decrypted == null) {
			iHasConfiguration = false;
			return;
		}
		iSeed = new byte[decrypted.length];
		for (int i=0; i < decrypted.length;i++) {
			iSeed[i] = decrypted[i];
		}
	}

	/**
	 * AES in CBC mode with the padded block cipher's default padding, under a fixed key and IV.
	 * The result is sized by getOutputSize and the length doFinal returns is not used to trim it,
	 * so callers must derive lengths from elsewhere. Any failure, such as bad padding or input
	 * that is not a whole number of blocks, yields null.
	 */
	public byte[] Decrypt(byte[] aData) {
		byte[] aKey = Base64.decode("zEfKXbShOUHoM2Ey1aEVPuNWAqLNPUSiVBZOomHHCeg=");
		byte[] aIV = Base64.decode("1fzbwqpKeAS9FqoStVy4rg==");
		try {
			AESLightEngine aes = new AESLightEngine();
			CBCBlockCipher cbc = new CBCBlockCipher(aes);
			BufferedBlockCipher padding = new PaddedBufferedBlockCipher(cbc);
			padding.init(false, new ParametersWithIV(new KeyParameter(aKey), aIV));

			byte[] output = new byte[padding.getOutputSize(aData.length)];
			int length = padding.processBytes(aData, 0, aData.length, output, 0);
			padding.doFinal(output, length);

			return output;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * With a null argument the record is read as text from the SoftwareToken.dat resource beside
	 * this class; otherwise the argument is the record. Either way it is decoded by Base64.decode,
	 * decrypted by Decrypt and, for version 1 only, parsed into the fields.
	 */
	public void getInstallConfiguration(String aConfiguration) {
		iHasConfiguration = false;
		byte[] raw = null;
		byte[] buf = null;
		if (aConfiguration == null) {
			InputStream is = null;
			// Load configuration
			is = this.getClass().getResourceAsStream("SoftwareToken.dat");
			try {
				StringBuffer dta = new StringBuffer();
				int c;
				while ((c = is.read()) != -1) {
					dta.append((char) c);
				}
				is.close();
				raw = Base64.decode(dta.toString());
				buf = Decrypt(raw);
			} catch (Exception ex) {
				return;
			}
		} else {
			raw = Base64.decode(aConfiguration);
			buf = Decrypt(raw);
		}
		// Seed length is derived from the encoded (encrypted) data length
		int len = raw.length - 1 - 11;
		// Twelve header bytes are subtracted, so 48 encoded bytes give a 36-byte seed; accepted
		// lengths run from 1 to 256.
		if (len < 1 || len > 256) {
			return;
		}
		// The copy below reads buf[12] through buf[11 + len], so buf must hold at least 12 + len
		// bytes.
		if (buf == null || buf.length < 12 || len > buf.length - 12) {
			return;
		}
		// The seed is allocated before the checks, so a rejected record leaves a zero-filled seed
		// of this length with the flag false.
		iSeed = new byte[len];
		iVersion = buf[0];
		if (iVersion == 0x01) {
			// The record stores the counter least significant byte first, so buf[1] lands in index
			// 7. Casting to short keeps the byte's sign.
			iIncrementalCounter_int[7] = (short) buf[1];
			iIncrementalCounter_int[6] = (short) buf[2];
			iIncrementalCounter_int[5] = (short) buf[3];
			iIncrementalCounter_int[4] = (short) buf[4];
			iIncrementalCounter_int[3] = (short) buf[5];
			iIncrementalCounter_int[2] = (short) buf[6];
			iIncrementalCounter_int[1] = (short) buf[7];
			iIncrementalCounter_int[0] = (short) buf[8];

			// Restores sign-extended bytes to 0 to 255, for example -16 becomes 240, as
			// IncrementMovingfactor expects.
			for (int ii = 0; ii < 8; ii++) {
				if (iIncrementalCounter_int[ii] < 0) {
					iIncrementalCounter_int[ii] += 256;
				}
			}

			iTruncationOffset = (short) buf[9];
			// Offsets 0 to 16 pass here; generateOTP falls back to dynamic truncation for 16.
			if (iTruncationOffset < 0 || iTruncationOffset > 0x10) {
				return;
			}
			iDigitLength = (short) buf[10];
			// Six to eight digits, within the range of generateOTP's power table.
			if (iDigitLength < 6 || iDigitLength > 8) {
				return;
			}
			iChecksum = (short) buf[11];
			if (iChecksum != 0 && iChecksum != 1) {
				return;
			}

			// Seed bytes follow the twelve header bytes.
			for (int i = 0, j = 12; i < len; i++, j++) {
				iSeed[i] = buf[j];
			}
			iHasConfiguration = true;
		}
	}
}
