/*
 * Wires the inherited API to Android: the constructor installs a tagged logger and an Android
 * crypto provider, then builds a database store, a system device lock and a communication provider
 * and passes each to its setter. close releases the store, and provisionRequest, syncRequest and
 * setCallback forward their arguments to the communication provider, throwing an exception with
 * code 1 when it is null.
 */
package com.quateren.aotp.lib;

import android.content.Context;

import com.quateren.aotp.lib.network.QuaterenOTPCommException;
import com.quateren.aotp.lib.network.CommunicationProvider;
import com.quateren.aotp.lib.network.IQuaterenAppCallback;
import com.quateren.aotp.lib.store.DbStore;
import com.quateren.aotp.lib.store.SystemDeviceLock;

import java.util.Hashtable;

/**
 * Main class for tasks within the library
 */
public class OTP extends API {

	public OTP(Context context) {
		
		com.quateren.base.log.Logger.setLogger(new com.quateren.base.log.TaggedLogger("QuaterenOTP"));
		com.quateren.base.crypto.Crypto.setProvider(new com.quateren.base.crypto.android.AndroidCryptoProvider());
		
		store = new DbStore(context);
		setStore(store);
		this.setDeviceLock(new SystemDeviceLock(context));
		nwHandler=new CommunicationProvider(this);
		setCommunicationProvider(nwHandler);
	}
	/**
	 * Field initializers run before the constructor body, so these nulls do not overwrite the
	 * values assigned at construction.
	 */
	private DbStore store = null;
	private CommunicationProvider nwHandler= null;
	
	private void setCommunicationProvider(CommunicationProvider handler)
	{
		this.nwHandler = handler;
	}
	/**
	 * After close the store is closed but still referenced.
	 */
	public void close()
	{
		if(store!= null){
			store.close();
		}
	}
	
	public void  provisionRequest(Hashtable ht) throws QuaterenOTPCommException{
		if(nwHandler!= null){
			nwHandler.provisionRequest(ht);
		}
		else{
			throw new QuaterenOTPCommException(1,"No Communication layer implementation",null);
		}
	}
	
	public void syncRequest(Hashtable ht) throws QuaterenOTPCommException{
		if(nwHandler!= null){
			nwHandler.syncRequest(ht);
		}
		else{
			throw new QuaterenOTPCommException(1,"No Communication layer implementation",null);
		}
	}
	
	public void setCallback(IQuaterenAppCallback icb) throws QuaterenOTPCommException{
		if(nwHandler!= null){
			nwHandler.setCallback(icb);
		}
		else{
			throw new QuaterenOTPCommException(1,"No Communication layer implementation",null);
		}
	}
}
