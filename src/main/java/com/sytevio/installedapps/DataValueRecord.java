package com.sytevio.installedapps;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a DataRecordCollection, column name to value. DataCollector uses it as a HashMap key
 * looked up by identity, so equals and hashCode stay those of Object. The back-reference to its
 * collection has no getter, so it is not serialized.
 */
public class DataValueRecord {

    private final DataRecordCollection collection;
    /**
     * Keyed by column name; a second put for the same column replaces the first.
     */
    private final Map<String, DataValue> values = new HashMap<>();

    public DataValueRecord(DataRecordCollection collection) {
        this.collection = collection;
    }

    public Map<String, DataValue> getValues() {
        return values;
    }

    @Override
    public String toString() {
        // Prints only the values, never the collection.
        return String.valueOf(values.values());
    }
}
