/*
 * Accepts a JSON body holding backupId and forwards a cancellation to the backup status service.
 * The outcome comes back as plain text.
 */
package com.example.AsposeIMAP.AsposeController;

import com.example.AsposeIMAP.Service.BackupStatusService;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
@RequiredArgsConstructor
public class CancelBackupController {

    private final BackupStatusService backupStatusService;

    @PostMapping("/cancel-backup")
    public String cancelBackup(@RequestBody Map<String, String> request) {
        String backupId = request.get("backupId");
        // A null or empty id skips the service call and reports an invalid request. The HTTP
        // status is still 200 because a plain String is returned.
        if (backupId != null && !backupId.isEmpty()) {
            backupStatusService.cancelBackup(backupId);
            return "Cancellation signal sent for " + backupId;
        }
        return "Invalid request: backupId is missing.";
    }
}
