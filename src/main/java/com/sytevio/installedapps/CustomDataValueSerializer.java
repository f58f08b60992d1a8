package com.sytevio.installedapps;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Writes a DataValue as its column name and its value as text (null stays null), so every JDBC
 * type reaches the server in one form; the column's className tells the type.
 */
public class CustomDataValueSerializer extends JsonSerializer<DataValue> {

    @Override
    public void serialize(DataValue dataValue, JsonGenerator generator, SerializerProvider provider) throws IOException {
        generator.writeStartObject();
        generator.writeStringField("columnName", dataValue.getColumnName());
        Object value = dataValue.getValue();
        // This is the value's own toString. A Timestamp gives "2026-01-02 03:04:05.0", and a
        // DECIMAL(6,2) holding 9 gives "9.00".
        generator.writeStringField("value", value == null ? null : value.toString());
        generator.writeEndObject();
    }
}
