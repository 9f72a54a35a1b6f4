package com.example.AsposeIMAP.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Paths for deep backup trees: on Windows an absolute path gets the \\?\ prefix that lifts the
 * 260-character limit; elsewhere paths stay as they are.
 */
public final class PathUtils {

    private static final String LONG_PATH_PREFIX = "\\\\?\\";

    private PathUtils() {
    }

    public static String ensureLongPath(String path) {
        // An already prefixed path comes back unchanged, so calling this twice is harmless.
        if (!System.getProperty("os.name").toLowerCase().contains("win") || path.startsWith(LONG_PATH_PREFIX)) {
            return path;
        }
        // The prefix only works on absolute paths, for example "C:\data\a.eml" becomes
        // "\\?\C:\data\a.eml".
        return LONG_PATH_PREFIX + new File(path).getAbsolutePath();
    }

    public static String getLongPath(File file) {
        return ensureLongPath(file.getAbsolutePath());
    }

    public static void createDirectories(File dir) throws IOException {
        Files.createDirectories(dir.toPath());
    }
}
