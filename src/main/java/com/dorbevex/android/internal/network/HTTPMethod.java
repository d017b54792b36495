package com.dorbevex.android.internal.network;

/**
 * HTTP methods the SDK's requests use. The name is the verb sent on the wire.
 */
public enum HTTPMethod {
    GET,
    POST
}
