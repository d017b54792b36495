package com.quateren.aotp.lib;

import com.quateren.aotp.lib.keyops.DefaultFlaggedKeyOperation;
import com.quateren.aotp.lib.keyops.DefaultSingleKeyOperation;
import com.quateren.aotp.lib.keyops.FlaggedKeyOperation;
import com.quateren.aotp.lib.keyops.KeyOperation;
import com.quateren.aotp.lib.keyops.SingleKeyOperation;
import com.quateren.aotp.lib.keyops.TwoKeyOperation;
import com.quateren.aotp.lib.params.DefaultFlaggedParams;
import com.quateren.aotp.lib.params.DefaultSingleKeyParams;
import com.quateren.aotp.lib.params.FlaggedParams;
import com.quateren.aotp.lib.params.KeyedParams;
import com.quateren.aotp.lib.params.ParamTable;
import com.quateren.aotp.lib.params.SingleKeyParams;

/**
 * The provisioning payload an issuer sends:
 * <pre>
 * &lt;response xmlns="urn:quateren:otp:prov:2.0"&gt;&lt;status&gt;success&lt;/status&gt;
 *   &lt;uid&gt;user id&lt;/uid&gt;&lt;name&gt;display name&lt;/name&gt;&lt;logo&gt;url&lt;/logo&gt;
 *   &lt;expiry&gt;seconds since 1970, 0 for none&lt;/expiry&gt;&lt;roam&gt;false&lt;/roam&gt;&lt;reset&gt;true&lt;/reset&gt;
 *   &lt;utc&gt;server time in seconds&lt;/utc&gt;&lt;card&gt;::ALGO=totp::UDK_=hex::...::&lt;/card&gt;&lt;/response&gt;
 * </pre>
 * A failure carries status "failure", msg and errcode. The protocol version is the last part of
 * the xmlns ("2.0"; "1.0" without one). The card's ALGO picks its table and engine: totp
 * (TimeBasedOcra), hotp (OcraGenerator), cap (TransactionOtp), cvn (VisaCvnOtp), otp (OtpCore).
 */
final class ProvisioningData {

    boolean success;
    String errorMessage;
    String expiry;
    String cardString;
    String accountId;
    String name;
    String logoUrl;
    String protocolVersion;
    String resetSupport;

    ProvisioningData(String data) throws OTPException {
        success = !"failure".equalsIgnoreCase(getAttribute(data, "status"));
        if (!success) {
            errorMessage = getAttribute(data, "msg");
            return;
        }
        cardString = getAttribute(data, "card");
        accountId = getAttribute(data, "uid");
        if (cardString == null || accountId == null) {
            throw Err.fromCode(Err.E_PROC_XML);
        }
        ParamTable card = parseCard(cardString);
        if (!(card instanceof KeyedParams) && !(card instanceof SingleKeyParams)) {
            throw Err.fromCode(Err.E_WRONG_CS);
        }
        name = getAttribute(data, "name");
        logoUrl = getAttribute(data, "logo");
        expiry = getAttribute(data, "expiry");
        resetSupport = getAttribute(data, "reset");
        String xmlns = null;
        int start = data.indexOf("<response");
        int at = start < 0 ? -1 : data.indexOf("xmlns=\"", start);
        if (at >= 0 && at < data.indexOf('>', start)) {
            xmlns = data.substring(at + 7, data.indexOf('"', at + 7));
        }
        protocolVersion = xmlns == null ? "1.0" : xmlns.substring(Math.max(xmlns.lastIndexOf(':'), xmlns.lastIndexOf('/')) + 1);
    }

    /** The text of the first element of that name (tags matched ignoring case), or null. */
    static String getAttribute(String data, String node) {
        String lc = data.toLowerCase();
        String open = "<" + node.toLowerCase() + ">";
        int s = lc.indexOf(open);
        int e = lc.indexOf("</" + node.toLowerCase() + ">", s);
        if (s < 0 || e < 0) {
            return null;
        }
        return data.substring(s + open.length(), e).trim();
    }

    /** The card's PIN type (PTYP): 0 for none (a fixed PIN is used), else a PIN is required. */
    static int getPinType(String data) {
        try {
            return Integer.parseInt(parseCard(getAttribute(data, "card")).get("PTYP"));
        } catch (Exception e) {
            return 0;
        }
    }

    static String getAlgo(ParamTable card) {
        String a = card.get("ALGO");
        return a == null ? null : a.toLowerCase();
    }

    /** The card string as the table its ALGO names; a plain ParamTable for any other. */
    static ParamTable parseCard(String cardString) {
        ParamTable pt = new ParamTable(cardString);
        String algo = getAlgo(pt);
        if ("totp".equals(algo)) {
            return new DefaultSingleKeyParams(cardString);
        } else if ("hotp".equals(algo)) {
            return new SingleKeyParams(cardString);
        } else if ("cap".equals(algo)) {
            return new FlaggedParams(cardString);
        } else if ("cvn".equals(algo)) {
            return new DefaultFlaggedParams(cardString);
        } else if ("otp".equals(algo)) {
            return new KeyedParams(cardString);
        }
        return pt;
    }

    static KeyOperation createKeyOperation(ParamTable pt) throws OTPException {
        if (pt instanceof DefaultSingleKeyParams) {
            return new DefaultSingleKeyOperation((DefaultSingleKeyParams) pt);
        } else if (pt instanceof SingleKeyParams) {
            return new SingleKeyOperation((SingleKeyParams) pt);
        } else if (pt instanceof DefaultFlaggedParams) {
            return new DefaultFlaggedKeyOperation((DefaultFlaggedParams) pt);
        } else if (pt instanceof FlaggedParams) {
            return new FlaggedKeyOperation((FlaggedParams) pt);
        } else if (pt instanceof KeyedParams) {
            return new TwoKeyOperation((KeyedParams) pt);
        }
        throw Err.fromCode(Err.E_WRONG_CS);
    }
}
