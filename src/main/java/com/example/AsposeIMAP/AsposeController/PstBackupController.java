/*
 * Starts a PST backup by forwarding the posted BackupRequest to the PST backup service. It answers
 * with a fixed message that points to the dashboard.
 */
package com.example.AsposeIMAP.AsposeController;

import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Service.PstBackupService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pst")
@RequiredArgsConstructor
public class PstBackupController {

    private final PstBackupService pstBackupService;

    @PostMapping("/backup")
    public String backupPst(@RequestBody BackupRequest request) {
        // No validation happens here, and the outcome of runBackup is not reflected in the
        // response.
        pstBackupService.runBackup(request);
        return "Backup started in background. You can track progress on the dashboard.";
    }
}
