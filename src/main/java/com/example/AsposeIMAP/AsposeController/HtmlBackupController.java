/*
 * Starts an HTML backup by passing the posted BackupRequest to the HTML backup service. It replies
 * with a fixed text message.
 */
package com.example.AsposeIMAP.AsposeController;

import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Service.HtmlBackupService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
    @RequestMapping("/api/html")
    @RequiredArgsConstructor
    public class HtmlBackupController {

        private final HtmlBackupService htmlBackupService;

        @PostMapping("/backup")
        public String backupHtml(@RequestBody BackupRequest request) {
            // Nothing is validated here, and the response does not reflect the result of
            // runBackup.
            htmlBackupService.runBackup(request);
            return "HTML backup started in background.";
        }
    }
