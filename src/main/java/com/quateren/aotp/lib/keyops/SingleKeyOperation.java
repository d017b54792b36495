/*
 * Manages one stored key, UDK_, kept as an encoded string in a shared SingleKeyParams table:
 * derivePdk adds a derived PDK_, execute runs OcraGenerator while PDK_ is present, and
 * finalizeKeys and rotateUdk overwrite UDK_ with derived values. Every change goes through the
 * shared table, so callers see each put and remove.
 */
package com.quateren.aotp.lib.keyops;

import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.KeyDerivation;
import com.quateren.aotp.lib.params.SingleKeyParams;
import com.quateren.aotp.lib.otpengine.OcraGenerator;
import com.quateren.base.crypto.ByteCodec;

import java.util.Hashtable;

public class SingleKeyOperation extends KeyOperation {
    private SingleKeyParams skp;

    @Override
    public final void finalizeKeys(byte[] zsek, byte[] sidh) {
        derivePdk(zsek);
        byte[] pdk = ByteCodec.decode(skp.get("PDK_"));
        byte[] udk = KeyDerivation.derive(pdk, sidh);
        skp.put("UDK_", ByteCodec.encode(udk));
        skp.remove("PDK_");
    }

    public final void derivePdk(byte[] zsek) {
        byte[] udk = ByteCodec.decode(skp.get("UDK_"));
        byte[] pdk = KeyDerivation.derive(udk, zsek);
        skp.put("PDK_", ByteCodec.encode(pdk));
    }

    @Override
    public final void rotateUdk(byte[] zsek) {
        byte[] udk = ByteCodec.decode(skp.get("UDK_"));
        byte[] udk2 = KeyDerivation.derive(udk, zsek);
        skp.put("UDK_", ByteCodec.encode(udk2));
    }

    public SingleKeyOperation(SingleKeyParams paramsIn) {
        super(paramsIn);
        this.skp = paramsIn;
    }

    @Override
    public String execute(byte[] udk, Hashtable ht) throws OTPException {
        derivePdk(udk);
        OcraGenerator op = new OcraGenerator(skp);
        String str = op.generateOcra(ht);
        skp.remove("PDK_");
        return (str);
    }

    @Override
    public final String[] getKeyNames() {
        String[] strKeyNames = new String[1];

        strKeyNames[0] = skp.get("UDK_");

        return (strKeyNames);
    }
}
