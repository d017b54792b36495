/*
 * Turns an effect name and a phase ("entry", or anything else, which counts as exit) into an
 * Android Animation. match first asks getAnimation for a slide, which builds a TranslateAnimation
 * through createXAnimation or createYAnimation. When the name is not a slide, it falls back to the
 * platform fade animations. Names are compared case-insensitively.
 */
package com.dorbevex.android.internal.object.campaigns.option;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

/**
 * Utility class to help creating animation.
 */
class AnimationMatcher {

    /**
     * Never returns null. "fadein" and "fadeout" both give fade in for entry and fade out
     * otherwise, so the phase, not the name, sets the direction. Any unknown name gets a
     * zero-length fade in.
     */
    public static Animation match(String animationName, Context context, String type) {
        Animation animation = getAnimation(animationName, type);
        if (animation != null) {
            return animation;
        } else {
            if ("fadein".toLowerCase().equalsIgnoreCase(animationName)) {
                if ("entry".equalsIgnoreCase(type)) {
                    return createFadeInAnimation(context);
                } else {
                    return createFadeOutAnimation(context);
                }
            } else if ("fadeout".toLowerCase().equalsIgnoreCase(animationName)) {
                if ("entry".equalsIgnoreCase(type)) {
                    return createFadeInAnimation(context);
                } else {
                    return createFadeOutAnimation(context);
                }
            } else {
                return createEmptyAnimation(context);
            }
        }

    }

    /**
     * Returns null for names other than the four slides, which tells match to try the fades. Entry
     * moves from the offset to 0 and exit moves from 0 to the offset; e.g. fromleft entry runs x
     * from -100 to 0, and fromtop exit runs y from 0 to -100.
     */
    private static Animation getAnimation(String animationName, String type) {
        if ("fromright".equalsIgnoreCase(animationName)) {
            if ("entry".equalsIgnoreCase(type)) {
                return createXAnimation(100, 0);
            } else {
                return createXAnimation(0, 100);
            }
        } else if ("fromleft".equalsIgnoreCase(animationName)) {
            if ("entry".equalsIgnoreCase(type)) {
                return createXAnimation(-100, 0);
            } else {
                return createXAnimation(0, -100);
            }
        } else if ("frombottom".equalsIgnoreCase(animationName)) {
            if ("entry".equalsIgnoreCase(type)) {
                return createYAnimation(100, 0);
            } else {
                return createYAnimation(0, 100);
            }
        } else if ("fromtop".equalsIgnoreCase(animationName)) {
            if ("entry".equalsIgnoreCase(type)) {
                return createYAnimation(-100, 0);
            } else {
                return createYAnimation(0, -100);
            }
        } else {
            return null;
        }

    }

    /**
     * All four values use RELATIVE_TO_PARENT, so they are scaled by the parent's size rather than
     * measured in pixels; the other axis stays at 0.
     */
    private static Animation createAnimation(float fromX, float toX, float fromY, float toY) {
        return new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT,
                fromX,
                TranslateAnimation.RELATIVE_TO_PARENT,
                toX,
                TranslateAnimation.RELATIVE_TO_PARENT,
                fromY,
                TranslateAnimation.RELATIVE_TO_PARENT,
                toY
        );
    }

    private static Animation createXAnimation(float fromX, float toX) {
        return createAnimation(fromX, toX, 0, 0);
    }

    private static Animation createYAnimation(float fromY, float toY) {
        return createAnimation(0, 0, fromY, toY);
    }

    private static Animation createFadeInAnimation(Context context) {
        return AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
    }

    private static Animation createFadeOutAnimation(Context context) {
        return AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
    }

    /**
     * A duration of 0 makes the fade finish at once, so no effect is visible.
     */
    private static Animation createEmptyAnimation(Context context) {
        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        animation.setDuration(0);
        return animation;
    }

}
