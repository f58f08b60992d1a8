package com.sytevio.installedapps;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * One row of a DataRecordCollection, column name to value. DataCollector uses it as a HashMap key
 * looked up by identity, so equals and hashCode stay those of Object.
 */
public class DataValueRecord {

    private final DataRecordCollection collection;
    private final Map<String, DataValue> values = new HashMap<>();

    public DataValueRecord(DataRecordCollection collection) {
        this.collection = collection;
    }

    @JsonIgnore
    public DataRecordCollection getCollection() {
        return collection;
    }

    public Map<String, DataValue> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return String.valueOf(values.values());
    }
}
