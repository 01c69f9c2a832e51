package com.dranevex.boardat.network;

public class ByteUtils
{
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
	    int s = (neg) ? 40 : 40;
		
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
