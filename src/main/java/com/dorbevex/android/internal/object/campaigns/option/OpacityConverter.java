package com.dorbevex.android.internal.object.campaigns.option;

import android.graphics.Color;

/**
 * Builds the overlay colour of a campaign window from its opacity and colour name.
 */
public class OpacityConverter {

    private OpacityConverter() {
    }

    /**
     * @param opacity   opacity in percent, "0" to "100"; unreadable gives 0, out of range is clamped
     * @param colorName "#RRGGBB" or a colour name Color.parseColor knows; "transparent" or an
     *                  unknown name gives a transparent colour
     * @return the colour with the opacity as its alpha
     */
    public static int createColor(String opacity, String colorName) {
        int rgb;
        try {
            rgb = Color.parseColor(colorName);
        } catch (RuntimeException e) {
            return Color.TRANSPARENT;
        }
        double percent;
        try {
            percent = Double.parseDouble(opacity.trim());
        } catch (RuntimeException e) {
            percent = 0;
        }
        int alpha = (int) Math.round(Math.max(0, Math.min(100, percent)) * 255 / 100);
        return (rgb & 0x00FFFFFF) | (alpha << 24);
    }
}
