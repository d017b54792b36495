package com.ca.paysec.argus.android.ddna;

import android.content.Context;

import java.util.List;

/**
 * Unlike the other buckets, the attribute here is an instance field, so each BrowserDetails keeps
 * its own flags and value.
 */
class BrowserDetails extends AttributeBucket {
    
    private Attribute browserUserAgent = new Attribute(
        "userAgent", AttributeIdentifier.A604);
    
    /**
     * Instantiates a new browser details.
     *
     * @param ctx the context
     */
    public BrowserDetails(Context ctx) {
        // Call super-constructor
        super(ctx, "browser");
    }
    
    /**
     * This method sets the collected flag of each of the listed
     * Attribute Id's of this Bucket to the given value.
     *
     * @param attributes - List of Attributes selected for this bucket.
     * @param isCollectable - the value of the collected flag.
     */
    @Override
    public void configureBucket(List<AttributeIdentifier> attributes,
                                boolean isCollectable) {
        // Iterate the list of selected attributes to activate
        for (AttributeIdentifier aid : attributes) {
            // Based on switch to collected.
            switch (aid) {
                case A604:
                    browserUserAgent.isCollected = isCollectable;
                    break;
            }
        }
    }
    
    
    @Override
    public void setDisabledAttribute(List<AttributeIdentifier> disabledAttribute, boolean isDisabled) {
        for (AttributeIdentifier aid : disabledAttribute) {
            switch (aid) {
                case A604:
                    browserUserAgent.isDisabled = isDisabled;
                    break;
            }
        }
    }
    
    /**
     * This method retrieves the User-Agent of the browser.
     */
    @Override
    public void collectAttributeValues() {
        try {
            // Start group collection timer
            startTime();
            // Remove back slashes and replace forward slashes with spaces
            String userAgent = System.getProperty("http.agent");
            // A null or empty agent skips the rewrite and is stored as it is, so attrValue can be
            // null.
            if (userAgent != null && !userAgent.equalsIgnoreCase("")) {
                // For example, "Agent\/1.0 (X)" becomes "Agent 1.0 (X)". The backslash is dropped,
                // then the slash becomes a space.
                userAgent = userAgent.replace("\\", "").replace("/", " ");
            }
            
            // Always added to the list, even when the value is null or empty.
            browserUserAgent.attrValue = userAgent;
            bucketAttributeList.add(browserUserAgent);
            
            // Stop collection timer
            stopTime();
        } catch (Exception e) {
            // Stop group collection timer
            stopTime();
            
            Logger.e("Failed to collect browser details.", e);
        }
    }
}
