/*
 * The constructor fixes the table's name, datasource, key columns and column set, and callers then
 * add rows to the list that getRecords returns. Jackson writes the getters as the body's fields.
 */
package com.sytevio.installedapps;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A batch of rows of one table: the JSON body POSTed to upsertData.
 */
public class DataRecordCollection {

    private final String tableName;
    private final long datasourceID;
    private final Set<String> primaryKeyColumnNames;
    private final Set<DataColumn> columns;
    /**
     * Starts empty and is filled only through getRecords. The tests read records.size() to count
     * the rows in each batch.
     */
    private final List<DataValueRecord> records = new ArrayList<>();

    public DataRecordCollection(String tableName, long datasourceID, Set<String> primaryKeyColumnNames, Set<DataColumn> columns) {
        this.tableName = tableName;
        this.datasourceID = datasourceID;
        this.primaryKeyColumnNames = primaryKeyColumnNames;
        this.columns = columns;
    }

    public String getTableName() {
        return tableName;
    }

    public long getDatasourceID() {
        return datasourceID;
    }

    public Set<String> getPrimaryKeyColumnNames() {
        return primaryKeyColumnNames;
    }

    public Set<DataColumn> getColumns() {
        return columns;
    }

    /**
     * Returns the live list, so adding to it changes this batch.
     */
    public List<DataValueRecord> getRecords() {
        return records;
    }
}
