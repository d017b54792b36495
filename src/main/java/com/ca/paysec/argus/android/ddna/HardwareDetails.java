/*
 * Gathers device hardware facts (external storage state and size, CPU core count, data-partition
 * size and total RAM) and appends them to the inherited bucketAttributeList as string-valued
 * attributes. The five Attribute objects are static, so the flags written by configureBucket and
 * setDisabledAttribute and the values written by collectAttributeValues are shared by every
 * instance of this class. Values that cannot be read are marked with isAttributeNotAvailable.
 * Collection is bracketed by startTime and stopTime.
 */
package com.ca.paysec.argus.android.ddna;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * HardwareDetails represents the details about device hardware
 *
 */

class HardwareDetails extends AttributeBucket {
    /*
     * Attributes collected by this bucket
     */
    private static Attribute storageState;
    private static Attribute storage;
    private static Attribute processorCount;
    private static Attribute diskSpace;
    private static Attribute totalMemory;

    static {
        storageState = new Attribute("externalStorageSate", AttributeIdentifier.A129);
        storage = new Attribute("externalStorage", AttributeIdentifier.A136);
        processorCount = new Attribute("processorCount", AttributeIdentifier.A614);
        diskSpace = new Attribute("totalDiskSpace", AttributeIdentifier.A602);
        totalMemory = new Attribute("totalMemory", AttributeIdentifier.A603);
    }

    HardwareDetails(Context newApplicationContext) {

        super(newApplicationContext, "hardware");
    }

    /**
     * Identifiers other than the five handled here fall to default and are ignored. Because the
     * attributes are static, the new isCollected value applies to all instances.
     */
    @Override
    public void configureBucket(List<AttributeIdentifier> attributeList, boolean isCollected) {

        for (AttributeIdentifier attribute : attributeList) {
            switch (attribute) {
                case A129: {
                    storageState.isCollected = isCollected;
                    break;
                }
                case A614: {
                    processorCount.isCollected = isCollected;
                    break;
                }
                case A602: {
                    diskSpace.isCollected = isCollected;
                    break;
                }
                case A603: {
                    totalMemory.isCollected = isCollected;
                    break;
                }
                case A136: {
                    storage.isCollected = isCollected;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Uses the same identifier mapping as configureBucket but sets isDisabled instead. A duplicate
     * identifier in the list just writes the same flag again.
     */
    @Override
    public void setDisabledAttribute(List<AttributeIdentifier> attributeList, boolean isDisabled) {

        for (AttributeIdentifier attribute : attributeList) {
            switch (attribute) {
                case A129: {
                    storageState.isDisabled = isDisabled;
                    break;
                }
                case A614: {
                    processorCount.isDisabled = isDisabled;
                    break;
                }
                case A602: {
                    diskSpace.isDisabled = isDisabled;
                    break;
                }
                case A603: {
                    totalMemory.isDisabled = isDisabled;
                    break;
                }
                case A136: {
                    storage.isDisabled = isDisabled;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Collects Hardware details of the device
     */
    @SuppressWarnings("deprecation")
    @Override
    public void collectAttributeValues() {

        // A failure outside the inner try blocks, for example from a StatFs constructor, skips
        // every later attribute. The outer catch still calls stopTime, so timing is closed on both
        // paths.
        try {
            startTime();

            // Retrieves SD card availability
            storageState.attrValue = Environment.getExternalStorageState();
            bucketAttributeList.add(storageState);

            // Retrieves external storage total size
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // This is the total size in bytes, whereas diskSpace is reported in megabytes by
            // getROMDetails.
            storage.attrValue = String.valueOf(stat.getTotalBytes());
            bucketAttributeList.add(storage);

            //Retrieves number of cores
            try {
                // listFiles returns null if the directory cannot be listed. The resulting
                // NullPointerException is caught below and marks the count unavailable.
                File dir = new File("/sys/devices/system/cpu/");
                // Filter to only list the devices we care about
                File[] files = dir.listFiles(new CpuFilter());
                // Return the number of cores (virtual CPU devices)
                processorCount.attrValue = String.valueOf(files.length);
            } catch (Exception ex) {
                Logger.e("Exception while extracting Processor Details", ex);
                processorCount.isAttributeNotAvailable = true;
            }
            // The attribute is added whether or not the count was read, so readers must check
            // isAttributeNotAvailable.
            bucketAttributeList.add(processorCount);

            // Retrieve total disk space in device
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // getROMDetails calls getBlockSizeLong and getBlockCountLong, which exist only
                // from API 18, so it is reached only on KitKat and later.
                diskSpace.attrValue = getROMDetails();
            } else {
                diskSpace.isAttributeNotAvailable = true;
            }
            bucketAttributeList.add(diskSpace);

            // retrieve TotalMemory
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                activityManager.getMemoryInfo(memInfo);
                // totalMem is the device's total RAM in bytes.
                totalMemory.attrValue = String.valueOf(memInfo.totalMem);
                // Unlike the other attributes, totalMemory is added to the list only when the
                // service is available.
                bucketAttributeList.add(totalMemory);
            } else {
                totalMemory.isAttributeNotAvailable = true;
            }

            stopTime();
        } catch (Exception e) {
            stopTime();
            Logger.e("Failed to collect hardware details.", e);
        }
    }

    /**
     * getROMDetails method gets the total size of the data partition in MB
     */
    private String getROMDetails() throws JSONException {

        // An empty string is the result whenever the partition cannot be read.
        String ROMDetails = "";
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            // The block size times the block count gives bytes, which are divided down to whole
            // megabytes. For example, 2,621,440 blocks of 4096 bytes is 10,737,418,240 bytes, or
            // 10240.
            ROMDetails = Long.toString((totalBlocks * blockSize) / (1024 * 1024));
        } catch (Exception ex) {
            ROMDetails = "";
            Logger.e("Exception while extracting Hard Disk Details");
        }
        return ROMDetails;
    }

    /**
     * Filter to only list the devices we care about
     */
    class CpuFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            // Pattern.matches must match the whole name, so cpu0 and cpu12 count as cores but
            // cpufreq and cpuidle do not.
            if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                return true;
            }
            return false;
        }
    }

}
