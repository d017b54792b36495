package com.dorbevex.android;

import androidx.annotation.Nullable;

import com.dorbevex.android.internal.utils.Ln;

public class EventNameValidator {

    private static final Ln logger = new Ln(EventNameValidator.class);

    private EventNameValidator() {
    }

    /**
     * Truncates names that are too long and rejects null or empty names.
     *
     * @param maxLength    Maximum length of name.
     * @param originalName The original name of log
     * @return The truncated name in case of too long name, null in case of a null or empty name
     */
    @Nullable
    public static String validateEventName(int maxLength, String originalName) {
        if (originalName == null || originalName.trim().length() == 0) {
            logger.e("This log has a null or empty name, this should not happen, this log will not be saved.\n");
            return null;
        } else if (originalName.getBytes().length > maxLength) {
            logger.w("Name is too long; truncating name " + originalName);
            int end = Math.min(maxLength, originalName.length());
            while (end > 0 && (Character.isHighSurrogate(originalName.charAt(end - 1))
                    || originalName.substring(0, end).getBytes().length > maxLength)) {
                end--;
            }
            originalName = originalName.substring(0, end);
        }
        return originalName;
    }
}
