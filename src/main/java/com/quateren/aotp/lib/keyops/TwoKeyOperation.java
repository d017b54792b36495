/*
 * Two-key counterpart of the single-key operation: UDKA and UDKB are stored as encoded strings in
 * a shared KeyedParams table and processed together with the same input key. derivePdk adds
 * PDKA/PDKB, execute runs OtpCore while they are present, and finalizeKeys and rotateUdk overwrite
 * both UDK entries.
 */
package com.quateren.aotp.lib.keyops;

import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.KeyDerivation;
import com.quateren.aotp.lib.params.KeyedParams;
import com.quateren.aotp.lib.otpengine.OtpCore;
import com.quateren.base.crypto.ByteCodec;

import java.util.Hashtable;

public class TwoKeyOperation extends KeyOperation {
    private KeyedParams kp;

    public TwoKeyOperation(KeyedParams paramsIn) {
        super(paramsIn);
        this.kp = paramsIn;
    }

    @Override
    public final void finalizeKeys(byte[] zsek, byte[] sidh) {
        derivePdk(zsek);
        byte[] pdkA = ByteCodec.decode(kp.get("PDKA"));
        byte[] pdkB = ByteCodec.decode(kp.get("PDKB"));
        byte[] udkA = KeyDerivation.derive(pdkA, sidh);
        byte[] udkB = KeyDerivation.derive(pdkB, sidh);
        kp.put("UDKA", ByteCodec.encode(udkA));
        kp.put("UDKB", ByteCodec.encode(udkB));
        kp.remove("PDKA");
        kp.remove("PDKB");
    }

    public final void derivePdk(byte[] zsek) {
        byte[] udkA = ByteCodec.decode(kp.get("UDKA"));
        byte[] udkB = ByteCodec.decode(kp.get("UDKB"));
        byte[] pdkA = KeyDerivation.derive(udkA, zsek);
        byte[] pdkB = KeyDerivation.derive(udkB, zsek);
        kp.put("PDKA", ByteCodec.encode(pdkA));
        kp.put("PDKB", ByteCodec.encode(pdkB));
    }

    @Override
    public final void rotateUdk(byte[] zsek) {
        byte[] udkA = ByteCodec.decode(kp.get("UDKA"));
        byte[] udkB = ByteCodec.decode(kp.get("UDKB"));
        byte[] udkA2 = KeyDerivation.derive(udkA, zsek);
        byte[] udkB2 = KeyDerivation.derive(udkB, zsek);
        kp.put("UDKA", ByteCodec.encode(udkA2));
        kp.put("UDKB", ByteCodec.encode(udkB2));
    }

    @Override
    public String execute(byte[] udk, Hashtable ht) throws OTPException {
        // PDKA/PDKB are removed only when generateOtp returns; an OTPException propagates with
        // both still in the table.
        derivePdk(udk);
        OtpCore op = new OtpCore(this.kp);
        String str = op.generateOtp(ht);
        kp.remove("PDKA");
        kp.remove("PDKB");

        return str;
    }

    @Override
    public final String[] getKeyNames() {
        String strKeyNames[] = new String[2];

        strKeyNames[0] = kp.get("UDKA");
        strKeyNames[1] = kp.get("UDKB");

        return (strKeyNames);
    }
}
