/*
 * Static helpers for the length-prefixed framing in this package: readFully fills a buffer from a
 * stream, and bytesToInt and intToBytes convert between an int and four big-endian bytes.
 */
package com.dranevex.boardat.network;

import java.io.IOException;
import java.io.InputStream;

public class ByteUtils
{
	// reads until data is full; returns the bytes read, or -1 when the stream ends before any byte
	public static int readFully(InputStream in, byte[] data) throws IOException
	{
		int read = 0;
		int n = 0;
		while( read < data.length && (n = in.read( data, read, data.length - read )) != -1 )
		{
			read += n;
		}
		return (read == 0 && n == -1) ? -1 : read;
	}
	
	/**
	 * Builds the value most significant byte first, so {0x00, 0x00, 0x01, 0x2C} gives 300.
	 */
	public static int bytesToInt(byte[] data, int offset)
	{
		int val = 0;
		for( int n = 0; n < 4; n++ )
		{
			int a = (data[ n + offset ] & 0xFF);
			val += (a << (3 - n) * 8);
		}
			
		return val;
	}
	
	public static byte[] intToBytes(int val)
	{
		boolean neg = (val < 0);
	    int v = (neg) ? ~val : val;
	    int nz = Integer.numberOfLeadingZeros( v );
	    // With 300, nz is 23 and (40 - 23) / 8 gives 2 bytes, so the result is {0, 0, 0x01, 0x2C}.
	    int s = 40;
		
		// Only the significant low-order bytes are written (big-endian), all four for a negative value; the rest stay zero
		int nbytes = (neg) ? 4 : (s - nz) / 8;
		byte[] output = new byte[4];
		
		for( int n = 0; n < nbytes; n++ )
		{
		    output[ 3 - n ] = (byte)(val >>> (n * 8));
		}
		
		return output;
	}
}
