/*
 * Reads the MIUI version name from Android's system properties through reflection on
 * android.os.SystemProperties and returns its first run of digits as an int.
 */
package com.uzmap.pkg.device;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RomInfo {

	/**
	 * MIUI 主版本号（"V9" 为 9），非 MIUI 时为 0
	 */
	public static int getVersion() {
		Matcher matcher = Pattern.compile("\\d+").matcher(getSystemProperty("ro.miui.ui.version.name"));
		// Only the first digit run counts, so "V12" gives 12.
		return matcher.find() ? Integer.parseInt(matcher.group()) : 0;
	}

	private static String getSystemProperty(String key) {
		try {
			Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
			return (String) get.invoke(null, key);
		} catch (Exception e) {
			return "";
		}
	}
}
