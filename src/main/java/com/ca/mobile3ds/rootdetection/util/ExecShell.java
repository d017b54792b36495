package com.ca.mobile3ds.rootdetection.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs one of the fixed shell commands of the root checks and returns its output lines.
 */
public class ExecShell {

	public enum SHELL_CMD {
		check_su_binary(new String[] { "/system/xbin/which", "su" }),
		get_all_apps(new String[] { "pm", "list", "packages" });

		String[] command;

		SHELL_CMD(String[] command) {
			this.command = command;
		}
	}

	/**
	 * Returns the output lines, or null when the command can't be run or prints nothing.
	 */
	public ArrayList<String> executeCommand(SHELL_CMD shellCmd) {
		ArrayList<String> lines = new ArrayList<String>();
		try {
			Process process = Runtime.getRuntime().exec(shellCmd.command);
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				lines.add(line);
			}
			in.close();
			process.waitFor();
		} catch (Exception e) {
			return null;
		}
		return lines.isEmpty() ? null : lines;
	}
}
