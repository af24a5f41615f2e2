/*
 * Turns bytes into upper-case hex, two digits each; the 0xFF mask makes a negative byte such as -1
 * print as FF.
 */
package com.android.usbkey;

public class Hexstring2byte {
	/**
	 * Two upper-case hex digits a byte, as the APDU commands are written.
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder sb = new StringBuilder();
		for (byte b : src) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
