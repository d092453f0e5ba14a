/*
 * Stand-in for OpenCV's Android OpenCVLoader, which only OpenCV's Android build has. initLocal loads
 * the native library that org.openpnp:opencv ships for this machine and answers whether it loaded.
 */
package org.opencv.android;

import nu.pattern.OpenCV;

public final class OpenCVLoader {
    private static Boolean loaded;

    private OpenCVLoader() {}

    public static synchronized boolean initLocal() {
        if (loaded == null) {
            try {
                OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable error) {
                loaded = false;
            }
        }
        return loaded;
    }
}
