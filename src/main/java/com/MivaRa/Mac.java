/*
 * Declares a message authentication code driven by init, then update calls, then doFinal writing a
 * getMacSize-byte tag into the caller's array.
 */
package com.MivaRa;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;

public interface Mac {
	void init(CipherParameters params) throws IllegalArgumentException;

	String getAlgorithmName();

	int getMacSize();

	void update(byte in) throws IllegalStateException;

	void update(byte[] in, int inOff, int len) throws DataLengthException, IllegalStateException;

	int doFinal(byte[] out, int outOff) throws DataLengthException, IllegalStateException;

	void reset();

}
