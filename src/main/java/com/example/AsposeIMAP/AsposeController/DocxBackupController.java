/*
 * Starts a DOCX backup by passing the posted BackupRequest to the DOCX backup service. It replies
 * with a fixed text message.
 */
package com.example.AsposeIMAP.AsposeController;

import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Service.DocxBackupService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
    @RequestMapping("/api/docx")
    @RequiredArgsConstructor
    public class DocxBackupController {

        private final DocxBackupService docxBackupService;

        @PostMapping("/backup")
        public String backupDocx(@RequestBody BackupRequest request) {
            // The request goes on as bound, with no checks here. The same message is returned
            // whatever the backup's outcome.
            docxBackupService.runBackup(request);
            return "DOCX backup started in background.";
        }
    }
