package com.ca.mobile3ds.aotp;

/**
 * Description   : This interface is used for database calls and 
 * 				   each API will provide its own response. 
 *
 */

interface DBCall {
    /**
     * The result is untyped; each implementation decides what run returns.
     */
    Object run();
}
