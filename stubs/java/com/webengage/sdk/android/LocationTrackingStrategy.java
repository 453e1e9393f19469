// Stand-in for the engagement SDK's location tracking choice (its service can't be had).
package com.webengage.sdk.android;

public enum LocationTrackingStrategy {
    ACCURACY_BEST
}
