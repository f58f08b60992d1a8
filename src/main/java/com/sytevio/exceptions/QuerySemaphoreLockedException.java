/*
 * Unchecked exception with a fixed message about the query semaphore timeout.
 */
package com.sytevio.exceptions;

public class QuerySemaphoreLockedException extends RuntimeException {

    public QuerySemaphoreLockedException() {
        super("Timed out waiting for the query semaphore");
    }
}
