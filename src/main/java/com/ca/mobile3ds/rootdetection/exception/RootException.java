/*
 * Checked exception that a root-detection check throws when it fires.
 */
package com.ca.mobile3ds.rootdetection.exception;

public class RootException extends Exception {
   public RootException(String msg)    {
       super(msg);
   }
}
