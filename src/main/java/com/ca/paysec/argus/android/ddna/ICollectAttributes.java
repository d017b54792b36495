package com.ca.paysec.argus.android.ddna;

/**
 * ICollectAttributes interface provides the API to collect attribute values
 */
public interface ICollectAttributes {

    /**
     * Collects the attribute values belonging to the specified Bucket
     */
    void collectAttributeValues();

}
