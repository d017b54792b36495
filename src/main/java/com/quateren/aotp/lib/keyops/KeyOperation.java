/*
 * Abstract contract for operations on a parameter table's keys; the constructor ignores its
 * argument, so subclasses keep their own table reference.
 */
package com.quateren.aotp.lib.keyops;

import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.params.ParamTable;

import java.util.Hashtable;

public abstract class KeyOperation {

    public KeyOperation(ParamTable paramsIn) {
    }

    public abstract String execute(byte[] udk, Hashtable ht)
            throws OTPException;

    public abstract void rotateUdk(byte[] zsek);

    public abstract void finalizeKeys(byte[] zsek, byte[] sidh);

    public abstract String[] getKeyNames();
}
