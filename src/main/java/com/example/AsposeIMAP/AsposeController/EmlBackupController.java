/*
 * Starts an EML backup by forwarding the posted BackupRequest to the EML backup service. It
 * answers with a fixed message that points the user to the dashboard.
 */
package com.example.AsposeIMAP.AsposeController;

import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Service.EmlBackupService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
    @RequestMapping("/api/eml")
    @RequiredArgsConstructor
    public class EmlBackupController {

        private final EmlBackupService emlBackupService;

        @PostMapping("/backup")
        public String backupEml(@RequestBody BackupRequest request) {
            // The request is forwarded unvalidated. The returned text is the same whether or not
            // runBackup succeeded.
            emlBackupService.runBackup(request);
            return "Backup started in background. You can track progress on the dashboard.";
        }

    }
