/*
 * Holds one audio route's six values in mutable package-level fields, set through chained
 * with-methods, so a route is built as new AudioRouteInfo().withDirection(...).withDeviceId(...)
 * and so on.
 */
package com.amazonaws.ivs.broadcast;

import java.util.Objects;

/**
 * One audio route, input or output, as handed to the native core. Unset values are 0 (null for the
 * direction).
 */
class AudioRouteInfo {
    enum Direction {
        INPUT,
        OUTPUT
    }

    Direction direction;
    int deviceId;
    int position;
    int source;
    int contentType;
    int usage;

    /**
     * Each with-method changes this object itself rather than a copy, so anyone holding the same
     * route sees the change.
     */
    AudioRouteInfo withDirection(Direction direction) {
        this.direction = direction;
        return this;
    }

    AudioRouteInfo withDeviceId(int deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    AudioRouteInfo withPosition(int position) {
        this.position = position;
        return this;
    }

    AudioRouteInfo withSource(int source) {
        this.source = source;
        return this;
    }

    AudioRouteInfo withContentType(int contentType) {
        this.contentType = contentType;
        return this;
    }

    AudioRouteInfo withUsage(int usage) {
        this.usage = usage;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioRouteInfo)) {
            return false;
        }
        AudioRouteInfo other = (AudioRouteInfo) o;
        // Every field takes part. Direction is an enum, so == is enough, and two routes that both
        // have a null direction match.
        return direction == other.direction && deviceId == other.deviceId && position == other.position
                && source == other.source && contentType == other.contentType && usage == other.usage;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal routes hash alike and can
        // serve as set or map keys.
        return Objects.hash(direction, deviceId, position, source, contentType, usage);
    }
}
