package com.dorbevex.android.internal.attribute;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.norlenor.NorleNor;
import com.norlenor.internal.OptInAnalyticsState;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.ConvertType;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * Queues attribute updates for the current customer as FAAttribute rows in the database. Each row
 * is tagged with the customer id and its type ("user_id" or "device_id"). The request worker
 * queue, when set, is then notified.
 */
public class AttributeManager {

    private static final Ln logger = new Ln(AttributeManager.class);
    private final Database database;
    private String customerId;
    private String sor;
    private String customerIdType = "user_id";
    private final OptInAnalyticsState optInAnalyticsState;
    private RequestWorkerQueue mRequestWorkerQueue;

    public AttributeManager(@NonNull Context mContext, @NonNull Database mDatabase, @NonNull OptInAnalyticsState mOptInAnalyticsState) {
        database = mDatabase;
        // "SOR-SDK_" followed by 32 lowercase hex characters, the MD5 of platform plus package
        // name. It stays the same for a given platform and package.
        sor = "SOR-SDK_" + md5(NorleNor.getSDKPlatform() + mContext.getPackageName());
        customerId = Configuration.getUserId();
        // With no stored user id, or one equal to the device id, the device id is used with type
        // "device_id".
        if (customerId == null || customerId.equalsIgnoreCase(Configuration.getDeviceId())) {
            customerIdType = "device_id";
            customerId = Configuration.getDeviceId();
        }
        this.optInAnalyticsState = mOptInAnalyticsState;
    }

    public String getSor() {
        return sor;
    }

    /**
     * Set the user id as customer id if it is not empty and differs from the stored one.
     *
     * @param userId User id of the customer
     * @return true if the user id has changed
     */
    public boolean setUserId(String userId) {
        boolean shouldSendUserChangedLog = false;
        if (userId != null && userId.trim().length() > 0) {
            String previousUserId = Configuration.getUserId();
            // A blank or null id, or the same id as before, changes nothing and returns false. The
            // log line still prints the current customer id.
            if (previousUserId == null || !previousUserId.equals(userId)) {
                customerId = userId;
                customerIdType = "user_id";
                Configuration.saveUserId(customerId);
                shouldSendUserChangedLog = true;
            }
        }
        logger.d(" Set userId  " + customerId);
        return shouldSendUserChangedLog;
    }

    /**
     * Remove the stored user id and use the device id as customer id.
     *
     * @return true if a user id was removed
     */
    public boolean unsetUserId() {
        boolean userIdHasChanged = false;
        // Only a non-blank stored user id counts. Otherwise the customer id and its type are left
        // as they are.
        if (Configuration.getUserId() != null && Configuration.getUserId().trim().length() > 0) {
            customerId = Configuration.getDeviceId();
            customerIdType = "device_id";
            Configuration.saveUserId(null);
            userIdHasChanged = true;
            logger.d("Removed customerId  " + customerId);
        }
        return userIdHasChanged;
    }

    public String getUserId() {
        return Configuration.getUserId();
    }

    /**
     * Store an attribute update to be sent to the hub service.
     * The attribute update is send to the hub with a last_name key value
     *
     * @param name Last name of the customer
     * @return result
     */
    public boolean setLastName(String name) {
        return setString("last_name", name);
    }

    /**
     * Store an attribute update to be sent to the hub service.
     * The attribute update is send to the hub with a first_name key value
     *
     * @param name First name of the customer
     * @return result
     */
    public boolean setFirstName(String name) {
        return setString("first_name", name);
    }

    /**
     * Store an attribute update to be sent to the hub service.
     * The attribute update is send to the hub with a email key value
     *
     * @param email Email of the customer
     * @return result
     */
    public boolean setEmail(String email) {
        return setString("email", email);
    }

    /**
     * Store an attribute update to be sent to the hub service.
     * The attribute update is send to the hub with a city key value
     *
     * @param city City of the customer
     * @return result
     */
    public boolean setCity(String city) {
        return setString("city", city);
    }

    /**
     * Store an attribute update to be sent to the hub service.
     * The attribute update is send to the hub with a date_of_birth key value
     *
     * @param date Birth date of the customer
     * @return result
     */
    public boolean setBirthDate(Date date) {
        return setDate("date_of_birth", date);
    }

