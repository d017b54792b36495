package com.ca.mobile3ds.rootdetection.method;

import com.ca.mobile3ds.rootdetection.exception.RootException;

import java.io.File;

public class DetectCerts implements IDetectionMethod {
	
	/**
	 * Unlike the other checks, this one throws when its file is absent, not when it is present.
	 */
	public void detectIfRooted() throws RootException {
		
		/**
		 * Read certificates (release key from real android)
		 *
		 * This check determine if it has *.otacerts.file.
		 */
    	File f = new File("/etc/security/otacerts.zip");

		// OTA official certificate not found <- root failed
		if (!f.exists()) throw new RootException("DetectCerts failed!");
	}
}
