/*
 * Returns an app-install ID, a random UUID kept in private SharedPreferences, and renews it
 * whenever the package's lastUpdateTime differs from the one stored.
 */
package com.ca.paysec.argus.android.ddna;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public class GenerateSDKAppID {

	private static final String SDK_UUID = "PREFS_SDK_UUID";
	private static final String LAST_UPDATED_TIME = "PREFS_LAST_UPDATED_TIME";
	private String sdkAppId;
	
	private Context context;
	
	public GenerateSDKAppID(Context ctx){
		context = ctx;
	}
	
	public String getSdkAppId()
	{
		long lastUpdatedTime;
		// apply writes to disk later but updates these in-memory preferences at once, so the reads
		// below see the values just put.
		final SharedPreferences prefs =  context.getSharedPreferences("COM_CA_PAYSEC_ARGUS",
                Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		try {
			lastUpdatedTime = context.getPackageManager()
			        .getPackageInfo(context.getPackageName(), 0).lastUpdateTime;

			
			// On the first run the current time is stored, so the comparison below matches and the
			// else branch creates the first UUID.
			if (!prefs.contains(LAST_UPDATED_TIME)) {
		        editor.putLong(LAST_UPDATED_TIME, lastUpdatedTime);
		        editor.apply();
		    }
			
		    // If the time changed between the last run and now, we've upgraded, so reset the ID
		    if (lastUpdatedTime != prefs.getLong(LAST_UPDATED_TIME, lastUpdatedTime)) {
		        // For example, stored time 1000 and a package now reporting 2000 store 2000 and a
		        // new UUID.
		        editor.putLong(LAST_UPDATED_TIME, lastUpdatedTime);
		        editor.putString(SDK_UUID, UUID.randomUUID().toString());
		        editor.apply();
		    } else if(!prefs.contains(SDK_UUID)){
		    	editor.putString(SDK_UUID, UUID.randomUUID().toString());
		        editor.apply();
		    }
		    // The key is always present here after the branches above, so the random default is
		    // not used. If the package lookup fails, the previous sdkAppId is returned, which is
		    // null on the first call.
		    sdkAppId = prefs.getString(SDK_UUID, UUID.randomUUID().toString());
		    
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

		}

		
		return sdkAppId;
	}
}
