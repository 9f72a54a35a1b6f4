/*
 * Starts a PDF backup by passing the posted BackupRequest to the PDF backup service. It answers
 * with a fixed message that points to the dashboard.
 */
package com.example.AsposeIMAP.AsposeController;

import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Service.PdfBackupService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pdf")
@RequiredArgsConstructor
public class PdfBackupController {

    private final PdfBackupService pdfBackupService;

    @PostMapping("/backup")
    public String backupPdf(@RequestBody BackupRequest request) {
        // The request goes through unvalidated. The reply text is the same whatever runBackup did.
        pdfBackupService.runBackup(request);
        return "Backup started in background. You can track progress on the dashboard.";
    }
}
