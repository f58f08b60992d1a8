/*
 * A mutable column-and-value pair; toString gives name=value, for example id=3.
 */
package com.sytevio.installedapps;

/**
 * One column's value in a record; sent through CustomDataValueSerializer.
 */
public class DataValue {

    private String columnName;
    /**
     * Any JDBC value, or null for SQL NULL.
     */
    private Object value;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return columnName + "=" + value;
    }
}
