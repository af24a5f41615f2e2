/*
 * Native USB key calls: a reset and hex-string commands returning bytes.
 */
package com.android.usbkey;

public class NativeUsbBase {
	public native int sendapdu_rst();
	public native byte[] sendapdu(String strCmd);
	static {
		System.loadLibrary("usbbase");
	}
}
