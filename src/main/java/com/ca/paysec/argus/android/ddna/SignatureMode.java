package com.ca.paysec.argus.android.ddna;

/**
 * Enum containing signature modes
 */
enum SignatureMode {
    /**
     * 3DS mode
     */
    THREE_DS,
    /**
     * Argus mode
     */
    ARGUS;

    /**
     * The default mode
     *
     * @return Default signature mode
     */
    public static SignatureMode getDefaultMode() {
        // Callers that do not choose a mode get THREE_DS.
        return THREE_DS;
    }
}
