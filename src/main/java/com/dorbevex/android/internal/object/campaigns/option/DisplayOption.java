/*
 * Holds how a campaign is laid out and animated, parsed from the sdk_options object of its JSON.
 * parseOption and createOption choose between the defaults and the private JSON constructor. That
 * constructor reads the window settings: overlay colour, padding, timeout, position, size, close
 * button, corners and the entry and exit animations. Getters convert stored dp values to pixels
 * through Configuration and build Animation objects through AnimationMatcher. The Parcel
 * constructor and writeToParcel must list fields in the same order for an option to survive being
 * passed between Android components.
 */
package com.dorbevex.android.internal.object.campaigns.option;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.animation.Animation;

import androidx.annotation.Nullable;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.ConvertType;

import org.json.JSONObject;

public class DisplayOption implements Parcelable {
    public enum Type {
        BANNER, EMBEDDED, FULLSCREEN, POPUP
    }

    private String category;

    /**
     * Width and height in dp; 0 means no explicit size was computed.
     */
    private double sizeHorizontal = 0;
    private double sizeVertical = 0;
    /**
     * Width divided by height; computeDisplaySize uses it to derive the side that is clamped
     * second.
     */
    private double ratio = 1;
    /**
     * Gravity flags, set by getLayoutPosition.
     */
    private int position = Gravity.CENTER;
    /**
     * The delays are seconds from the JSON; getEntryEffect and getExitEffect use them, capped at
     * 5, as the animation length.
     */
    private double entryDelay = 0;
    private String entryEffect = "fadein";
    private double exitDelay = 0;
    private String exitEffect = "fadeout";
    private Type type = Type.POPUP;
    private int cornerType = 1; // 0 Rounded, 1 Normal
    private int cornerRadius = 0;
    /**
     * Overlay colour built by OpacityConverter from the overlay opacity and colour name.
     */
    private int color = 0;
    /**
     * Padding in dp; only the getters convert it to pixels.
     */
    private int paddingTop = 0;
    private int paddingBottom = 0;
    private int paddingLeft = 0;
    private int paddingRight = 0;
    /**
     * Milliseconds; 0 when the timeout is absent or "none".
     */
    private long timeout = 0;

    private boolean hasCloseButton = true;
    /**
     * Milliseconds before the close button appears; 0 shows it at once.
     */
    private double closeButtonAppearTime = 0;
    /**
     * Never read from JSON; only the default and the parcel set it.
     */
    private float cardElevation = 20;

    public DisplayOption() {
    }


    /**
     * Reads fields in the same order writeToParcel writes them. The type arrives as an ordinal, or
     * -1 for null, so reordering the Type constants changes what an existing parcelled value
     * means.
     */
    protected DisplayOption(Parcel in) {
        sizeHorizontal = in.readDouble();
        sizeVertical = in.readDouble();
        ratio = in.readDouble();
        position = in.readInt();
        entryDelay = in.readDouble();
        entryEffect = in.readString();
        exitDelay = in.readDouble();
        exitEffect = in.readString();
        int tmpType = in.readInt();
        type = tmpType == -1 ? null : Type.values()[tmpType];
        cornerType = in.readInt();
        cornerRadius = in.readInt();
        category = in.readString();
        color = in.readInt();
        paddingTop = in.readInt();
        paddingBottom = in.readInt();
        paddingLeft = in.readInt();
        paddingRight = in.readInt();
        timeout = in.readLong();
        hasCloseButton = in.readByte() != 0;
        closeButtonAppearTime = in.readDouble();
        cardElevation = in.readFloat();
    }

