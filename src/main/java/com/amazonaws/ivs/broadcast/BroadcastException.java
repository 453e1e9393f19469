package com.amazonaws.ivs.broadcast;

/**
 * An error raised by the SDK or reported to a {@link StageRenderer}.
 */
public class BroadcastException extends RuntimeException {
    private final ErrorType error;
    private final String detail;

    BroadcastException(String source, ErrorType error, int code, String detail, boolean isFatal) {
        super(source + ": " + error + " (" + code + (isFatal ? ", fatal" : "") + ") " + detail);
        this.error = error;
        this.detail = detail;
    }

    public ErrorType getError() {
        return error;
    }

    public String getDetail() {
        return detail;
    }
}