    /**
     * Store an attribute update to be sent to the hub service.
     * The attribute update is send to the hub with a profile_picture_url key value
     *
     * @param profilePicUrl Profile picture url of the customer
     * @return result
     */
    public boolean setProfilePictureUrl(String profilePicUrl) {
        return setString("profile_picture_url", profilePicUrl);
    }

    /**
     * Store an attribute update to be sent to the hub service.
     * The attribute update is send to the hub with a gender key value
     *
     * @param gender Gender of the customer
     * @return result
     */
    public boolean setGender(NorleNor.Gender gender) {
        return setNumber("gender", (gender != null) ? gender.getNumber() : null);
    }

    /**
     * <ul>
     * <li> A male value is 1</li>
     * <li> A female value is 2</li>
     * <li> A unknown value is 3</li>
     * </ul>
     */
    public boolean setGender(Integer gender) {
        // Null is accepted so the gender can be cleared. Any other value outside 1 to 3 is
        // refused.
        if (gender == null || gender == 1 || gender == 2 || gender == 3) {
            return setNumber("gender", gender);
        } else {
            logger.d("Gender value must be 1, 2, or 3");
            return false;
        }
    }

    /**
     * Store an attribute update to be sent to the hub service.
     * The attribute update is send to the hub with a country key value
     *
     * @param country Country of the customer
     * @return result
     */
    public boolean setCountry(String country) {
        return setString("country", country);
    }

    /**
     * Store an attribute update to be sent to the hub service.
     * The attribute update is send to the hub with a region key value
     *
     * @param region Region of the customer
     * @return result
     */
    public boolean setRegion(String region) {
        return setString("region", region);
    }

    /**
     * Remove the element from the array of element in the data layer.
     *
     * @param key   Name of the array in the data layer.
     * @param value Element to remove from the array.
     * @return result
     */
    public boolean remove(String key, String value) {
        // Remove previous key called add for the same value
        database.deleteAttribute(key, customerId, Action.SET_ADD, value);
        // The delete runs before removeObject checks the value, so a pending add for this value is
        // dropped even when the removal is then rejected.
        return removeObject(key, value);
    }

    public void setRequestWorkerQueue(RequestWorkerQueue requestWorkerQueue) {
        mRequestWorkerQueue = requestWorkerQueue;
    }

    @VisibleForTesting
    boolean removeObject(String key, String value) {
        if (value == null) {
            logger.d("Cannot remove value null from set: " + key);
        } else if (!isStringLengthAccepted(value)) {
            logger.d("Cannot remove value : " + value + " from this set : " + key + ". Due to limit length restrictions : 256.");
        } else {
            return putAttribute(key, value, Action.SET_REMOVE, AttributeType.STRING);
        }
        return false;
    }

    @VisibleForTesting
    boolean addObject(String key, String value) {
        if (value == null) {
            logger.d("Cannot add value null to set: " + key);
        } else if (!isStringLengthAccepted(value)) {
            logger.d("Cannot add value : " + value + " from this set : " + key + ". Due to limitation in length restrictions : 256.");
        } else {
            return putAttribute(key, value, Action.SET_ADD, AttributeType.STRING);
        }
        return false;
    }

    /**
     * Add the element in the array in the data layer.
     *
     * @param key   Name of the array in the data layer.
     * @param value Element to add in the array.
     * @return result
     */
    public boolean add(String key, String value) {
        // Remove previous key called remove for the same value
        database.deleteAttribute(key, customerId, Action.SET_REMOVE, value);
        // The delete runs before addObject checks the value, so a pending removal is dropped even
        // when the add is then rejected.
        return addObject(key, value);
    }

    /**
     * Send an update to the hub service with the number value set.
     * The data layer stores the number value.
     *
     * @param key   Key of the number value
     * @param value Value of the number to store
     * @return result
     */
    public boolean setNumber(String key, Integer value) {
        // Null passes the size check and is queued as an unset.
        return isNumberAllowedToBeStored(value) && setObject(key, value, AttributeType.INTEGER);
    }

