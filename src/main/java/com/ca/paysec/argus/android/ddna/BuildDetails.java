/*
 * Reads device build properties from android.os.Build into a fixed set of static Attribute objects
 * and appends them to the bucketAttributeList inherited from AttributeBucket. configureBucket and
 * setDisabledAttribute toggle each attribute's isCollected and isDisabled flags by identifier.
 * collectAttributeValues fills attrValue for each attribute and appends it, bracketed by startTime
 * and stopTime. Because the attributes are static, flags and values set through one BuildDetails
 * instance are seen by every other instance. Some values depend on the API level or on the
 * READ_PHONE_STATE permission; in those cases the attribute is flagged unavailable or unsupported
 * instead of being read.
 */
package com.ca.paysec.argus.android.ddna;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.util.List;

/*************************************************
 * The Class BuildDetails. Local implementation to collect the build related device information
 * 
 *************************************************/
class BuildDetails extends AttributeBucket
{
    /** The Constant buildBoard. */
    // Collection of constant Attributes for the build group
    private static Attribute buildBoard = new Attribute("board", AttributeIdentifier.A042);
    
    /** The Constant buildBootLoader. */
    private static Attribute buildBootLoader = new Attribute("bootloader",
        AttributeIdentifier.A043);
    
    /** The Constant buildBrand. */
    private static Attribute buildBrand = new Attribute("brand", AttributeIdentifier.A044);
    
    /** The Constant buildDevice. */
    private static Attribute buildDevice = new Attribute("device", AttributeIdentifier.A045);
    
    /** The Constant buildDisplayBuildId. */
    private static Attribute buildDisplayBuildId = new Attribute("buildId",
        AttributeIdentifier.A046);
    
    /** The Constant buildFingerprint. */
    private static Attribute buildFingerprint = new Attribute("fingerprint",
        AttributeIdentifier.A047);
    
    /** The Constant buildHardware. */
    private static Attribute buildHardware = new Attribute("hardware", AttributeIdentifier.A048);
    
    /** The Constant buildId. */
    private static Attribute buildId = new Attribute("id", AttributeIdentifier.A049);
    
    /** The Constant buildManufacturerer. */
    private static Attribute buildManufacturerer = new Attribute("manufacturer",
        AttributeIdentifier.A050);
    
    /** The Constant buildProduct. */
    private static Attribute buildProduct = new Attribute("product", AttributeIdentifier.A051);
    
    /** The Constant buildRadio. */
    private static Attribute buildRadio = new Attribute("radio", AttributeIdentifier.A052);
    
    /** The Constant buildSerial. */
    private static Attribute buildSerial = new Attribute("serial", AttributeIdentifier.A053);
    
    /** The Constant build32BitAbis. */
    private static Attribute build32BitAbis = new Attribute("abis32bit",
        AttributeIdentifier.A054);
    
    /** The Constant build64BitAbis. */
    private static Attribute build64BitAbis = new Attribute("abis64bit",
        AttributeIdentifier.A055);
    
    /** The Constant buildTags. */
    private static Attribute buildTags = new Attribute("tags", AttributeIdentifier.A056);
    
    /** The Constant buildTime. */
    private static Attribute buildTime = new Attribute("time", AttributeIdentifier.A057);
    
    /** The Constant buildType. */
    private static Attribute buildType = new Attribute("type", AttributeIdentifier.A058);
    
    /** The Constant buildUser. */
    private static Attribute buildUser = new Attribute("user", AttributeIdentifier.A059);
    
    /** The Constant buildCodename. */
    private static Attribute buildCodename = new Attribute("codename",
        AttributeIdentifier.A060);
    
    /** The Constant buildIncrementalBuildNumer. */
    private static Attribute buildIncrementalBuildNumer = new Attribute(
        "incrementalBuildNumber", AttributeIdentifier.A061);
    
    /** The Constant buildPreviewSdk. */
    private static Attribute buildPreviewSdk = new Attribute("previewSdkVersion",
        AttributeIdentifier.A062);
    
    /** The Constant buildSdk. */
    private static Attribute buildSdk = new Attribute("sdkVersion", AttributeIdentifier.A063);
    
