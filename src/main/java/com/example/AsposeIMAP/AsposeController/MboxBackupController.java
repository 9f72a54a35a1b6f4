/*
 * Starts an MBOX backup by handing the posted BackupRequest to the MBOX backup service. It replies
 * with a fixed text message.
 */
package com.example.AsposeIMAP.AsposeController;

import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Service.MboxBackupService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
    @RequestMapping("/api/mbox")
    @RequiredArgsConstructor
    public class MboxBackupController {

        private final MboxBackupService mboxBackupService;

        @PostMapping("/backup")
        public String backupMbox(@RequestBody BackupRequest request) {
            // The request is forwarded as Spring bound it. The reply is fixed and carries no
            // outcome from runBackup.
            mboxBackupService.runBackup(request);
            return "MBOX backup started in background.";
        }
    }
