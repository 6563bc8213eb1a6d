/*
 * Bouncy Castle's HMAC, also usable as this package's Mac.
 */
package com.MivaRa;

import org.bouncycastle.crypto.Digest;

public class HMac extends org.bouncycastle.crypto.macs.HMac implements Mac {

	public HMac(Digest digest) {
		super(digest);
	}
}