    /** The Constant buildSecurityPatch. */
    private static Attribute buildSecurityPatch = new Attribute("securityPatch",
        AttributeIdentifier.A064);
    
    /************************************************
     * Instantiates a new build details.
     * 
     * @param ctx
     *            the ctx
     ***********************************************/
    
    public BuildDetails(Context ctx)
    {
        // Call super-constructor
        super(ctx, "build");
    }
    
    
    
    /************************************************
     * This method sets the collected flag of each of the listed Attribute Id's of this
     * Bucket to the given value.
     * 
     * @param attributes
     *            - List of Attributes selected for this bucket.
     * @param isCollectable
     *            - the value of the collected flag.
     ***********************************************/
    
    @Override
    public void configureBucket(List<AttributeIdentifier> attributes, boolean isCollectable)
    {
        // Iterate the list of selected attributes to activate
        for (AttributeIdentifier aid : attributes)
        {
            // Based on switch to collected.
            switch (aid)
            {
                // Each identifier maps to exactly one static attribute. Identifiers that belong to
                // other buckets match no case and are skipped, so the same full configured list
                // can be passed to every bucket. An empty list changes nothing and a repeated id
                // just writes the same value again. A null list, or a null element reaching the
                // enum switch, throws NullPointerException.
                case A042:
                    buildBoard.isCollected = isCollectable;
                    break;
                case A043:
                    buildBootLoader.isCollected = isCollectable;
                    break;
                case A044:
                    buildBrand.isCollected = isCollectable;
                    break;
                case A045:
                    buildDevice.isCollected = isCollectable;
                    break;
                case A046:
                    buildDisplayBuildId.isCollected = isCollectable;
                    break;
                case A047:
                    buildFingerprint.isCollected = isCollectable;
                    break;
                case A048:
                    buildHardware.isCollected = isCollectable;
                    break;
                case A049:
                    buildId.isCollected = isCollectable;
                    break;
                case A050:
                    buildManufacturerer.isCollected = isCollectable;
                    break;
                case A051:
                    buildProduct.isCollected = isCollectable;
                    break;
                case A052:
                    buildRadio.isCollected = isCollectable;
                    break;
                case A053:
                    buildSerial.isCollected = isCollectable;
                    break;
                case A054:
                    build32BitAbis.isCollected = isCollectable;
                    break;
                case A055:
                    build64BitAbis.isCollected = isCollectable;
                    break;
                case A056:
                    buildTags.isCollected = isCollectable;
                    break;
                case A057:
                    buildTime.isCollected = isCollectable;
                    break;
                case A058:
                    buildType.isCollected = isCollectable;
                    break;
                case A059:
                    buildUser.isCollected = isCollectable;
                    break;
                case A060:
                    buildCodename.isCollected = isCollectable;
                    break;
                case A061:
                    buildIncrementalBuildNumer.isCollected = isCollectable;
                    break;
                case A062:
                    buildPreviewSdk.isCollected = isCollectable;
                    break;
                case A063:
                    buildSdk.isCollected = isCollectable;
                    break;
                case A064:
                    buildSecurityPatch.isCollected = isCollectable;
                    break;
            }
        }
    }
    
