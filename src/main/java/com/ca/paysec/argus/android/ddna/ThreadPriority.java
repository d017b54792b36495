package com.ca.paysec.argus.android.ddna;

/**
 * Enum class for different type of priorities of threads.
 * Values:
 * <li><b>LOW</b></li>
 * <li><b>MEDIUM</b></li>
 * <li><b>HIGH</b></li>
 * <li><b>IMMEDIATE</b></li>
 */
public enum ThreadPriority {
	/**
	 * Constants are declared from lowest to highest, so ordinal() follows priority order.
	 */
	LOW,
	MEDIUM,
	HIGH,
	IMMEDIATE
}
