/*
 * Defines a releasable media source identified by an id and URI, and a Listener told of a load or
 * a LoadError. LoadError is an immutable record of the source's id, parsed URI, error type,
 * numeric code and message. Its package-private constructor limits creation to this package.
 */
package com.amazonaws.ivs.player;

import android.net.Uri;

public interface Source extends Releasable {
    interface Listener {
        void onLoad(Source source);
        void onError(LoadError error);
    }

    class LoadError {
        private final String id;
        private final Uri uri;
        private final ErrorType type;
        private final int code;
        private final String message;

        LoadError(String id, String uri, ErrorType type, int code, String message) {
            this.id = id;
            // The URI string is parsed once here; getUri returns that parsed object.
            this.uri = Uri.parse(uri);
            this.code = code;
            this.type = type;
            this.message = message;
        }

        public String getId() {
            return id;
        }
        public Uri getUri() { return uri; }
        public ErrorType getErrorType() { return type; }
        public int getCode() {
            return code;
        }
        public String getMessage() { return message; }
    }

    String getId();
    Uri getUri();
    @Override
    void release();

}
