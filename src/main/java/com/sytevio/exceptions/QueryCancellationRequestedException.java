/*
 * Unchecked exception with a fixed message saying that cancellation was requested.
 */
package com.sytevio.exceptions;

public class QueryCancellationRequestedException extends RuntimeException {

    public QueryCancellationRequestedException() {
        super("Cancellation of the running query was requested");
    }
}
