package com.quateren.aotp.lib.network;

import java.util.Hashtable;

/**
 * The app's receiver of network results: status is "success" or "fail", params holds the keys
 * named in IQuaterenOTPComm. Called on the request's own thread.
 */
public interface IQuaterenAppCallback {
    void callback(String status, Hashtable params);
}
