/*
 * Serves status lookups and cancellation requests for one backup, named by the backupId query
 * parameter. Both endpoints delegate to the same injected status service, and the controller holds
 * no state of its own.
 */
package com.example.AsposeIMAP.AsposeController;

import com.example.AsposeIMAP.DTO.BackupStatus;
import com.example.AsposeIMAP.Service.BackupStatusService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
    @RequestMapping("/api/backup")
    @RequiredArgsConstructor
    public class BackupController {

        /**
         * Set through the constructor that Lombok generates for final fields.
         */
        private final BackupStatusService backupStatusService;

        @GetMapping("/status")
        public BackupStatus getStatus(@RequestParam String backupId) {
            return backupStatusService.getStatus(backupId);
        }

        @PostMapping("/cancel")
        public String cancelBackup(@RequestParam String backupId) {
            // The reply goes out once cancelBackup returns. It confirms only that the request was
            // passed on, because nothing here checks whether a backup with that id exists.
            backupStatusService.cancelBackup(backupId);
            return "Cancellation requested for " + backupId;
        }
    }
