/*
 * Static helpers for big-endian byte conversions and for fixed-factor metric to imperial unit
 * conversions.
 */
package com.bribero.core.convert;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class Convert {

	public static short byteToUnsignedShort(final byte value) {
		// Masking removes sign extension, so the byte -1 becomes 255.
		return (short) (((short)value) & 0x00FF);
	}
	
	public static long byteArrayToLong(final byte[] src, final int startPos) {
		// Reads eight bytes from startPos in big-endian order, matching longToByteArray; fewer
		// than eight bytes left throws IndexOutOfBoundsException.
		ByteBuffer wrapped = ByteBuffer.wrap(src, startPos, 8);
		return wrapped.getLong();
	}
	
	public static String byteArrayToString(final byte[] src, final int startPos, final int len) {
		byte[] dst = new byte[len];
		for (int i = 0; i < len; i++)
			dst[i] = src[startPos+i];
		// Decodes with the platform default charset.
		return new String(dst);
	}
	
	public static byte[] longToByteArray(final long n) throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos= new DataOutputStream(bos);
		// DataOutputStream writes the long as eight big-endian bytes, so the result always has
		// length 8.
		dos.writeLong(n);
		dos.flush();
		return bos.toByteArray();
	}
	
	public static float metersToKm(float meters) {
		return meters / 1000.0f;
	}
	
	public static float kmToMiles(float Km) {
		return Km * 0.6213712f;
	}
	
	public static double metersToFeet(double meters) {
		return meters * 3.2808399f;
	}
	
	public static float kilogramsToPounds(float kg) {
		return kg * 2.20462f;
	}
	
	public static float kmPerHourToMilesPerHour(float kmPerHour) {
		return kmPerHour * 0.6213712f;
	}
}
