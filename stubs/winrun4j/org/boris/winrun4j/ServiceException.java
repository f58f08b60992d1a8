/*
 * Stand-in for the WinRun4J library's ServiceException (no registry serves WinRun4J).
 */
package org.boris.winrun4j;

public class ServiceException extends Exception {
}
