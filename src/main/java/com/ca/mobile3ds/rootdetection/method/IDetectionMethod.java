/*
 * One root check: returns normally, or throws RootException on detection.
 */
package com.ca.mobile3ds.rootdetection.method;

import com.ca.mobile3ds.rootdetection.exception.RootException;

public interface IDetectionMethod {
	public void detectIfRooted() throws RootException;
}
