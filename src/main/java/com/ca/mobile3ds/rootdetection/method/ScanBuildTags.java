/*
 * Reports root when Build.TAGS contains "test-keys", marking a build not signed with release keys;
 * a null tag string passes.
 */
package com.ca.mobile3ds.rootdetection.method;

import android.os.Build;

import com.ca.mobile3ds.rootdetection.exception.RootException;

public class ScanBuildTags implements IDetectionMethod {

	public void detectIfRooted() throws RootException {
        // Build.Tags (not release-key)
        String tag = Build.TAGS;
        if (tag != null && tag.contains("test-keys")) throw new RootException("ScanBuildTags failed!");
	}
}
