/*
 * Starts a DOC backup by passing the posted BackupRequest to the DOC backup service. It answers
 * with a fixed text message.
 */
package com.example.AsposeIMAP.AsposeController;

import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Service.DocBackupService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
    @RequestMapping("/api/doc")
    @RequiredArgsConstructor
    public class DocBackupController {

        private final DocBackupService docBackupService;

        @PostMapping("/backup")
        public String backupDoc(@RequestBody BackupRequest request) {
            // The request is forwarded as bound from JSON, without validation. The reply text does
            // not depend on what runBackup did.
            docBackupService.runBackup(request);
            return "DOC backup started in background.";
        }
    }
