package com.amazonaws.ivs.player;

/** Why a source failed to load, as the native core numbers it. */
public enum ErrorType {
    UNKNOWN(0),
    NETWORK(1),
    INVALID_DATA(2),
    NOT_SUPPORTED(3),
    ;

    private final int value;

    ErrorType(int value) {
        this.value = value;
    }

    /** A number this side does not know becomes UNKNOWN, so the error still reaches the listener. */
    static ErrorType fromInt(int value) {
        for (ErrorType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
