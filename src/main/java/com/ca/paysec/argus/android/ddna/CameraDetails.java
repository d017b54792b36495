package com.ca.paysec.argus.android.ddna;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import androidx.core.content.ContextCompat;

import java.util.Iterator;
import java.util.List;

/*************************************************
 * The Class CameraDetails. Local implementation to collect the camera related device information
 * 
 *************************************************/
class CameraDetails extends AttributeBucket
{
    // Collection of constant Attributes for the camera group
    private static Attribute numberOfCameras = new Attribute("numberOfCameras",
        AttributeIdentifier.A605);
    
    /**
     * Static, like the other camera attributes. A value written during one collection stays on the
     * object until it is overwritten.
     */
    private static Attribute rearCamera = new Attribute("rearCamera",
        AttributeIdentifier.A606);
    
    private static Attribute frontCamera = new Attribute("frontCamera",
        AttributeIdentifier.A607);
    
    private static Attribute autoFocus = new Attribute("autoFocus",
        AttributeIdentifier.A608);
    
    private static Attribute flash = new Attribute("flash",
        AttributeIdentifier.A609);
    
    /**
     * Holds a SHA-1 hash, not the raw list. For example, sizes 640x480 and 320x240 are joined as
     * "640x480320x240", with no separator, and that string is hashed.
     */
    private static Attribute rearCameraPictureSizes = new Attribute(
        "rearCameraSupportedSizes", AttributeIdentifier.A610);
    
    /**
     * Also a hash. For example, JPEG followed by NV21 hashes the string "JPEGYCrCb".
     */
    private static Attribute rearCameraPictureFormats = new Attribute(
        "rearCameraSupportedFormats", AttributeIdentifier.A611);
    
    private static Attribute frontCameraPictureSizes = new Attribute(
        "frontCameraSupportedSizes", AttributeIdentifier.A612);
    
    private static Attribute frontCameraPictureFormats = new Attribute(
        "frontCameraSupportedFormats", AttributeIdentifier.A613);
    
    
    
    /************************************************
     * Instantiates a new camera details.
     * 
     * @param ctx
     *            the context
     ***********************************************/
    
