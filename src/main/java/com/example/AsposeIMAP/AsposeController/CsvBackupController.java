/*
 * Starts a CSV backup by handing the posted BackupRequest to the CSV backup service. It replies
 * with a fixed text message.
 */
package com.example.AsposeIMAP.AsposeController;

import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Service.CsvBackupService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
    @RequestMapping("/api/csv")
    @RequiredArgsConstructor
    public class CsvBackupController {

        private final CsvBackupService csvBackupService;

        @PostMapping("/backup")
        public String backupCsv(@RequestBody BackupRequest request) {
            // The message is sent once runBackup returns. No result or error from the backup is
            // carried back in this response.
            csvBackupService.runBackup(request);
            return "CSV backup started in background.";
        }

    }