    /**
     * Send an update to the hub service with the long value set.
     * The data layer stores the long value.
     *
     * @param key   Key of the long value
     * @param value Value of the long to store
     * @return result
     */
    public boolean setNumber(String key, Long value) {
        return isNumberAllowedToBeStored(value) && setObject(key, value, AttributeType.LONG);
    }

    /**
     * Send an update to the hub service with the double value set.
     * The data layer stores the double value.
     *
     * @param key   Key of the double value
     * @param value Value of the double to store
     * @return result
     */
    public boolean setNumber(String key, Double value) {
        return isNumberAllowedToBeStored(value) && setObject(key, value, AttributeType.DOUBLE);
    }

    /**
     * Send an update to the hub service with the float value set.
     * The data layer stores the float value.
     *
     * @param key   Key of the float value
     * @param value Value of the float to store
     * @return result
     */
    public boolean setNumber(String key, Float value) {
        return isNumberAllowedToBeStored(value) && setObject(key, value, AttributeType.FLOAT);
    }

    /**
     * Send an update to the hub service with the big decimal value set.
     * The data layer stores the big decimal value.
     *
     * @param key   Key of the big decimal value
     * @param value Value of the big decimal to store
     * @return result
     */
    public boolean setNumber(String key, BigDecimal value) {
        return isNumberAllowedToBeStored(value) && setObject(key, value, AttributeType.BIG_DECIMAL);
    }

    /**
     * Send an update to the hub service with the boolean value set.
     * The data layer stores the boolean value.
     *
     * @param key   Key of the boolean value
     * @param value Value of the boolean to store
     * @return result
     */
    public boolean setBoolean(String key, Boolean value) {
        return setObject(key, value, AttributeType.BOOLEAN);
    }

    /**
     * Send an update to the hub service with the string value set.
     * The data layer stores the string value.
     *
     * @param key   Key of the string value
     * @param value Value of the string to store
     * @return result
     */
    public boolean setString(String key, String value) {
        // Null skips the length check and is queued as an unset.
        if (value != null && !isStringLengthAccepted(value)) {
            logger.d("Cannot add value : " + value + " from this key : " + key + ". Due to limitation in length restrictions : 256.");
            return false;
        } else {
            return setObject(key, value, AttributeType.STRING);
        }
    }

    /**
     * Send an update to the hub service with the date (without time) set.
     * The data layer stores the string date.
     *
     * @param key   Key of the date value
     * @param value Value of the date to store
     * @return result
     */
    public boolean setDate(String key, Date value) {
        return setObject(key, DateUtils.convertDateToString(value), AttributeType.STRING);
    }

    /**
     * Send an update to the hub service with the date with time set.
     * The data layer stores the string date.
     *
     * @param key   Key of the date value
     * @param value Value of the date to store
     * @return result
     */
    public boolean setDateTime(String key, Date value) {
        return setObject(key, DateUtils.convertDateTimeToString(value), AttributeType.STRING);
    }

    /**
     * Delete the attribute stored in the data layer and sent an update to the hub service.
     *
     * @param key Key of the attribute to delete.
     * @return result
     */
    public boolean delete(String key) {
        // Remove previous attribute on data base
        database.deleteAttribute(key, customerId, Action.NONE);
        // Drops this key's NONE-action rows, then queues a null value, which clears the attribute.
        return putAttribute(key, null, Action.NONE, null);
    }

    /**
     * Delete the array in the data layer.
     *
     * @param key Name of the array in the data layer to remove.
     * @return result
     */
    public boolean empty(String key) {
        // Remove previous attribute on data base
        database.deleteAttribute(key, customerId);
        // Drops every row for the key, then queues SET_EMPTY. This is the only action that is kept
        // with a null value.
        return putAttribute(key, null, Action.SET_EMPTY, null);
    }

    private boolean setObject(String key, Object value, AttributeType atType) {
        return putAttribute(key, value, Action.NONE, atType);
    }

