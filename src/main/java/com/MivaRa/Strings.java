/*
 * Converts between Java strings or char arrays and UTF-8 bytes by hand, maps ASCII letters between
 * cases, narrows chars to bytes and splits on a single char. Every method is static and works only
 * on its arguments, so there is no shared state and no call order.
 */
package com.MivaRa;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class Strings
{
	/**
	 * Makes two passes: the first sizes the char array from lead bytes alone, counting two chars
	 * for a four-byte lead (a surrogate pair) and one otherwise, and the second decodes. Input
	 * must hold whole sequences, because a truncated tail makes bytes[i + n] read past the end and
	 * throw.
	 */
	public static String fromUTF8ByteArray(
		byte[] bytes)
	{
		int i = 0;
		int length = 0;

		while (i < bytes.length)
		{
			length++;
			if ((bytes[i] & 0xf0) == 0xf0)
			{
				length++;
				i += 4;
			}
			else if ((bytes[i] & 0xe0) == 0xe0)
			{
				i += 3;
			}
			else if ((bytes[i] & 0xc0) == 0xc0)
			{
				i += 2;
			}
			else
			{
				i += 1;
			}
		}

		char[]  cs = new char[length];

		i = 0;
		length = 0;

		while (i < bytes.length)
		{
			char    ch;

			if ((bytes[i] & 0xf0) == 0xf0) // surrogate pair
			{
				// For F0 9F 98 80 this gives 0x1F600; U is then 0xF600, so W1 is 0xD83D and W2 is
				// 0xDE00, with the high half stored first.
				int codePoint = ((bytes[i] & 0x7) << 18)
					| ((bytes[i + 1] & 0x3F) << 12)
					| ((bytes[i + 2] & 0x3F) << 6)
					| ((bytes[i + 3] & 0x3F));
				int U = codePoint - 0x10000;
				char W1 = (char)(0xD800 | (U >> 10));
				char W2 = (char)(0xDC00 | (U & 0x3FF));
				cs[length++] = W1;
				ch = W2;

				i += 4;
			}
			else if ((bytes[i] & 0xe0) == 0xe0)
			{
				// For E2 82 AC: (0x2 << 12) | (0x2 << 6) | 0x2C gives 0x20AC.
				ch = (char)(((bytes[i] & 0x0f) << 12)
					| ((bytes[i + 1] & 0x3f) << 6)
					| (bytes[i + 2] & 0x3f));
				i += 3;
			}
			else if ((bytes[i] & 0xd0) == 0xd0)
			{
				ch = (char)((((bytes[i] & 0x1f) << 6) | (bytes[i + 1] & 0x3f)));
				i += 2;
			}
			else if ((bytes[i] & 0xc0) == 0xc0)
			{
				ch = (char)((((bytes[i] & 0x1f) << 6) | (bytes[i + 1] & 0x3f)));
				i += 2;
			}
			else
			{
				// Masking with 0xff keeps the byte unsigned, so 0x41 gives 'A'.
				ch = (char)(bytes[i] & 0xff);
				i += 1;
			}

			cs[length++] = ch;
		}

		return new String(cs);
	}
	
	public static byte[] toUTF8ByteArray(
	    String  s)
	{
	    return toUTF8ByteArray(s.toCharArray());
	}

	/**
	 * Encodes each char by range: below 0x80 as one byte, below 0x800 as two, a surrogate pair as
	 * four and anything else as three. A high surrogate as the last char, or a low surrogate in
	 * first position, throws IllegalStateException.
	 */
	public static byte[] toUTF8ByteArray(
	    char[]  cs)
	{
	    ByteArrayOutputStream bOut = new ByteArrayOutputStream();

	    for (int i = 0; i < cs.length; i++)
	    {
	        char    c = cs[i];

	        if (c < 0x0080)
	        {
	            bOut.write(c);
	        }
	        else if (c < 0x0800)
	        {
	            bOut.write(0xc0 | (c >> 6));
	            bOut.write(0x80 | (c & 0x3f));
	        }
	        // surrogate pair
	        else if (c >= 0xD800 && c <= 0xDFFF)
	        {
	            if (i + 1 >= cs.length)
	            {
	                throw new IllegalStateException("invalid UTF-16 codepoint");
	            }
	            // The partner char is consumed here, before the check below, so the loop skips it.
	            // For D83D DE00: ((0x3D << 10) | 0x200) + 0x10000 = 0x1F600, written as F0 9F 98
	            // 80.
	            char    c2 = cs[++i];
	            if (c > 0xDBFF)
	            {
	                throw new IllegalStateException("invalid UTF-16 codepoint");
	            }
	            int codePoint = (((c & 0x3ff) << 10) | (c2 & 0x3ff)) + 0x10000;
	            bOut.write(0xf0 | (codePoint >> 18));
	            bOut.write(0x80 | ((codePoint >> 12) & 0x3F));
	            bOut.write(0x80 | ((codePoint >> 6) & 0x3F));
	            bOut.write(0x80 | (codePoint & 0x3F));
	        }
	        else
	        {
	            bOut.write(0xe0 | (c >> 12));
	            bOut.write(0x80 | ((c >> 6) & 0x3F));
	            bOut.write(0x80 | (c & 0x3F));
	        }
	    }
	    return bOut.toByteArray();
	}

	/**
	 * Only 'a' to 'z' are mapped, so other letters stay as they are. When nothing changes, the
	 * same instance is returned.
	 */
	public static String toUpperCase(String s)
	{
	    boolean changed = false;
	    char[]  chars = s.toCharArray();

	    for (int i = 0; i != chars.length; i++)
	    {
	        char ch = chars[i];
	        if ('a' <= ch && 'z' >= ch)
	        {
	            changed = true;
	            chars[i] = (char)(ch - 'a' + 'A');
	        }
	    }

	    if (changed)
	    {
	        return new String(chars);
	    }

	    return s;
	}

	public static String toLowerCase(String s)
	{
	    boolean changed = false;
	    char[]  chars = s.toCharArray();

	    for (int i = 0; i != chars.length; i++)
	    {
	        char ch = chars[i];
	        if ('A' <= ch && 'Z' >= ch)
	        {
	            changed = true;
	            chars[i] = (char)(ch - 'A' + 'a');
	        }
	    }

	    if (changed)
	    {
	        return new String(chars);
	    }

	    return s;
	}
  
  public static byte[] toByteArray(
      char[]  chars)
      {
          byte[]  bytes = new byte[chars.length];
  
          for (int i = 0; i != bytes.length; i++)
          {
              bytes[i] = (byte)chars[i];
          }
  
          return bytes;
      }

	public static byte[] toByteArray(
	    String  string)
	{
	    byte[]  bytes = new byte[string.length()];
	
	    for (int i = 0; i != bytes.length; i++)
	    {
	        char    ch = string.charAt(i);
	
	        bytes[i] = (byte)ch;
	    }
	
	    return bytes;
	}
	
	/**
	 * Cuts off the leading token at each delimiter found at index 1 or later; the remainder then
	 * becomes the last element. "a,b" gives "a" and "b". "a,,b" gives "a" and ",b", because a
	 * delimiter at index 0 ends the loop. "" gives one empty string.
	 */
	public static String[] split(
	    String  input,
	    char    delimiter)
	{
	    Vector  v = new Vector();
	    boolean moreTokens = true;
	
	    while (moreTokens)
	    {
	        int tokenLocation = input.indexOf(delimiter);
	        if (tokenLocation > 0)
	        {
	            String subString = input.substring(0, tokenLocation);
	            v.addElement(subString);
	            input = input.substring(tokenLocation + 1);
	        }
	        else
	        {
	            moreTokens = false;
	            v.addElement(input);
	        }
	    }
	
	    String[]    res = new String[v.size()];
	
	    for (int i = 0; i != res.length; i++)
	    {
	        res[i] = (String)v.elementAt(i);
	    }
	
	    return res;
	}
}
