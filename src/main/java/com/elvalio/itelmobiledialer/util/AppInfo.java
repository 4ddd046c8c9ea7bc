package com.elvalio.itelmobiledialer.util;

/**
 * The version is a literal: editing the manifest's versionName does not change it.
 */
public final class AppInfo {
	// android:versionName of the manifest
	public static final String versionName = "1.0";
}
