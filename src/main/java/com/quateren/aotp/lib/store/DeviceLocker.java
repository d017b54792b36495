/*
 * Rewrites the device key fields of a ParamTable in place, using a key taken from a DeviceLock
 * that defaults to ProxyDeviceLock. unlock runs exactly the same steps as lock.
 */
package com.quateren.aotp.lib.store;

import com.quateren.aotp.lib.Err;
import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.OtpUtils;
import com.quateren.aotp.lib.params.KeyedParams;
import com.quateren.aotp.lib.params.ParamTable;
import com.quateren.aotp.lib.params.SingleKeyParams;
import com.quateren.base.crypto.HexUtil;

import java.io.UnsupportedEncodingException;

public final class DeviceLocker
{

	/** Allow for default DeviceLock, which is a proxy DeviceLock object. */
	private DeviceLock deviceLock = new ProxyDeviceLock();

	public final void lock(ParamTable paramTable)
			throws OTPException
	{

		// deviceLock is null only after setDeviceLock(null); the table is then left unchanged and
		// no error is raised.
		if (deviceLock == null) {
			com.quateren.base.logging.Logger.log("DeviceLocking - No DeviceLock");
			return;
		}

		String keyStr;
		// The default ProxyDeviceLock throws from getKey, so until setDeviceLock supplies another
		// lock, every call ends here with code 41.
		try {
			keyStr = this.deviceLock.getKey();
		} catch (Exception e) {
			throw Err.withCause(41, e);
		}

		if (keyStr == null) {
			throw Err.fromCode(41);
		}

		byte[] key = null;
		try {
			key = keyStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw Err.fromCode(45);
		}

		// A SingleKeyParams table has one hex field, UDK_. It is hex-decoded, combined with the
		// key by OtpUtils.applyKey, re-encoded as hex and written back.
		if (paramTable instanceof SingleKeyParams) {
			byte[] udkData = HexUtil.hex2Bytes(paramTable.get("UDK_"));
			byte[] unlocked = OtpUtils.applyKey(udkData, key);
			String UDK = HexUtil.bytes2Hex(unlocked);
			paramTable.put("UDK_", UDK);
		}

		// A KeyedParams table has two hex fields, UDKA and UDKB, and each gets the same treatment
		// with the same key. A table of both types passes through both branches.
		if (paramTable instanceof KeyedParams) {
			String ea = paramTable.get("UDKA");
			String eb = paramTable.get("UDKB");
			byte[] da = HexUtil.hex2Bytes(ea);
			byte[] db = HexUtil.hex2Bytes(eb);
			byte[] ua = OtpUtils.applyKey(da, key);
			byte[] ub = OtpUtils.applyKey(db, key);
			ea = HexUtil.bytes2Hex(ua);
			eb = HexUtil.bytes2Hex(ub);
			paramTable.put("UDKA", ea);
			paramTable.put("UDKB", eb);
		}

		com.quateren.base.logging.Logger.log("DeviceLocking - Locking/unlocking successful");

		return;

	}

	public final void setDeviceLock(DeviceLock deviceLock)
	{
		this.deviceLock = deviceLock;
	}

	/**
	 * Runs the same steps as lock.
	 */
	public final void unlock(ParamTable paramTable)
			throws OTPException
	{
		lock(paramTable);
	}

}
