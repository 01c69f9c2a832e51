/*
 * Formats bytes as uppercase hexadecimal, two characters per byte with the high nibble first.
 */
package com.dranevex.boardat.util;

public class HexUtils {
	/**
	 * Null and empty arrays both give an empty string. Byte 0xFF is stored as -1; the shift
	 * sign-extends it to -1 and masking with 0x0f yields 15. Both nibbles then print F, giving
	 * "FF". Byte 0x3A gives "3A".
	 */
	public static String toHexString(byte[] b) {
		if ((b == null) || (b.length == 0)) {
			return "";
		}

		StringBuilder sb = new StringBuilder();

		for (int n = 0; n < b.length; n++) {
			// The mask after the shift is needed because Java bytes are signed and the shift keeps
			// the sign bits.
			switch ((b[n] >> 4) & 0x0f) {
			case 0:
				sb.append('0');
				break;
			case 1:
				sb.append('1');
				break;
			case 2:
				sb.append('2');
				break;
			case 3:
				sb.append('3');
				break;
			case 4:
				sb.append('4');
				break;
			case 5:
				sb.append('5');
				break;
			case 6:
				sb.append('6');
				break;
			case 7:
				sb.append('7');
				break;
			case 8:
				sb.append('8');
				break;
			case 9:
				sb.append('9');
				break;
			case 10:
				sb.append('A');
				break;
			case 11:
				sb.append('B');
				break;
			case 12:
				sb.append('C');
				break;
			case 13:
				sb.append('D');
				break;
			case 14:
				sb.append('E');
				break;
			case 15:
				sb.append('F');
				break;
			default:
				break;
			}

			// Low nibble: the mask alone gives 0 to 15 for any byte.
			switch (b[n] & 0x0f) {
			case 0:
				sb.append('0');
				break;
			case 1:
				sb.append('1');
				break;
			case 2:
				sb.append('2');
				break;
			case 3:
				sb.append('3');
				break;
			case 4:
				sb.append('4');
				break;
			case 5:
				sb.append('5');
				break;
			case 6:
				sb.append('6');
				break;
			case 7:
				sb.append('7');
				break;
			case 8:
				sb.append('8');
				break;
			case 9:
				sb.append('9');
				break;
			case 10:
				sb.append('A');
				break;
			case 11:
				sb.append('B');
				break;
			case 12:
				sb.append('C');
				break;
			case 13:
				sb.append('D');
				break;
			case 14:
				sb.append('E');
				break;
			case 15:
				sb.append('F');
				break;
			default:
				break;
			}
		}
		return sb.toString();
	}
}
