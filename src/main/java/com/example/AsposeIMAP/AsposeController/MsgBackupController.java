/*
 * Starts an MSG backup by handing the posted BackupRequest to the MSG backup service. It replies
 * with a fixed message that refers the user to the dashboard.
 */
package com.example.AsposeIMAP.AsposeController;

import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Service.MsgBackupService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
    @RequestMapping("/api/msg")
    @RequiredArgsConstructor
    public class MsgBackupController {

        private final MsgBackupService msgBackupService;

        @PostMapping("/backup")
        public String backupMsg(@RequestBody BackupRequest request) {
            // The request is forwarded unvalidated. Failures inside runBackup are not reported
            // through this response text.
            msgBackupService.runBackup(request);
            return "Backup started in background. You can track progress on the dashboard.";
        }

    }
