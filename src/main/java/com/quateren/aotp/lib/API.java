package com.quateren.aotp.lib;

import com.quateren.aotp.lib.keyops.KeyOperation;
import com.quateren.aotp.lib.network.IQuaterenAppCallback;
import com.quateren.aotp.lib.network.QuaterenOTPCommException;
import com.quateren.aotp.lib.params.ParamTable;
import com.quateren.aotp.lib.store.DeviceLock;
import com.quateren.aotp.lib.store.DeviceLocker;
import com.quateren.aotp.lib.store.ProxyStore;
import com.quateren.aotp.lib.store.Store;
import com.quateren.base.charset.TextEncoder;

import java.util.Hashtable;

/**
 * The library's calls. Each one runs its job on the caller's thread; a failure arrives as an
 * OTPException with an Err code (an unexpected one as the given store or internal code).
 */
public abstract class API {

    /** Where accounts are kept; a store that refuses every call until setStore. */
    Store storage = new ProxyStore();
    /** Binds the card keys to the device key while stored. */
    DeviceLocker locking = new DeviceLocker();

    public void setStore(Store store) {
        storage = store;
    }

    public void setDeviceLock(DeviceLock lock) {
        locking.setDeviceLock(lock);
    }

    private static Object run(Job job, int code) throws OTPException {
        try {
            return job.run();
        } catch (OTPException e) {
            throw e;
        } catch (Exception e) {
            throw Err.withCause(code, e);
        }
    }

    /**
     * Provisions an account from the payload and saves it. The activation code, when given,
     * binds the keys together with the PIN (required unless the card's PTYP is 0).
     */
    public Account provisionAccount(String data, String url, String activationCode, String pin) throws OTPException {
        return (Account) run(new ProvisionJob(this, pin == null ? null : pin.toCharArray(), url, data,
                activationCode == null ? null : activationCode.toCharArray()), Err.E_UNKNOWN);
    }

    /** Computes a passcode; params (mode, challenge, time, ...) also gets TIMELEFT for totp. */
    public String generateOTP(String accountKey, String pin, Hashtable params) throws OTPException {
        ComputePasscodeJob job = new ComputePasscodeJob(this, accountKey, pin);
        job.attributes = params;
        return (String) run(job, Err.E_UNKNOWN);
    }

    public void resetPin(String accountKey, String oldPin, String newPin) throws OTPException {
        run(new ChangePinJob(this, accountKey, oldPin == null ? null : oldPin.toCharArray(),
                newPin == null ? null : newPin.toCharArray()), Err.E_UNKNOWN);
    }

    public void deleteAccount(String accountKey) throws OTPException {
        run(new RemoveAccountJob(this, accountKey), Err.E_STORE_DELETE);
    }

    public Account getAccount(String accountKey) throws OTPException {
        return (Account) run(new GetAccountJob(this, accountKey), Err.E_STORE_READ);
    }

    public Account[] getAllAccounts() throws OTPException {
        return (Account[]) run(new ListAccountsJob(this), Err.E_STORE_READ);
    }

    /** The accounts whose domains allow this host. */
    public Account[] getAllAccounts(String host) throws OTPException {
        return (Account[]) run(new FilterAccountsJob(this, host), Err.E_STORE_READ);
    }

    public void saveAccount(Account account) throws OTPException {
        run(new AddAccountJob(this, account), Err.E_STORE_WRITE);
    }

    /**
     * Resyncs to a value from the server: for totp its time in seconds (kept as the clock delta
     * DLTA), for hotp the next counter, for the CAP cards the next ATC (hex). Saves the account.
     */
    public void resync(Account account, String value) throws OTPException {
        if (account == null || !validStr(value)) {
            throw err(Err.E_WRONG_ACCOUNT);
        }
        try {
            if ("totp".equals(account.algo)) {
                resync(account, value, Long.toString(System.currentTimeMillis() / 1000L));
                return;
            } else if ("hotp".equals(account.algo)) {
                String ctr = "0000000000000000" + Long.toHexString(Long.parseLong(value.trim()));
                account.card.put("CTR_", ctr.substring(ctr.length() - 16));
            } else {
                String atc = "0000" + Integer.toHexString(Integer.parseInt(value.trim(), 16));
                account.card.put("ATC_", atc.substring(atc.length() - 4));
            }
        } catch (NumberFormatException e) {
            throw Err.withCause(Err.E_TOTP_TIME, e);
        }
        saveAccount(account);
    }

    /** Time resync: DLTA becomes the server time minus the client time (both in seconds) at the response. */
    public void resync(Account account, String utc, String clientts) throws OTPException {
        if (account == null) {
            throw err(Err.E_WRONG_ACCOUNT);
        }
        try {
            long client = validStr(clientts) ? Long.parseLong(clientts.trim()) : System.currentTimeMillis() / 1000L;
            account.att.put("DLTA", Long.toString((Long.parseLong(utc.trim()) - client) * 1000L));
        } catch (Exception e) {
            throw Err.withCause(Err.E_TOTP_TIME, e);
        }
        saveAccount(account);
    }

    /**
     * The account's keys as the card holds them once unlocked from the device (still bound to
     * the activation code and PIN), comma separated; the stored card is not changed.
     */
    public String getRomingKeys(Account account) throws OTPException {
        if (account == null) {
            throw err(Err.E_WRONG_ACCOUNT);
        }
        ParamTable copy = ProvisioningData.parseCard(account.card.serialize());
        locking.unlock(copy);
        KeyOperation oper = ProvisioningData.createKeyOperation(copy);
        String[] keys = oper.getKeyNames();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keys.length; i++) {
            sb.append(i > 0 ? "," : "").append(keys[i]);
        }
        return sb.toString();
    }

    public abstract void provisionRequest(Hashtable ht) throws QuaterenOTPCommException;

    public abstract void syncRequest(Hashtable ht) throws QuaterenOTPCommException;

    public abstract void setCallback(IQuaterenAppCallback icb) throws QuaterenOTPCommException;

    static OTPException err(int code) {
        return Err.fromCode(code);
    }

    static boolean validStr(String s) {
        return s != null && s.trim().length() > 0;
    }

    static boolean validArr(char[] a) {
        return a != null && a.length > 0;
    }

    static byte[] toBytes(char[] chars) throws OTPException {
        try {
            return TextEncoder.forName("UTF-8").encode(chars);
        } catch (java.io.UnsupportedEncodingException e) {
            throw Err.withCause(Err.E_UNSUPPORTED_ENCODING, e);
        }
    }
}
