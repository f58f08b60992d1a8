/*
 * Static logger. init names a file inside a directory that it creates, and every line is printed
 * to standard output; once init has run, the line is also appended to that file. Numbered levels
 * are filtered against loggingLevel, so with the default of 3 a level-4 line is dropped and levels
 * 1 to 3 are kept. writeFatal skips the filter. Each line carries a timestamp, applicationName and
 * its level, and an exception's stack trace follows the line.
 */
package com.sytevio.installedapps;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

/**
 * The application's log. A line is written when its level is at most the current logging level;
 * fatal lines are always written, with the stack trace of their exception.
 */
public class InstalledAppLogger {

    /**
     * Printed inside square brackets on every line; it prints as "null" until it is set.
     */
    public static String applicationName;
    public static String configFilePath;
    public static String dataPusherVersion;

    /**
     * volatile, so a level set by one thread is seen by writers on other threads without a lock.
     */
    private static volatile int loggingLevel = 3;
    private static File logFile;

    /**
     * The file itself is not created here. The first append opens it in append mode, which creates
     * it.
     */
    public static synchronized void init(String fileShortName, String directory) {
        File logDirectory = new File(directory);
        logDirectory.mkdirs();
        logFile = new File(logDirectory, fileShortName);
    }

    public static int getLoggingLevel() {
        return loggingLevel;
    }

    public static void setLoggingLevel(int level) {
        loggingLevel = level;
    }

    public static void write(String message, int level) {
        write(message, null, level);
    }

    /**
     * Forwards to the overload below with its first two arguments swapped.
     */
    public static void write(Exception ex, String message, int level) {
        write(message, ex, level);
    }

    public static void write(String message, Exception ex, int level) {
        // Lower numbers are more important: a level-1 line is kept unless loggingLevel is set
        // below 1.
        if (level <= loggingLevel) {
            append(String.valueOf(level), message, ex);
        }
    }

    public static void writeFatal(String message) {
        append("FATAL", message, null);
    }

    public static void writeFatal(Exception ex, String... messages) {
        append("FATAL", String.join(" ", messages), ex);
    }

    /**
     * synchronized, so lines from different threads don't interleave in the file or on standard
     * output.
     */
    private static synchronized void append(String level, String message, Exception ex) {
        StringWriter text = new StringWriter();
        text.write(LocalDateTime.now() + " [" + applicationName + "] " + level + " " + message + System.lineSeparator());
        if (ex != null) {
            ex.printStackTrace(new PrintWriter(text, true));
        }
        System.out.print(text);
        if (logFile != null) {
            // The file is opened and closed for each line in append mode, so it is not held open
            // between lines.
            try (Writer writer = new FileWriter(logFile, StandardCharsets.UTF_8, true)) {
                writer.write(text.toString());
            } catch (IOException writeFailure) {
                // A failed file write only prints its own trace; the line has already gone to
                // standard output.
                writeFailure.printStackTrace();
            }
        }
    }
}
