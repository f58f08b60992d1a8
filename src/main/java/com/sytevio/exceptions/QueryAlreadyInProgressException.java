/*
 * Unchecked exception whose message names the query that is already in progress.
 */
package com.sytevio.exceptions;

import com.sytevio.installedapps.Query;

public class QueryAlreadyInProgressException extends RuntimeException {

    public QueryAlreadyInProgressException(Query query) {
        super("A query is already in progress: " + query);
    }
}
