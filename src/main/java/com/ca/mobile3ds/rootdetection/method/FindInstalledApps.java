/*
 * Flags a rooted device when any entry in the shell's installed-app list contains a blacklisted
 * string as a substring.
 */
package com.ca.mobile3ds.rootdetection.method;

import com.ca.mobile3ds.rootdetection.exception.RootException;
import com.ca.mobile3ds.rootdetection.util.ExecShell;

import java.util.ArrayList;

public class FindInstalledApps implements IDetectionMethod {

	String[] blackListedApps;
	
	public FindInstalledApps(String[] blackListedApps) {
		this.blackListedApps = blackListedApps;
	}
	
	public void detectIfRooted() throws RootException {
		
		/**
		 * Find installed blacklisted applications -> CAUTION: heavy method.
		 */
    	
		// when list is null skip test
		if (blackListedApps == null) return;
		
    	ArrayList<String> installedApps = getInstalledApps();
    	
    	// Substring matching means a short blacklist entry can match many package names. The first
    	// match throws and ends the scan, and an empty blacklist never throws.
    	for (String installedApp : installedApps) {
			for (String blackListedApp : blackListedApps) {
				if (installedApp.contains(blackListedApp)) {
					throw new RootException("FindInstalledApps failed!");
				}
			}
		}
	}
	
	/**
	 * Lists the installed apps by running the get_all_apps command through a fresh ExecShell.
	 */
	public static ArrayList<String> getInstalledApps() {
        ExecShell shell = new ExecShell();
        return shell.executeCommand(ExecShell.SHELL_CMD.get_all_apps);
	}
}
