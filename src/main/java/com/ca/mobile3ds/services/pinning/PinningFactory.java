/*
 * Each call returns a new Pinning: CERTIFICATE gives certificate pinning, PUBLIC_KEY gives
 * public-key pinning, and any other constant returns null. A null argument throws
 * NullPointerException from the switch.
 */
package com.ca.mobile3ds.services.pinning;

import com.ca.mobile3ds.services.pinning.impl.CertificatePinningImpl;
import com.ca.mobile3ds.services.pinning.impl.PublicKeyPinningImpl;
import com.ca.mobile3ds.util.SSLPinningConfigs;

public class PinningFactory {


    public Pinning getPinningTypeObject(SSLPinningConfigs.PinningEnum pe){
        switch(pe){
            case CERTIFICATE:
                return new CertificatePinningImpl();
            case PUBLIC_KEY:
                return new PublicKeyPinningImpl();

        }
        return null;
    }

}
