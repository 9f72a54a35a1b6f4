/*
 * Starts an MHT backup by forwarding the posted BackupRequest to the MHT backup service. It
 * answers with a fixed text message.
 */
package com.example.AsposeIMAP.AsposeController;

import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Service.MhtBackupService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
    @RequestMapping("/api/mht")
    @RequiredArgsConstructor
    public class MhtBackupController {

        private final MhtBackupService mhtBackupService;

        @PostMapping("/backup")
        public String backupMht(@RequestBody BackupRequest request) {
            // The request is passed on without checks. The returned message is the same regardless
            // of the backup result.
            mhtBackupService.runBackup(request);
            return "MHT backup started in background.";
        }
    }
