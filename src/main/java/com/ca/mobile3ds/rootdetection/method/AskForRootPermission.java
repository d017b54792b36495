package com.ca.mobile3ds.rootdetection.method;

import com.ca.mobile3ds.rootdetection.exception.RootException;

public class AskForRootPermission implements IDetectionMethod {
	
	public void detectIfRooted() throws RootException {
		// if su can be executed, the device is treated as rooted
		try {
			// Any failure to start su, such as the binary being absent, returns normally.
			Process process = Runtime.getRuntime().exec("su");
			process.destroy();
		} catch (Exception e) {
			return;
		}
		throw new RootException("AskForRootPermission failed!");
	}
}
