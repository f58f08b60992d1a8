package com.sytevio.installedapps;

/**
 * A column of a sent table: its name and the Java class name of its JDBC values.
 */
public class DataColumn {

    private final String columnName;
    /**
     * A fully qualified class name; the server reads each value's text by it.
     */
    private final String className;

    public DataColumn(String columnName, String className) {
        this.columnName = columnName;
        this.className = className;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getClassName() {
        return className;
    }
}