    CameraDetails(Context ctx)
    {
        // Call super-constructor
        super(ctx, "camera");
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
    public void configureBucket(List<AttributeIdentifier> attributes,
        boolean isCollectable)
    {
        // Iterate the list of selected attributes to activate
        for(AttributeIdentifier aid : attributes)
        {
            // Based on switch to collected.
            switch(aid)
            {
                // These flags are shared by all CameraDetails instances. Identifiers with no case
                // here are ignored.
                case A605:
                    numberOfCameras.isCollected = isCollectable;
                    break;
                case A606:
                    rearCamera.isCollected = isCollectable;
                    break;
                case A607:
                    frontCamera.isCollected = isCollectable;
                    break;
                case A608:
                    autoFocus.isCollected = isCollectable;
                    break;
                case A609:
                    flash.isCollected = isCollectable;
                    break;
                case A610:
                    rearCameraPictureSizes.isCollected = isCollectable;
                    break;
                case A611:
                    rearCameraPictureFormats.isCollected = isCollectable;
                    break;
                case A612:
                    frontCameraPictureSizes.isCollected = isCollectable;
                    break;
                case A613:
                    frontCameraPictureFormats.isCollected = isCollectable;
                    break;
            }
        }
    }
    
    
    /**
     * Uses the same mapping as configureBucket, writing isDisabled.
     */
    @Override
    public void setDisabledAttribute(List<AttributeIdentifier> disabledAttribute, boolean isDisabled) {
        for (AttributeIdentifier aid : disabledAttribute) {
            switch (aid) {
                case A605:
                    numberOfCameras.isDisabled = isDisabled;
                    break;
                case A606:
                    rearCamera.isDisabled = isDisabled;
                    break;
                case A607:
                    frontCamera.isDisabled = isDisabled;
                    break;
                case A608:
                    autoFocus.isDisabled = isDisabled;
                    break;
                case A609:
                    flash.isDisabled = isDisabled;
                    break;
                case A610:
                    rearCameraPictureSizes.isDisabled = isDisabled;
                    break;
                case A611:
                    rearCameraPictureFormats.isDisabled = isDisabled;
                    break;
                case A612:
                    frontCameraPictureSizes.isDisabled = isDisabled;
                    break;
                case A613:
                    frontCameraPictureFormats.isDisabled = isDisabled;
                    break;
            }
        }
    }
    
    
    /************************************************
     * This function is used to collect and store the
     * camera related device information collected.
     *  
     ***********************************************/
    
    @SuppressWarnings("deprecation")
    @Override
    public void collectAttributeValues()
    {
        // Declared outside the try so that the outer catch can still release a camera held when an
        // exception escapes.
        Camera camera = null;
        try
        {
            // Start group collection timer
            startTime();
            
            // The feature checks below need no permission, so these four attributes are collected
            // even when CAMERA is denied.
            PackageManager packageManager = applicationContext.getPackageManager();
            
            // Identify if device has primary rear camera
            rearCamera.attrValue = String
                .valueOf(packageManager
                .hasSystemFeature("android.hardware.camera"));
            bucketAttributeList.add(rearCamera);
            
            // Return boolean for front camera presence
            frontCamera.attrValue = String
                .valueOf(packageManager
                .hasSystemFeature("android.hardware.camera.front"));
            bucketAttributeList.add(frontCamera);
            
            // Identify if device camera supports autofocus
            autoFocus.attrValue = String
                .valueOf(packageManager
                .hasSystemFeature("android.hardware.camera.autofocus"));
            bucketAttributeList.add(autoFocus);
            
            // Return boolean for camera flash presence
            flash.attrValue = String
                .valueOf(packageManager
                .hasSystemFeature("android.hardware.camera.flash"));
            bucketAttributeList.add(flash);
            
            // Opening the cameras requires the CAMERA permission
            if(ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            // The camera count and the per-camera details are read only when CAMERA is granted.
            int numCameras = Camera.getNumberOfCameras();
            numberOfCameras.attrValue = String.valueOf(numCameras);
            bucketAttributeList.add(numberOfCameras);
            
            rearCameraPictureSizes.isAttributeNotAvailable = false;
            rearCameraPictureFormats.isAttributeNotAvailable = false;
            frontCameraPictureSizes.isAttributeNotAvailable = false;
            frontCameraPictureFormats.isAttributeNotAvailable = false;
            
            // With zero cameras the loop is skipped, and no size or format attribute is added.
            if(numCameras > 0)
            {
                // One CameraInfo is reused, and getCameraInfo overwrites it for each index.
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                
                // Iterate all cameras discovered, in descending index order
                for(int cameraIndex = numCameras - 1; cameraIndex >= 0; cameraIndex--)
                {
                    // A failure on one camera, such as an open that throws, is logged and the loop
                    // moves on to the next index. That camera's attributes are not added.
                    try
                    {
                        // Grab details for the particular camera index
                        Camera.getCameraInfo(cameraIndex, cameraInfo);
                        
                        // Open the camera to identify camera specifics
                        camera = Camera.open(cameraIndex);
                        
                        // Collect camera characteristics from the parameters
                        Camera.Parameters cameraParameters = camera
                            .getParameters();
                        
                        // Camera is rear camera
                        if(cameraInfo.facing == 0)
                        {
                            // Get supported picture sizes & formats from the parameters instance
                            rearCameraPictureSizes.attrValue =
                                getHashOfSupportedPictureSizes(cameraParameters
                                    .getSupportedPictureSizes());
                            
                            rearCameraPictureFormats.attrValue =
                                getHashOfSupportedPictureFormats(cameraParameters
                                    .getSupportedPictureFormats());
                            
                            // These are added once for each rear-facing camera. With two such
                            // cameras the list holds the same objects twice, and the lower index's
                            // hashes win because it runs last.
                            bucketAttributeList.add(rearCameraPictureSizes);
                            bucketAttributeList.add(rearCameraPictureFormats);
                        }
                        
                        // Camera is front camera
                        else if(cameraInfo.facing == 1)
                        {
                            // Get supported picture sizes & formats from the parameters instance
                            frontCameraPictureSizes.attrValue =
                                getHashOfSupportedPictureSizes(cameraParameters
                                    .getSupportedPictureSizes());
                            
                            frontCameraPictureFormats.attrValue =
                                getHashOfSupportedPictureFormats(cameraParameters
                                    .getSupportedPictureFormats());
                            
                            // Same rule as the rear case: the lower index writes last when several
                            // cameras face the front.
                            bucketAttributeList.add(frontCameraPictureSizes);
                            bucketAttributeList.add(frontCameraPictureFormats);
                        }
                    }
                    
                    catch(Exception e)
                    {
                        // Unable to open camera instance
                        Logger.e("Failed to open camera", e);
                    }
                    
                    finally
                    {
                        // Each opened camera is released before the next index is opened, so the
                        // device is not left held.
                        if(camera != null)
                            camera.release();
                    }
                }
            }
            } else {
                // Without CAMERA, all four size and format attributes are flagged and still added,
                // so the bucket reports them as not available.
                rearCameraPictureSizes.isAttributeNotAvailable = true;
                rearCameraPictureFormats.isAttributeNotAvailable = true;
                frontCameraPictureSizes.isAttributeNotAvailable = true;
                frontCameraPictureFormats.isAttributeNotAvailable = true;
                
                bucketAttributeList.add(rearCameraPictureSizes);
                bucketAttributeList.add(rearCameraPictureFormats);
                bucketAttributeList.add(frontCameraPictureSizes);
                bucketAttributeList.add(frontCameraPictureFormats);
            }
            // Stop collection timer
            stopTime();
        }
        
        catch(Exception e)
        {
            // Release the camera lock if it is not null
            if(camera != null)
                camera.release();
            
            // Stop group collection timer
            stopTime();
            
            Logger.e("Failed to collect camera details.", e);
        }
    }
    
    
    
    /************************************************
     * Return a hashed-value of supported picture formats.
     * 
     * @param supportedPictureFormatArray
     *            the supported picture format array
     * @return the hash of supported picture formats
     * @throws Exception
     *             the exception
     ***********************************************/
    
    private String getHashOfSupportedPictureFormats(
        List<Integer> supportedPictureFormatArray) throws Exception
    {
        // Formats are concatenated in list order with no separator before hashing, so the same set
        // in a different order gives a different hash. An empty list hashes the empty string.
        Iterator<Integer> i = supportedPictureFormatArray.iterator();
        
        // Load string with type of supported pictures
        StringBuffer supportedPictureFormatBuffer = new StringBuffer("");
        
        // Loop through list of picture formats and extract type
        while(i.hasNext())
        {
            // Based on picture format, append type to buffer
            switch(i.next())
            {
                // Only the listed formats contribute. Any other value appends nothing and leaves
                // the hashed string unchanged.
                case ImageFormat.JPEG:
                {
                    supportedPictureFormatBuffer.append("JPEG");
                    break;
                }
                case ImageFormat.RGB_565:
                {
                    supportedPictureFormatBuffer.append("RGB");
                    break;
                }
                case ImageFormat.NV21:
                {
                    supportedPictureFormatBuffer.append("YCrCb");
                    break;
                }
                case ImageFormat.YUY2:
                {
                    supportedPictureFormatBuffer.append("YCbCr");
                    break;
                }
                // NV16 appends the same text as YUY2, so the hash cannot tell these two formats
                // apart.
                case ImageFormat.NV16:
                {
                    supportedPictureFormatBuffer.append("YCbCr");
                    break;
                }
                case ImageFormat.YV12:
                {
                    supportedPictureFormatBuffer.append("Android YUV");
                    break;
                }
                case ImageFormat.UNKNOWN:
                {
                    supportedPictureFormatBuffer.append("UNKNOWN");
                    break;
                }
            }
        }
        
        // Hash value
        return DDNAUtils.makeSHA1Hash(supportedPictureFormatBuffer
            .toString());
    }
    
    
    
    /************************************************
     * Return hashed-value of supported picture sizes.
     * 
     * @param supportedPictureSizeArray
     *            the supported picture size array
     * @return the hash of supported picture sizes
     * @throws Exception
     *             the exception
     ***********************************************/
    
    private String getHashOfSupportedPictureSizes(
        List<Camera.Size> supportedPictureSizeArray) throws Exception
    {
        // Load string with formatted width & height
        StringBuffer formattedValue = new StringBuffer("");
        
        // Loop through list of supported picture sizes
        for(Camera.Size size : supportedPictureSizeArray)
        {
            // Concatenate width & height before appending to buffer
            formattedValue.append(size.width + "x" + size.height);
        }
        
        // Hash value
        return DDNAUtils.makeSHA1Hash(formattedValue.toString());
    }
}
