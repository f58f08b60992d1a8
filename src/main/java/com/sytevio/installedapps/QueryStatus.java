package com.sytevio.installedapps;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Progress of a push, sent to the server as JSON. The table tasks change one instance from
 * several pool threads while another thread serializes it, so the counters are synchronized and
 * the lists can be iterated while they change.
 */
public class QueryStatus {

    private long totalRecordsToProcess;
    private long totalRecordsProcessedSoFar;
    private long startedProcessing;
    private long currentTime;
    private final List<String> firstPriorityTablesRemaining = new CopyOnWriteArrayList<>();
    private final List<String> secondPriorityTablesRemaining = new CopyOnWriteArrayList<>();

    public synchronized long getTotalRecordsToProcess() {
        return totalRecordsToProcess;
    }

    public synchronized void setTotalRecordsToProcess(long totalRecordsToProcess) {
        this.totalRecordsToProcess = totalRecordsToProcess;
    }

    public synchronized long getTotalRecordsProcessedSoFar() {
        return totalRecordsProcessedSoFar;
    }

    /**
     * Adds rather than sets, so concurrent tasks each add their own batch. Synchronizing makes the
     * read, add and write one step.
     */
    public synchronized void increaseTotalRecordsProcessedSoFar(long count) {
        this.totalRecordsProcessedSoFar += count;
    }

    public synchronized long getStartedProcessing() {
        return startedProcessing;
    }

    public synchronized void setStartedProcessing(long startedProcessing) {
        this.startedProcessing = startedProcessing;
    }

    public synchronized long getCurrentTime() {
        return currentTime;
    }

    public synchronized void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public List<String> getFirstPriorityTablesRemaining() {
        return firstPriorityTablesRemaining;
    }

    public List<String> getSecondPriorityTablesRemaining() {
        return secondPriorityTablesRemaining;
    }

    /**
     * Removes the first equal entry from each list. Case must match, and a name found in neither
     * list changes nothing.
     */
    public void removeTable(String tableName) {
        firstPriorityTablesRemaining.remove(tableName);
        secondPriorityTablesRemaining.remove(tableName);
    }
}
