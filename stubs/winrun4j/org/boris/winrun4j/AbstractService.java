/*
 * Stand-in for the WinRun4J library's AbstractService (no registry serves WinRun4J). It holds only
 * what the data pusher calls: the service entry point that WinRun4J's launcher would invoke.
 */
package org.boris.winrun4j;

public abstract class AbstractService {

    public abstract int serviceMain(String[] args) throws ServiceException;
}
