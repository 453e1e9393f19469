// Stands in for the WebRTC library's Predicate.
package com.amazonaws.ivs.webrtc;

interface Predicate<T> {
    boolean test(T arg);
}
