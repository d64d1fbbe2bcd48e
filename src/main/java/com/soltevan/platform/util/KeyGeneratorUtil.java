/*
 * Gives the same 32-character UUID keys as MyUtil.getUUID.
 */
package com.soltevan.platform.util;

import com.soltevan.core.MyUtil;

public class KeyGeneratorUtil {

	public static String getUUID() {
		return MyUtil.getUUID();
	}
}
