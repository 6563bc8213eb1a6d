package com.MivaRa;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Static helpers that compute one-time passwords: an HMAC-SHA1 of the moving factor under the key
 * is cut down to a 31-bit integer, reduced to the requested number of decimal digits, optionally
 * extended by a Luhn check digit, and left-padded with zeros.
 */
public class OneTimePasswordAlgorithm {

    // digits power base 10 (10^i)
    private static final int DIGITS_POWER[] =
            { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };

    // doubled digit values for the Luhn checksum
    private static final int[] doubleDigits =
            { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9 };
    
    private OneTimePasswordAlgorithm() {
    }
    
    /**
     * Luhn check digit over the lowest digits of num, doubling the rightmost one. For num 12 and
     * digits 2: 2 doubles to 4, 1 stays 1, the total is 5 and the result is 10 - 5 = 5, giving
     * 125.
     */
    public static int calcChecksum(long num, int digits) {
        boolean doubleDigit = true;
        
        int total = 0;
        
        while (0 < digits--) {
            int digit = (int) (num % 10);
            num /= 10;
            
            if (doubleDigit) {
                digit = doubleDigits[digit];
            }
            total += digit;
            doubleDigit = !doubleDigit;
        }
        
        int result = total % 10;
        
        if (result > 0) {
            result = 10 - result;
        }
        
        return result;
    }
    
    /**
     * The tag length comes from getMacSize, 20 bytes for SHA-1.
     */
    public static byte[] hmac_sha1(byte[] aKey, byte[] aData) {
        Mac mac;
        
        mac = new HMac(new SHA1Digest());
        
        mac.init(new KeyParameter(aKey));
        
        mac.update(aData, 0, aData.length);
        
        byte[] output = new byte[mac.getMacSize()];
        mac.doFinal(output, 0);
        
        return output;
    }
    
	/**
	 * T: moving factor fed to the HMAC
	 * returnDigits: number of digits to return, without checksum
	 * truncationOffset: fixed offset into the hash; out-of-range values use dynamic truncation
	 */
	public static String generateOTP(byte[] key
								   , byte[] T
								   , int returnDigits
								   , boolean addChecksum
								   , int truncationOffset) {
		String result = null;
		int codeDigits = returnDigits;

        if (addChecksum) {
            codeDigits = returnDigits + 1;
        }

		// hmac_sha1
		byte[] hash = hmac_sha1(key, T);
		
		// put selected bytes into result int
		int offset = hash[hash.length - 1] & 0xf;
        // For a 20-byte hash only offsets 0 to 15 are taken, so four bytes always remain readable;
        // anything else keeps the offset from the low nibble of the last byte.
        if ((0 <= truncationOffset) && (truncationOffset < (hash.length - 4))) {
            offset = truncationOffset;
        }

		// Masking the top bit keeps the value non-negative before the modulo.
		int binary = ((hash[offset] & 0x7f) << 24)
						| ((hash[offset + 1] & 0xff) << 16)
						| ((hash[offset + 2] & 0xff) << 8)
						| (hash[offset + 3] & 0xff);

		// returnDigits must lie between 0 and 8, or the table lookup throws.
		int otp = (binary) % DIGITS_POWER[returnDigits];
        if (addChecksum) {
            otp = otp * 10 + calcChecksum(otp, returnDigits);
        }

        result = Integer.toString(otp);
		// Restores leading zeros, for example 4521 with six code digits becomes 004521.
		while (result.length() < codeDigits) {
			result = "0" + result;
		}
		return result;
	}
}
