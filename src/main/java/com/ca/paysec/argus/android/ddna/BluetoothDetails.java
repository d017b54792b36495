package com.ca.paysec.argus.android.ddna;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.List;

/*************************************************
 * The Class BluetoothDetails. Local implementation to collect the bluetooth related device information
 * 
 *************************************************/
class BluetoothDetails extends AttributeBucket
{
    /** The Constant bluetoothAddress. */
    // Collection of constant Attributes for the bluetooth group
    private static Attribute bluetoothAddress = new Attribute(
        "address", AttributeIdentifier.A039);
    
    /** The Constant bluetoothBondedDevices. */
    private static Attribute bluetoothBondedDevices = new Attribute(
        "bondedDevices", AttributeIdentifier.A040);
    
    /** The Constant bluetoothEnabled. */
    private static Attribute bluetoothEnabled = new Attribute(
        "enabled", AttributeIdentifier.A041);
    
    /** The Constant bluetoothDiscoverability. */
    private static Attribute bluetoothDiscoverability = new Attribute(
        "discoverability", AttributeIdentifier.A100);
    
    
    
    /************************************************
     * Instantiates a new bluetooth details.
     * 
     * @param ctx
     *            the context
     ***********************************************/
    
    public BluetoothDetails(Context ctx)
    {
        // Call super-constructor
        super(ctx, "bluetooth");
    }
    
    
    
    /************************************************
     * This method sets the collected flag of each of
     * the listed Attribute Id's of this Bucket to the
     * given value.
     * 
     * @param attributes
     *            - List of Attributes selected for this
     *            bucket.
     * @param isCollectable
     *            - the value of the collected flag.
     ***********************************************/
    
    @Override
    public void configureBucket(List<AttributeIdentifier> attributes,
        boolean isCollectable)
    {
        // Iterate the list of selected attributes to activate
        for(AttributeIdentifier aid : attributes)
        {
            // Based on switch to collected.
            switch(aid)
            {
                // These attribute fields are static, so this flag is shared by every
                // BluetoothDetails instance, and configuring one configures all. Identifiers with
                // no case here are ignored.
                case A039:
                    bluetoothAddress.isCollected = isCollectable;
                    break;
                case A040:
                    bluetoothBondedDevices.isCollected = isCollectable;
                    break;
                case A041:
                    bluetoothEnabled.isCollected = isCollectable;
                    break;
                case A100:
                	bluetoothDiscoverability.isCollected = isCollectable;
                	break;
            }
        }
    }
    
	/**
	 * Uses the same mapping as configureBucket but writes isDisabled. Identifiers not listed keep
	 * their current flag on the shared static attributes.
	 */
	@Override
	public void setDisabledAttribute(List<AttributeIdentifier> disabledAttribute, boolean isDisabled) {
		for (AttributeIdentifier aid : disabledAttribute) {
			switch (aid) {
			case A039:
				bluetoothAddress.isDisabled = isDisabled;
				break;
			case A040:
				bluetoothBondedDevices.isDisabled = isDisabled;
				break;
			case A041:
				bluetoothEnabled.isDisabled = isDisabled;
				break;
			case A100:
				bluetoothDiscoverability.isDisabled = isDisabled;
				break;
			}
		}
	}
	
    
    /************************************************
     * This function is used to collect and store the
     * bluetooth related device information collected.
     ***********************************************/
    @Override
    public void collectAttributeValues()
    {
        // Any exception, including one thrown if the system service at the cast below is null,
        // stops the timer and is logged. Attributes added before the failure stay in
        // bucketAttributeList.
        try
        {
            // Start group collection timer
            startTime();
            
            // Without the BLUETOOTH permission the adapter is never queried, and all four
            // attributes take the else branch at the end.
            if(ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {

            BluetoothAdapter bluetoothAdapter
                = ((BluetoothManager)applicationContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // Check for a default bluetooth adapter
            if(bluetoothAdapter != null)
            {
                
                bluetoothAddress.isAttributeNotAvailable = false;
                bluetoothBondedDevices.isAttributeNotAvailable = false;
                bluetoothEnabled.isAttributeNotAvailable = false;
                bluetoothDiscoverability.isAttributeNotAvailable = false;
                
                bluetoothAddress.attrValue = bluetoothAdapter.getAddress();
                bucketAttributeList.add(bluetoothAddress);
                
                // String.valueOf gives the Set's text form, for example "[]" when nothing is
                // paired.
                bluetoothBondedDevices.attrValue = String
                    .valueOf(bluetoothAdapter.getBondedDevices());
                bucketAttributeList.add(bluetoothBondedDevices);
                
                bluetoothEnabled.attrValue = String.valueOf(bluetoothAdapter
                    .isEnabled());
                bucketAttributeList.add(bluetoothEnabled);
                
                // Stored as the decimal text of the int scan-mode constant that getScanMode
                // returns.
                bluetoothDiscoverability.attrValue = String.valueOf(bluetoothAdapter
                        .getScanMode());
                bucketAttributeList.add(bluetoothDiscoverability);
            }
            
            else
            {
                // With no adapter the four attributes are only flagged. Unlike the
                // permission-denied branch, none of them is added to bucketAttributeList.
                bluetoothAddress.isAttributeNotAvailable = true;
                bluetoothBondedDevices.isAttributeNotAvailable = true;
                bluetoothEnabled.isAttributeNotAvailable = true;
                bluetoothDiscoverability.isAttributeNotAvailable = true;
                }
            } else {
                // When permission is denied the attributes are flagged and still added, so the
                // bucket reports all four as not available.
                bluetoothAddress.isAttributeNotAvailable = true;
                bluetoothBondedDevices.isAttributeNotAvailable = true;
                bluetoothEnabled.isAttributeNotAvailable = true;
                bluetoothDiscoverability.isAttributeNotAvailable = true;
                
                bucketAttributeList.add(bluetoothAddress);
                bucketAttributeList.add(bluetoothBondedDevices);
                bucketAttributeList.add(bluetoothEnabled);
                bucketAttributeList.add(bluetoothDiscoverability);
            }
            // Stop collection timer
            stopTime();
        }
        
        catch(Exception e)
        {
            // Stop group collection timer
            stopTime();
            
            Logger.e("Failed to collect bluetooth details." , e);
        }
    }
}