    /**
     * Uses the same identifier-to-attribute mapping as configureBucket but writes isDisabled. The
     * two flags are independent, so disabling an attribute leaves its isCollected value untouched.
     * A new build attribute needs a case in both switches to be controllable.
     */
    @Override
    public void setDisabledAttribute(List<AttributeIdentifier> disabledAttribute, boolean isDisabled) {
        for (AttributeIdentifier aid : disabledAttribute) {
            switch (aid) {
                case A042:
                    buildBoard.isDisabled = isDisabled;
                    break;
                case A043:
                    buildBootLoader.isDisabled = isDisabled;
                    break;
                case A044:
                    buildBrand.isDisabled = isDisabled;
                    break;
                case A045:
                    buildDevice.isDisabled = isDisabled;
                    break;
                case A046:
                    buildDisplayBuildId.isDisabled = isDisabled;
                    break;
                case A047:
                    buildFingerprint.isDisabled = isDisabled;
                    break;
                case A048:
                    buildHardware.isDisabled = isDisabled;
                    break;
                 
                case A049:
                    buildId.isDisabled = isDisabled;
                    break;
                case A050:
                    buildManufacturerer.isDisabled = isDisabled;
                    break;
                case A051:
                    buildProduct.isDisabled = isDisabled;
                    break;
                case A052:
                    buildRadio.isDisabled = isDisabled;
                    break;
                case A053:
                    buildSerial.isDisabled = isDisabled;
                    break;
                case A054:	
                    build32BitAbis.isDisabled = isDisabled;
                    break;
                case A055:
                    build64BitAbis.isDisabled = isDisabled;
                    break;
                case A056:
                    buildTags.isDisabled = isDisabled;
                    break;
                case A057:
                    buildTime.isDisabled = isDisabled;
                    break;
                case A058:
                    buildType.isDisabled = isDisabled;
                    break;
                case A059:
                    buildUser.isDisabled = isDisabled;
                    break;
                case A060:
                    buildCodename.isDisabled = isDisabled;
                    break;
                case A061:
                    buildIncrementalBuildNumer.isDisabled = isDisabled;
                    break;
                case A062:
                    buildPreviewSdk.isDisabled = isDisabled;
                    break;
                case A063:
                    buildSdk.isDisabled = isDisabled;
                    break;
                case A064:
                    buildSecurityPatch.isDisabled = isDisabled;
                    break;
            }
        }
    }
    
    /************************************************
     * This method retrieves the build related information from the device.
     * 
     ***********************************************/
    
    @Override
    public void collectAttributeValues()
    {
        // All reads run inside one try. If any read throws, attributes already appended stay in
        // bucketAttributeList and the remaining ones are never added. The catch still stops the
        // group timer.
        try
        {
            // Start group collection timer
            startTime();
            
            // On API 26 and greater, the board attribute holds the value of 'Build.getSerial()'
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Build.getSerial() throws SecurityException unless READ_PHONE_STATE is granted,
                // so the permission is checked first. When it is granted, the serial number is
                // stored under the board attribute in place of Build.BOARD.
                if(ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    
                    buildBoard.attrValue = Build.getSerial();
                    bucketAttributeList.add(buildBoard);
                } else {
                    // Without the permission, the board attribute is flagged unavailable and is
                    // not appended to the list at all. The previewSdk and securityPatch attributes
                    // below are handled differently: they are appended even when unsupported.
                    buildBoard.isAttributeNotAvailable = true;
                }
            }
            else
            {
                // Below API 26 the board attribute holds the Build.BOARD string, so this one
                // attribute carries a different kind of value depending on the API level.
                buildBoard.attrValue = Build.BOARD;
                bucketAttributeList.add(buildBoard);
            }
            
            // The reads that follow are static Build fields present at every API level this code
            // handles. Each attribute is appended in this fixed sequence, which fixes its position
            // in bucketAttributeList.
            buildBootLoader.attrValue = Build.BOOTLOADER;
            bucketAttributeList.add(buildBootLoader);
            
            buildBrand.attrValue = Build.BRAND;
            bucketAttributeList.add(buildBrand);
            
            buildDevice.attrValue = Build.DEVICE;
            bucketAttributeList.add(buildDevice);
            
            buildDisplayBuildId.attrValue = Build.DISPLAY;
            bucketAttributeList.add(buildDisplayBuildId);
            
            buildFingerprint.attrValue = Build.FINGERPRINT;
            bucketAttributeList.add(buildFingerprint);
            
            buildHardware.attrValue = Build.HARDWARE;
            bucketAttributeList.add(buildHardware);
            
            buildId.attrValue = Build.ID;
            bucketAttributeList.add(buildId);
            
            buildManufacturerer.attrValue = Build.MANUFACTURER;
            bucketAttributeList.add(buildManufacturerer);
            
            buildProduct.attrValue = Build.PRODUCT;
            bucketAttributeList.add(buildProduct);
            
            // getRadioVersion is a method call rather than a field and can return null when the
            // radio firmware version is not known. Any null is stored in attrValue unchanged.
            buildRadio.attrValue = Build.getRadioVersion();
            bucketAttributeList.add(buildRadio);
            
            // Build.SERIAL is read at every API level, separately from the getSerial value that
            // the board attribute holds on API 26 and up.
            buildSerial.attrValue = Build.SERIAL;
            bucketAttributeList.add(buildSerial);
            
            // SUPPORTED_32_BIT_ABIS and SUPPORTED_64_BIT_ABIS exist only from API 21. Below that,
            // both ABI attributes are flagged unavailable and left out of the list.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                String[] abis32Bit = Build.SUPPORTED_32_BIT_ABIS;
                String[] abis64Bit = Build.SUPPORTED_64_BIT_ABIS;
                
                // TextUtils.join builds a comma-separated string, so {"armeabi-v7a", "armeabi"}
                // becomes "armeabi-v7a,armeabi". A device with no 64-bit ABIs supplies an empty
                // array, which yields an empty string.
                build32BitAbis.attrValue = TextUtils.join(",", abis32Bit);
                bucketAttributeList.add(build32BitAbis);
                
                build64BitAbis.attrValue = TextUtils.join(",", abis64Bit);
                bucketAttributeList.add(build64BitAbis);
                
            }
            else
            {
                build32BitAbis.isAttributeNotAvailable = true;
                build64BitAbis.isAttributeNotAvailable = true;
            }
            
