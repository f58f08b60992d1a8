/*
 * Reads a log file and POSTs its last lines to the server as plain text with a bearer token.
 */
package com.sytevio.installedapps;

import com.sytevio.utils.HttpUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class LogFileUploader {

    /**
     * POSTs the file's last numberOfLines lines as text to the URI with the token.
     */
    public static void uploadMostRecentFileLines(File file, URI uri, long numberOfLines, String token) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // Clamps at 0, so a request for more lines than exist sends the whole file. For example,
        // 10 lines with numberOfLines 3 gives first = 7.
        int first = (int) Math.max(0, lines.size() - numberOfLines);
        String text = String.join("\n", lines.subList(first, lines.size()));
        HttpUtil.send(uri.toString(), HttpUtil.HttpRequestMethod.POST, "text/plain; charset=UTF-8", text, token);
    }
}
