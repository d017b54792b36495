/*
 * Reports a rooted device when /system/app/Superuser.apk exists; if File.exists returns false, the
 * check passes silently.
 */
package com.ca.mobile3ds.rootdetection.method;

import com.ca.mobile3ds.rootdetection.exception.RootException;

import java.io.File;

public class FindSuperUserApp implements IDetectionMethod {

	public void detectIfRooted() throws RootException {

		/**
		 * Find the Super User app.
		 */
		File f = new File("/system/app/Superuser.apk");
		
		// if file exists
		if (f.exists()) throw new RootException("FindSuperUserApp failed!");
				
	}
}
