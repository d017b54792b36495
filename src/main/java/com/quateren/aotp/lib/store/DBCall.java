package com.quateren.aotp.lib.store;

/**
 * A unit of database work; each call returns its own result type.
 */
interface DBCall {
	Object run();
}
