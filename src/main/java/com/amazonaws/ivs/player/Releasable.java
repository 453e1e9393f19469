package com.amazonaws.ivs.player;

/** Something that holds native or graphics resources until release is called. */
interface Releasable {
    void release();
}
