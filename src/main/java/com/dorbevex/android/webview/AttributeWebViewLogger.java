/*
 * Lets a web page set, add to, remove from, empty or delete the user's attributes by calling this
 * object's methods from JavaScript, and passes each call to the attribute manager. init has to run
 * first, because it is what takes the attribute manager from the hub. Each bridged method first
 * checks started(). The && short-circuits, so the manager is only touched when that check passes,
 * and the method returns the manager's boolean. Dates cross the bridge as epoch-millisecond longs
 * and are wrapped in Date here. For gender, a 0 from the page becomes null.
 */
package com.dorbevex.android.webview;

import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.attribute.AttributeManager;

import java.util.Date;

/**
 * "UserAttributes" in the page: user attributes, handed to the attribute manager. Dates come from
 * the injected script as milliseconds since the epoch. Each call returns false when the SDK is not
 * started or the attribute is refused.
 */
public class AttributeWebViewLogger implements FaInternalComponent {

    /**
     * Set only by init. Each bridged method reads it only after started() has returned true.
     */
    private AttributeManager attributeManager;

    @Override
    public void init(@NonNull Hub hub) {
        attributeManager = hub.getAttributeManager();
    }

    /**
     * The shared gate for every bridged method. When it returns false, the caller returns false
     * without calling the manager.
     */
    private boolean started() {
        return NorleNorInternal.componentInit(this);
    }

    @JavascriptInterface
    public boolean setString(String key, String value) {
        // The key and value strings are passed on unchanged. Any check or refusal is decided by
        // the manager's return value.
        return started() && attributeManager.setString(key, value);
    }

    @JavascriptInterface
    public boolean setNumber(String key, double value) {
        return started() && attributeManager.setNumber(key, value);
    }

    @JavascriptInterface
    public boolean setBoolean(String key, boolean value) {
        return started() && attributeManager.setBoolean(key, value);
    }

    @JavascriptInterface
    public boolean __setDate(String key, long value) {
        // new Date(value) reads value as milliseconds since the epoch. For example, 86400000
        // becomes one day after the epoch.
        return started() && attributeManager.setDate(key, new Date(value));
    }

    @JavascriptInterface
    public boolean __setDateTime(String key, long value) {
        // Converted the same way as __setDate, but stored through setDateTime instead of setDate.
        return started() && attributeManager.setDateTime(key, new Date(value));
    }

    @JavascriptInterface
    public boolean __setDateOfBirth(long value) {
        // Takes no key, because the birth date goes to its own setter on the manager.
        return started() && attributeManager.setBirthDate(new Date(value));
    }

    @JavascriptInterface
    public boolean setFirstName(String value) {
        return started() && attributeManager.setFirstName(value);
    }

    @JavascriptInterface
    public boolean setLastName(String value) {
        return started() && attributeManager.setLastName(value);
    }

    @JavascriptInterface
    public boolean setEmail(String value) {
        return started() && attributeManager.setEmail(value);
    }

    @JavascriptInterface
    public boolean setCity(String value) {
        return started() && attributeManager.setCity(value);
    }

    @JavascriptInterface
    public boolean setCountry(String value) {
        return started() && attributeManager.setCountry(value);
    }

    @JavascriptInterface
    public boolean setRegion(String value) {
        return started() && attributeManager.setRegion(value);
    }

    @JavascriptInterface
    public boolean setProfilePictureUrl(String value) {
        return started() && attributeManager.setProfilePictureUrl(value);
    }

    /**
     * NorleNor.Gender in the page: REMOVE (0) clears the gender.
     */
    @JavascriptInterface
    public boolean setGender(int value) {
        // The ternary's type is Integer. So 0 becomes null, which clears the gender, and any other
        // int is boxed and passed on: 2 arrives as Integer 2.
        return started() && attributeManager.setGender(value == 0 ? null : value);
    }

    @JavascriptInterface
    public boolean add(String key, String value) {
        // Adds one value to the set attribute under key, like NorleNor.addToSet.
        return started() && attributeManager.add(key, value);
    }

    @JavascriptInterface
    public boolean remove(String key, String value) {
        return started() && attributeManager.remove(key, value);
    }

    @JavascriptInterface
    public boolean empty(String key) {
        // Maps to the manager's empty, like NorleNor.emptySet. clear below goes to delete instead.
        return started() && attributeManager.empty(key);
    }

    @JavascriptInterface
    public boolean clear(String key) {
        // The page's clear maps to the manager's delete, the same call that
        // NorleNor.deleteAttribute uses.
        return started() && attributeManager.delete(key);
    }
}
