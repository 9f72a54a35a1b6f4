/*
 * Opens a path in the host's file manager. A folder is opened directly, and a file is shown
 * through its containing folder. Windows uses explorer.exe, other systems use the java.awt.Desktop
 * API, and the outcome comes back as a text message.
 */
package com.example.AsposeIMAP.AsposeController;

import java.awt.Desktop;
import java.io.File;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OpenFolderController {

    @GetMapping("/api/open-folder")
    public String openFolder(@RequestParam String path) {
        try {
            File file = new File(path);
            // Existence is checked first so that a missing path produces a message rather than an
            // exception from the launch calls.
            if (!file.exists()) {
                return "Path does not exist: " + path;
            }

            // Any OS name containing "win", in any case, takes the Explorer branch.
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                ProcessBuilder pb;
                if (file.isDirectory()) {
                    System.out.println("Opening folder: " + path);
                    pb = new ProcessBuilder("explorer.exe", path);
                } else {
                    System.out.println("Revealing file: " + path);
                    // Use /select to reveal the file in its parent folder
                    pb = new ProcessBuilder("explorer.exe", "/select," + path);
                }
                // start launches Explorer without waiting for it, so "Success" means only that the
                // process was created.
                pb.start();
            } else {
                // Not Windows: use the standard Java Desktop API
                if (file.isDirectory()) {
                    // Desktop.getDesktop throws on platforms without desktop support. That error
                    // lands in the catch below and is returned as text.
                    Desktop.getDesktop().open(file);
                } else {
                    // Open the parent folder for files
                    Desktop.getDesktop().open(file.getParentFile());
                }
            }
            // Reached only if no exception was thrown. Failures from either branch are returned as
            // "Error: " plus their message.
            return "Success";
        } catch (Exception e) {
            System.err.println("Error opening folder: " + e.getMessage());
            e.printStackTrace();
            return "Error: " + e.getMessage();
        }
    }
}
