package com.ca.mobile3ds.rootdetection.method;

import com.ca.mobile3ds.rootdetection.exception.RootException;
import com.ca.mobile3ds.rootdetection.util.ExecShell;

public class FindSUCommand implements IDetectionMethod {
	
	public void detectIfRooted() throws RootException {
		
		// any output from the su binary check means su is present
        ExecShell shell  = new ExecShell();
        
        // Only a null result passes. An empty list is not null, so it still throws.
        if (shell.executeCommand(ExecShell.SHELL_CMD.check_su_binary) != null) throw new RootException("FindSUCommand failed!");
	}
}
