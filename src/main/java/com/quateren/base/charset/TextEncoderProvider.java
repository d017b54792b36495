package com.quateren.base.charset;

/**
 * Maps an encoding name to a TextEncoder; lookup may return null for unknown names, which
 * TextEncoder.forName handles.
 */
public abstract class TextEncoderProvider
{

    public abstract TextEncoder lookup(String theName);

}
