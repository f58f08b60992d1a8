/*
 * A plain bean that Jackson can fill through its setters from a command frame's JSON, such as
 * {"datasourceID":42,"command":"PushData"}; toString prints all three fields for log lines.
 */
package com.sytevio.installedapps;

import java.util.Map;

/**
 * A command the server sends on /entitysync/{datasourceID}/pushdata, built from the frame's JSON.
 */
public class DataPusherCommand {

    /**
     * The frame's command text must spell one of these names exactly, as "PushData" does in the
     * tests.
     */
    public enum Command {
        PushData, CancelCurrentPushData, ServiceSelfDestruct, ValidateQueryCredentials, UploadLogFiles
    }

    private long datasourceID;
    private Command command;
    /**
     * Free-form arguments, such as logfile_name and number_of_lines for UploadLogFiles in the
     * tests; it stays null when the frame has none.
     */
    private Map<String, Object> parameters;

    public long getDatasourceID() {
        return datasourceID;
    }

    public void setDatasourceID(long datasourceID) {
        this.datasourceID = datasourceID;
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        return "DataPusherCommand[datasourceID=" + datasourceID + ", command=" + command + ", parameters=" + parameters + "]";
    }
}
