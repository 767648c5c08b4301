/*
 * Static helpers that read and write Android system properties through reflection, re-encode an
 * image file as JPEG, and check whether a USB device has an audio interface. They share no state,
 * and each swallows its own exceptions except isUsbAudioDevice, where a null device throws.
 */
package com.talrarex.sdk4.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class UtilsHelper {
	public UtilsHelper(){

	}

	public static String getSystemProperties(String key, String def) {
		String strRet = "";
		try {
			// The static get is invoked with the Class object as receiver, which Method.invoke
			// ignores for static methods.
			Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
			Method getMethod = SystemProperties.getMethod("get", String.class, String.class);
			strRet = (String) getMethod.invoke(SystemProperties, key, def);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If any reflective step fails, the initial empty string comes back, not def.
		return strRet;
	}

	public static void setSystemProperties(String key, String val) {
		try {
			Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
			Method setMethod = SystemProperties.getMethod("set", String.class, String.class);
			setMethod.invoke(SystemProperties, key, val);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void pngToJpg(String strInFile, String strOutFile) {
		// Any format BitmapFactory can decode is accepted; if decoding fails, no output file is
		// opened.
		Bitmap bitmap = BitmapFactory.decodeFile(strInFile);
		if (bitmap == null) {
			return;
		}
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(strOutFile))) {
			// 100 is the top JPEG quality; try-with-resources closes the stream even when compress
			// returns false, which leaves the output file already created.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)) {
				bos.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static public boolean isUsbAudioDevice(UsbDevice device) {
		boolean bRet = false;

		int count = device.getInterfaceCount();
		// The !bRet guard stops at the first audio interface: for interface classes 3, 1, 255 the
		// loop ends after i = 1.
		for (int i = 0; !bRet && i < count; i++) {
			if (device.getInterface(i).getInterfaceClass() == 1) // UsbConstants.USB_CLASS_AUDIO
			{
				bRet = true;
			}
		}

		return bRet;
	}
}