    /**
     * Prepare to send an update to the hub service with the attribute set to make the
     * hub service aware of the attribute change of the current user.
     * Add it to the data layer to store it.
     *
     * @param key   Key of the object value stored
     * @param value Value of the object stored
     * @return result
     */
    @VisibleForTesting
    boolean putAttribute(String key, Object value, Action action, AttributeType atType) {
        final boolean keyAllowedToBeStored = key != null && isKeyAllowedToBeStored(key);
        // Checks run in this order: null or reserved key, then a trimmed key length of 0 or over
        // 256, then analytics opt-in. Any failure returns false with nothing saved. The key is
        // stored untrimmed.
        if (keyAllowedToBeStored) {
            // If the length is 0, then the key is composed by empty characters
            if (key.trim().length() == 0 || key.trim().length() > 256) {
                logger.d("Attribute key " + key + " cannot be empty or null.");
                return false;
            }
            // With analytics opted out, the update is discarded and is not kept for later.
            if (!optInAnalyticsState.getOptInAnalytics()) {
                logger.d("Attribute: " + key + " ,Type: " + atType + " ,Value: " + ConvertType.toString(value) + " discarded.");
                return false;
            }
            FAAttribute attribute = new FAAttribute(customerId, customerIdType);
            attribute.setAttributeKey(key);
            // A null value with any action except SET_EMPTY is stored as NONE, that is, a plain
            // unset of the key.
            if (value == null && action != Action.SET_EMPTY) {
                action = Action.NONE;
            }
            if (action == null) {
                action = Action.NONE;
            }
            attribute.setActionType(action);
            attribute.setAttributeType(atType);
            attribute.setAttributeValue(value);
            database.save(attribute);
            // The row is already saved. Without a queue set through setRequestWorkerQueue, it
            // stays in the database until something else sends it.
            if (mRequestWorkerQueue != null) {
                mRequestWorkerQueue.notifyPendingActionAdded(false);
            }
            return true;
        }
        return false;
    }

    private static String md5(String in) {
        MessageDigest digest;
        String md5Hex;
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so that charset is what gets hashed.
            digest.update(in.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder sbMD5 = new StringBuilder();
            StringBuilder sbHex;
            for (byte digestByte : messageDigest) {
                // The mask turns a signed byte into 0 to 255. For example, byte -1 gives "ff"
                // instead of "ffffffff", and 10 is padded to "0a".
                sbHex = new StringBuilder(Integer.toHexString(digestByte & 0xFF));
                while (sbHex.length() < 2) {
                    sbHex.insert(0, "0");
                }
                sbMD5.append(sbHex);
            }
            md5Hex = sbMD5.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Without MD5 the hash falls back to the input with its dots removed.
            md5Hex = in.replace(".", "");
        }

        return md5Hex;
    }

    /**
     * If the value is larger than a long we want to avoid storing it in our sdk
     */
    @VisibleForTesting
    boolean isNumberAllowedToBeStored(@Nullable Number value) {
        if (value == null) {
            return true;
        } else {
            BigDecimal numberToCompare;
            try {
                numberToCompare = new BigDecimal(value.toString());
            } catch (NumberFormatException e) {
                return false;
            }
            // Only the upper bound is checked. Long.MAX_VALUE passes, 9223372036854775808 fails,
            // Double 1.0E19 fails, and any negative number passes.
            return numberToCompare.compareTo(new BigDecimal(Long.MAX_VALUE)) <= 0;
        }
    }

    /**
     * For strings we want to limit the length size
     */
    @VisibleForTesting
    boolean isStringLengthAccepted(@NonNull String stringValue) {
        // Trimmed before counting, so padding does not count toward 256. For example, "a" plus 300
        // spaces passes and is stored as given.
        return stringValue.trim().length() <= 256;
    }

    @VisibleForTesting
    boolean isKeyAllowedToBeStored(String key) {
        boolean res = true;
        // An exact, case-sensitive match, so "Current_Device" is allowed.
        if (key.compareTo("current_device") == 0) {
            logger.d("Cannot add key " + key + ". Keyword reserved in NorleNor SDK");
            res = false;
        } else if (key.compareTo("current_user") == 0) {
            logger.d("Cannot add key " + key + ". Keyword reserved in NorleNor SDK");
            res = false;
        }
        return res;
    }
}