    /**
     * Every setting, including type and animation, is read only inside the window object; when
     * sdk_options has no window, all defaults remain.
     */
    private DisplayOption(JSONObject sdkOptions) {
        JSONObject windowJsonObject = sdkOptions.optJSONObject("window");
        if (windowJsonObject != null) {
            JSONObject overlayJsonObject = windowJsonObject.optJSONObject("overlay");
            if (overlayJsonObject != null) {
                String opacity = overlayJsonObject.optString("opacity", "00");
                String colorName = overlayJsonObject.optString("color", "transparent");
                // When the keys are absent, opacity defaults to "00" and the colour name to
                // "transparent".
                color = OpacityConverter.createColor(opacity, colorName);
            }

            JSONObject paddingJsonObject = windowJsonObject.optJSONObject("padding");
            if (paddingJsonObject != null) {
                paddingBottom = paddingJsonObject.optInt("bottom", 0);
                paddingTop = paddingJsonObject.optInt("top", 0);
                paddingLeft = paddingJsonObject.optInt("left", 0);
                paddingRight = paddingJsonObject.optInt("right", 0);
            }
            type = findType(sdkOptions.optString("type"));
            // optString gives an empty string for a missing key, so the else branch runs and
            // optInt returns 0. A number such as 5 becomes 5000 ms.
            String timeoutString = windowJsonObject.optString("timeout");
            if (timeoutString == null || timeoutString.equalsIgnoreCase("none")) {
                timeout = 0;
            } else {
                timeout = windowJsonObject.optInt("timeout", 0) * 1000L;
            }

            position = getLayoutPosition(windowJsonObject.optString("position", "center"));
            JSONObject sizeJsonObject = windowJsonObject.optJSONObject("size");
            if (sizeJsonObject != null) {
                // Sizes are read as ints, so fractional dp values are truncated. The size is
                // computed only when both sides are at least 1; otherwise both stay 0.
                double horizontal = sizeJsonObject.optInt("horizontal", 0);
                double vertical = sizeJsonObject.optInt("vertical", 0);
                if (horizontal > 0.1 && vertical > 0.1) {
                    // ratio is taken from the window object, not from size, and defaults to 1.
                    ratio = windowJsonObject.optDouble("ratio", 1);
                    computeDisplaySize(horizontal, vertical, ratio);
                }
            }
            category = windowJsonObject.optString("category");

            JSONObject closeButtonJsonObject = windowJsonObject.optJSONObject("close_button");
            if (closeButtonJsonObject != null) {
                Object closeButtonAppearTimeout = closeButtonJsonObject.opt("appear_timeout");
                // A numeric appear_timeout at or below 0 shows the button at once. A positive one
                // is converted from seconds to ms, e.g. 2.5 gives 2500. If ConvertType throws, the
                // value stays 0. The string "never" (trimmed, any case) hides the button, and any
                // other value keeps the default visible button.
                if (closeButtonAppearTimeout instanceof Integer || closeButtonAppearTimeout instanceof Double) {
                    double appearTimeout = 0;
                    try {
                        appearTimeout = ConvertType.toDouble(closeButtonAppearTimeout);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    if (appearTimeout <= 0) {
                        hasCloseButton = true;
                    } else if (appearTimeout > 0) {
                        closeButtonAppearTime = appearTimeout * 1000;
                        hasCloseButton = true;
                    }
                } else if (closeButtonAppearTimeout instanceof String && "never".equals(((String) closeButtonAppearTimeout).trim().toLowerCase())) {
                    hasCloseButton = false;
                }
            }

            JSONObject cornerJsonObject = windowJsonObject.optJSONObject("corner");
            if (cornerJsonObject != null) {
                String cornerString = cornerJsonObject.optString("type", "normal");

                // Only "rounded" changes the corner; any other type leaves cornerType 1 and radius
                // 0.
                if (cornerString.equalsIgnoreCase("rounded")) {
                    cornerType = 0;
                    cornerRadius = cornerJsonObject.optInt("radius", 0);
                }
            }

            JSONObject animationJsonObject = sdkOptions.optJSONObject("animation");
            if (animationJsonObject != null) {
                JSONObject entryJsonObject = animationJsonObject.optJSONObject("entry");
                if (entryJsonObject != null) {
                    // A missing delay falls back to 0 and a missing effect to the matching fade
                    // name, for entry and exit alike.
                    entryDelay = entryJsonObject.optDouble("delay", 0);
                    entryEffect = entryJsonObject.optString("effect", "fadein");
                }
                JSONObject exitJsonObject = animationJsonObject.optJSONObject("exit");
                if (exitJsonObject != null) {
                    exitDelay = exitJsonObject.optDouble("delay", 0);
                    exitEffect = exitJsonObject.optString("effect", "fadeout");
                }
            }
        }
    }

    /**
     * Never returns null: missing data or a missing sdk_options yields a default option.
     */
    public static DisplayOption parseOption(JSONObject data) {
        // Extract DisplayOption object
        DisplayOption option = createOption(data);

        if (option == null) {
            option = new DisplayOption();
        }

        return option;
    }

    /**
     * Returns null when data is null or lacks sdk_options. A sdk_options value that is not an
     * object gives the defaults instead.
     */
    public static DisplayOption createOption(JSONObject data) {
        if (data != null && data.has("sdk_options")) {
            JSONObject sdkOptions = data.optJSONObject("sdk_options");
            return sdkOptions != null ? new DisplayOption(sdkOptions) : new DisplayOption();
        } else {
            return null;
        }
    }

    /**
     * Matches the enum name case-insensitively; anything else, including an empty string, gives
     * POPUP.
     */
    private Type findType(String typeString) {
        if (Type.BANNER.name().equalsIgnoreCase(typeString)) {
            return Type.BANNER;
        } else if (Type.FULLSCREEN.name().equalsIgnoreCase(typeString)) {
            return Type.FULLSCREEN;
        } else if (Type.EMBEDDED.name().equalsIgnoreCase(typeString)) {
            return Type.EMBEDDED;
        } else {
            return Type.POPUP;
        }
    }

    public String getCategory() {
        return category;
    }

    public int getColor() {
        return color;
    }

    public Type getType() {
        return type;
    }

    @Nullable
    public Animation getEntryEffect(Context context) {
        // If delay is 0 then return null
        if ((Double) entryDelay == 0) {
            return null;
        } else {
            Animation animation = AnimationMatcher.match(entryEffect, context, "entry");
            animation.setDuration(Double.valueOf(Math.min(entryDelay, 5) * 1000).longValue());
            return animation;
        }
    }

    @Nullable
    public Animation getExitEffect(Context context) {
        // If delay is 0 then return null
        if ((Double) exitDelay == 0) {
            return null;
        } else {
            Animation animation = AnimationMatcher.match(exitEffect, context, "exit");
            animation.setDuration(Double.valueOf(Math.min(exitDelay, 5) * 1000).longValue());
            return animation;
        }
    }

    public int getPosition() {
        return position;
    }

    public double getRatio() {
        return ratio;
    }

    /**
     * Truncates toward zero, e.g. 450.9 dp gives 450.
     */
    private int getSizeHorizontal() {
        return Double.valueOf(sizeHorizontal).intValue();
    }

    private int getSizeVertical() {
        return Double.valueOf(sizeVertical).intValue();
    }

    /**
     * null, blank, "center" and unrecognised names give CENTER. centerTop sets only
     * CENTER_HORIZONTAL, with no vertical flag. Left positions use START and right ones use RIGHT.
     * Names match case-insensitively.
     */
    private int getLayoutPosition(String name) {
        int layoutPosition = Gravity.CENTER;
        if (name != null && name.trim().length() != 0 && !name.equalsIgnoreCase("center")) {
            if (name.equalsIgnoreCase("centerTop")) {
                layoutPosition = Gravity.CENTER_HORIZONTAL;
            } else if (name.equalsIgnoreCase("centerBottom")) {
                layoutPosition = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            } else if (name.equalsIgnoreCase("topLeft")) {
                layoutPosition = Gravity.TOP | Gravity.START;
            } else if (name.equalsIgnoreCase("topRight")) {
                layoutPosition = Gravity.TOP | Gravity.RIGHT;
            } else if (name.equalsIgnoreCase("bottomLeft")) {
                layoutPosition = Gravity.BOTTOM | Gravity.START;
            } else if (name.equalsIgnoreCase("bottomRight")) {
                layoutPosition = Gravity.BOTTOM | Gravity.RIGHT;
            } else if (name.equalsIgnoreCase("centerLeft")) {
                layoutPosition = Gravity.CENTER_VERTICAL | Gravity.START;
            } else if (name.equalsIgnoreCase("centerRight")) {
                layoutPosition = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            }
        }

        return layoutPosition;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Width in pixels via Configuration.fromDp; 0 when no size was computed.
     */
    public int getWidthInPx() {
        return Configuration.fromDp(getSizeHorizontal());
    }

    public int getWidthInDp() {
        return getSizeHorizontal();
    }

    public int getHeightInDp() {
        return getSizeVertical();
    }

    public int getHeightInPx() {
        return Configuration.fromDp(getSizeVertical());
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public int getCornerType() {
        return cornerType;
    }

    @Override
    public String toString() {
        return "DisplayOption{" +
                "category='" + category + '\'' +
                ", sizeHorizontal=" + sizeHorizontal +
                ", sizeVertical=" + sizeVertical +
                ", ratio=" + ratio +
                ", position=" + position +
                ", entryDelay=" + entryDelay +
                ", entryEffect='" + entryEffect + '\'' +
                ", exitDelay=" + exitDelay +
                ", exitEffect='" + exitEffect + '\'' +
                ", type=" + type +
                ", cornerType=" + cornerType +
                ", cornerRadius=" + cornerRadius +
                ", color=" + color +
                ", paddingTop=" + paddingTop +
                ", paddingBottom=" + paddingBottom +
                ", paddingLeft=" + paddingLeft +
                ", paddingRight=" + paddingRight +
                ", timeout=" + timeout +
                ", hasCloseButton=" + hasCloseButton +
                ", closeButtonAppearTime=" + closeButtonAppearTime +
                '}';
    }

    public double getCloseButtonAppearTime() {
        return closeButtonAppearTime;
    }

    /**
     * The padding getters convert the stored dp values to pixels on each call.
     */
    public int getPaddingBottomInPx() {
        return Configuration.fromDp(paddingBottom);
    }

    public int getPaddingLeftInPx() {
        return Configuration.fromDp(paddingLeft);
    }

    public int getPaddingTopInPx() {
        return Configuration.fromDp(paddingTop);
    }

    public int getPaddingRightInPx() {
        return Configuration.fromDp(paddingRight);
    }

    public boolean hasCloseButton() {
        return hasCloseButton;
    }

    /**
     * Compares the layout, timing, effect names, type and category field by field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DisplayOption that = (DisplayOption) o;

        if (Double.compare(that.sizeHorizontal, sizeHorizontal) != 0) return false;
        if (Double.compare(that.sizeVertical, sizeVertical) != 0) return false;
        if (Double.compare(that.ratio, ratio) != 0) return false;
        if (position != that.position) return false;
        if (Double.compare(that.entryDelay, entryDelay) != 0) return false;
        if (Double.compare(that.exitDelay, exitDelay) != 0) return false;
        if (cornerType != that.cornerType) return false;
        if (cornerRadius != that.cornerRadius) return false;
        if (color != that.color) return false;
        if (paddingTop != that.paddingTop) return false;
        if (paddingBottom != that.paddingBottom) return false;
        if (paddingLeft != that.paddingLeft) return false;
        if (paddingRight != that.paddingRight) return false;
        if (timeout != that.timeout) return false;
        if (hasCloseButton != that.hasCloseButton) return false;
        if (closeButtonAppearTime != that.closeButtonAppearTime) return false;
        if (entryEffect != null ? !entryEffect.equals(that.entryEffect) : that.entryEffect != null)
            return false;
        if (exitEffect != null ? !exitEffect.equals(that.exitEffect) : that.exitEffect != null)
            return false;
        if (type != that.type) return false;
        return category != null ? category.equals(that.category) : that.category == null;

    }

    /**
     * Clears the computed width, so getWidthInDp and getWidthInPx return 0.
     */
    public void setSizeHorizontal() {
        this.sizeHorizontal = 0;
    }

    /**
     * Clears the computed height, so the height getters return 0.
     */
    public void setSizeVertical() {
        this.sizeVertical = 0;
    }

    public float getCardElevation() {
        return cardElevation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must write fields in the order the Parcel constructor reads them. type goes out as its
     * ordinal, or -1 for null, and hasCloseButton as one byte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(sizeHorizontal);
        dest.writeDouble(sizeVertical);
        dest.writeDouble(ratio);
        dest.writeInt(position);
        dest.writeDouble(entryDelay);
        dest.writeString(entryEffect);
        dest.writeDouble(exitDelay);
        dest.writeString(exitEffect);
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeInt(cornerType);
        dest.writeInt(cornerRadius);
        dest.writeString(category);
        dest.writeInt(color);
        dest.writeInt(paddingTop);
        dest.writeInt(paddingBottom);
        dest.writeInt(paddingLeft);
        dest.writeInt(paddingRight);
        dest.writeLong(timeout);
        dest.writeByte(hasCloseButton ? (byte) 1 : (byte) 0);
        dest.writeDouble(closeButtonAppearTime);
        dest.writeFloat(cardElevation);
    }

    public static final Creator<DisplayOption> CREATOR = new Creator<DisplayOption>() {
        @Override
        public DisplayOption createFromParcel(Parcel source) {
            return new DisplayOption(source);
        }

        @Override
        public DisplayOption[] newArray(int size) {
            return new DisplayOption[size];
        }
    };

    /**
     * Sets the appear time to 1, in the same millisecond units the JSON parser stores.
     */
    public void setCloseButtonAppearTime() {
        this.closeButtonAppearTime = 1;

    }


    /**
     * Fits the requested dp size to the screen reported by Configuration, with ratio as width over
     * height. On a 360 x 640 screen, 400 x 500 with ratio 0.8 is too wide and becomes 360 x 450.
     * 300 x 800 with ratio 0.5 is too tall and becomes 320 x 640. 300 x 500 fits and stays
     * unchanged.
     */
    private void computeDisplaySize(double width, double height, double ratio) {
        int[] dimension = Configuration.getDeviceDimensionInDp();
        int screenWidth = dimension[0];
        int screenHeight = dimension[1];

        double hDiff = height - screenHeight;
        double wDiff = width - screenWidth;

        if (hDiff >= 0 && wDiff >= 0) {
            // Larger than the screen in both directions: no explicit size
            sizeHorizontal = 0;
            sizeVertical = 0;
        } else if (hDiff > 0) {
            // Height is greater than the screen height
            sizeVertical = screenHeight;
            sizeHorizontal = sizeVertical * ratio;
        } else if (wDiff <= 0) {
            // Fits the screen in both directions: keep the requested size
            sizeHorizontal = width;
            sizeVertical = height;
        } else {
            sizeHorizontal = screenWidth;
            sizeVertical = sizeHorizontal / ratio;
        }
    }

    /**
     * Forces the close button on, overriding an appear_timeout of "never".
     */
    public void setHasCloseButton() {
        this.hasCloseButton = true;
    }
}
