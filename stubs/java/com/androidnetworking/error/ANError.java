// Stand-in for the com.androidnetworking client, which no registry reachable here serves (see AndroidNetworking).
package com.androidnetworking.error;

/**
 * A failed request: 0 when it was cancelled, the HTTP status for an HTTP error, -1 otherwise.
 */
public class ANError extends Exception {
    private final int errorCode;

    public ANError(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
