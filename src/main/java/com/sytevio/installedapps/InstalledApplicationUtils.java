package com.sytevio.installedapps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class InstalledApplicationUtils {

    /**
     * The log folder under the home directory.
     */
    public static final String LOGFILE_RELATIVE_PATH = "logs";

    private static final String VERSION_FILE_NAME = "version.txt";

    /**
     * The version text from the home directory's version file; null when there is none.
     */
    public static String loadCurrentVersion(String homeDirectory) {
        Path versionFile = Paths.get(homeDirectory, VERSION_FILE_NAME);
        try {
            // Trimmed, so a trailing newline in the file is not part of the version.
            return Files.exists(versionFile) ? Files.readString(versionFile).trim() : null;
        } catch (IOException ex) {
            InstalledAppLogger.write(ex, "Failed to read " + versionFile, 1);
            return null;
        }
    }

    public static void stopService(String serviceName) {
        runServiceControl("stop", serviceName);
    }

    public static void deleteService(String serviceName) {
        runServiceControl("delete", serviceName);
    }

    /**
     * Runs Windows' service control, sc ACTION NAME, waits for it and logs what it answered.
     */
    private static void runServiceControl(String action, String serviceName) {
        try {
            // Error output is merged so one read drains everything. Reading before waitFor keeps
            // the child from blocking on a full pipe.
            Process process = new ProcessBuilder("sc", action, serviceName).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            int exitCode = process.waitFor();
            // The exit code is only logged, so a failing sc still returns normally.
            InstalledAppLogger.write("sc " + action + " " + serviceName + " exited with " + exitCode + ": " + output, 1);
        } catch (IOException | InterruptedException ex) {
            // Failures are logged as fatal and not rethrown.
            InstalledAppLogger.writeFatal(ex, "Failed to run sc " + action + " " + serviceName);
        }
    }
}
