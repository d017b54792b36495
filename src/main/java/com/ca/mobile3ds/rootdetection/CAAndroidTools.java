package com.ca.mobile3ds.rootdetection;

import com.ca.mobile3ds.rootdetection.exception.RootException;
import com.ca.mobile3ds.rootdetection.method.AskForRootPermission;
import com.ca.mobile3ds.rootdetection.method.DetectCerts;
import com.ca.mobile3ds.rootdetection.method.FindInstalledApps;
import com.ca.mobile3ds.rootdetection.method.FindSUCommand;
import com.ca.mobile3ds.rootdetection.method.FindSuperUserApp;
import com.ca.mobile3ds.rootdetection.method.IDetectionMethod;
import com.ca.mobile3ds.rootdetection.method.ScanBuildTags;
import com.ca.mobile3ds.util.Logger;

public class CAAndroidTools {

	/**
	 * Packages of the common root managers, matched by FindInstalledApps.
	 */
	private static final String[] BLACKLISTED_APPS = { "com.noshufou.android.su", "eu.chainfire.supersu",
			"com.koushikdutta.superuser", "com.thirdparty.superuser", "com.topjohnwu.magisk" };

	/**
	 * Runs the detection methods, cheapest first, and stops at the first one that trips. The su
	 * permission request comes last but one, the installed-app scan last.
	 */
	public static boolean isDeviceRooted() {
		IDetectionMethod[] methods = { new ScanBuildTags(), new DetectCerts(), new FindSuperUserApp(),
				new FindSUCommand(), new AskForRootPermission(), new FindInstalledApps(BLACKLISTED_APPS) };
		for (IDetectionMethod method : methods) {
			try {
				method.detectIfRooted();
			} catch (RootException e) {
				Logger.d("CAAndroidTools", e.getMessage());
				return true;
			}
		}
		return false;
	}
}
