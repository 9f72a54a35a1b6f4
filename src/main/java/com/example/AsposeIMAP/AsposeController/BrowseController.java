/*
 * Opens a native directory picker on the machine running the server and returns the chosen
 * folder's absolute path to the HTTP caller. It returns an empty string when nothing is chosen or
 * the dialog fails. The dialog runs on the AWT event thread while the request thread waits for the
 * user to close it.
 */
package com.example.AsposeIMAP.AsposeController;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.UIManager;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class BrowseController {

    @GetMapping("/api/browse")
    public String browseFolder() {
        // Swing dialogs cannot be shown in headless mode, so the flag is cleared before any AWT
        // class is touched.
        System.setProperty("java.awt.headless", "false");

        // A one-element array lets the lambda store the result while the local variable stays
        // effectively final.
        final String[] selectedPath = new String[1];

        try {
            // Set look and feel to system
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            Runnable task = () -> {
                JFileChooser fileChooser = new JFileChooser();
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fileChooser.setDialogTitle("Select Backup Destination");

                // An invisible, always-on-top frame parents the chooser so that the dialog appears
                // above other windows.
                JFrame frame = new JFrame();
                frame.setAlwaysOnTop(true);
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

                // Use a 1x1 transparent image as the frame icon
                Image icon = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
                frame.setIconImage(icon);

                int result = fileChooser.showOpenDialog(frame);

                if (result == JFileChooser.APPROVE_OPTION) {
                    File selectedFile = fileChooser.getSelectedFile();
                    if (selectedFile != null) {
                        selectedPath[0] = selectedFile.getAbsolutePath();
                    }
                }
                frame.dispose();
            };

            // invokeAndWait throws when it is called from the event thread itself, so in that case
            // the task runs directly.
            if (EventQueue.isDispatchThread()) {
                task.run();
            } else {
                EventQueue.invokeAndWait(task);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        // The slot stays null when the dialog is cancelled or closed. That null is mapped to an
        // empty string, so callers never receive null.
        return selectedPath[0] != null ? selectedPath[0] : "";
    }
}
