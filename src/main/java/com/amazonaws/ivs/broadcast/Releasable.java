package com.amazonaws.ivs.broadcast;

/**
 * An object holding native resources that must be released once it is no longer used.
 */
public interface Releasable {
    void release();
}
