/*
 * Empty interface that declares no constants or methods.
 */
package com.norlenor.internal;

public interface FaConstants {
}
