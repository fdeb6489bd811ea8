package io.galtenex.corestore.api;

/**
 * A failed store API call. The status is the HTTP status of the reply, or 0 when the store
 * couldn't be reached at all.
 */
public class ApiException extends Exception {

    private final int status;

    public ApiException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }
}