            buildTags.attrValue = Build.TAGS;
            bucketAttributeList.add(buildTags);
            
            // Build.TIME is a long count of milliseconds since the epoch and is stored as its
            // decimal text, so 1500000000000L becomes "1500000000000".
            buildTime.attrValue = String.valueOf(Build.TIME);
            bucketAttributeList.add(buildTime);
            
            buildType.attrValue = Build.TYPE;
            bucketAttributeList.add(buildType);
            
            buildUser.attrValue = Build.USER;
            bucketAttributeList.add(buildUser);
            
            // On release builds CODENAME is "REL"; on preview builds it holds the preview
            // codename.
            buildCodename.attrValue = Build.VERSION.CODENAME;
            bucketAttributeList.add(buildCodename);
            
            buildIncrementalBuildNumer.attrValue = Build.VERSION.INCREMENTAL;
            bucketAttributeList.add(buildIncrementalBuildNumer);
            
            // PREVIEW_SDK_INT exists from API 23 and is 0 on release builds. Below API 23 the
            // attribute is still appended, flagged not supported, and this method assigns it no
            // attrValue.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                buildPreviewSdk.attrValue = String.valueOf(Build.VERSION.PREVIEW_SDK_INT);
                bucketAttributeList.add(buildPreviewSdk);
            }
            
            else
            {
                // SDK_INT is less than 23, Mark as not supported
                buildPreviewSdk.isAttributeNotSupported = true;
                bucketAttributeList.add(buildPreviewSdk);
            }
            
            // SDK_INT is the numeric API level stored as text, so a device on API 30 yields "30".
            buildSdk.attrValue = String.valueOf(Build.VERSION.SDK_INT);
            bucketAttributeList.add(buildSdk);
            
            // Since SDK_INT returned is greater or equal to API 23, return patch date
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // From API 23, SECURITY_PATCH is stored exactly as the platform reports it, with
                // no parsing.
                buildSecurityPatch.attrValue = Build.VERSION.SECURITY_PATCH;
                bucketAttributeList.add(buildSecurityPatch);
            }
            
            // SDK_INT is less than API 23
            else
            {
                // As with previewSdk, below API 23 the attribute is appended flagged not
                // supported, so it still appears in the list even though it has no value.
                buildSecurityPatch.isAttributeNotSupported = true;
                bucketAttributeList.add(buildSecurityPatch);
            }
            // Stop collection timer
            stopTime();
        }
        
        catch(Exception e)
        {
            // Stop group collection timer
            stopTime();
            
            // The exception is logged and swallowed, so the caller is not told that collection
            // stopped partway. It sees only the attributes appended before the failure.
            Logger.e("Failed to collect build details.", e);
        }
    }
}
