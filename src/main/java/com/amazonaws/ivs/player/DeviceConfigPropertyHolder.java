/*
 * Reads typed property values by key from native code through a handle that only the private
 * constructor sets. Every read and release holds one lock, so a read never overlaps a release.
 * After release the handle is 0, and later reads pass 0 to the native methods.
 */
package com.amazonaws.ivs.player;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceConfigPropertyHolder {

    private long mHandle;
    private final Object mLock = new Object();

    String getStringValue(String key) {
        synchronized (mLock) {
            return getStringValueImpl(mHandle, key);
        }
    }

    Double getNumberValue(String key) {
        synchronized (mLock) {
            return getNumberValueImpl(mHandle, key);
        }
    }

    Boolean getBooleanValue(String key) {
        synchronized (mLock) {
            return getBooleanValueImpl(mHandle, key);
        }
    }

    /**
     * Returns null when no string is stored; a stored string that is not valid JSON throws
     * JSONException.
     */
    JSONObject getJsonObjectValue(String key) throws JSONException {
        String value = getStringValue(key);
        if (value == null)
            return null;
        return new JSONObject(value);
    }

    void release() {
        synchronized (mLock) {
            // The zero check makes repeated release calls do nothing.
            if (mHandle != 0) {
                releaseImpl(mHandle);
                mHandle = 0;
            }
        }
    }

    private DeviceConfigPropertyHolder(long handle) {
        mHandle = handle;
    }

    private native String getStringValueImpl(long handle, String key);
    private native Double getNumberValueImpl(long handle, String key);
    private native Boolean getBooleanValueImpl(long handle, String key);
    private native void releaseImpl(long handle);
}
