/*
 * Stands in for the springy animation library's animation types (no registry serves it).
 */
package com.priviria.lib.springylib;

public enum SpringAnimationType {
    SCALEXY
}
