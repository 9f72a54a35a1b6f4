/*
 * Describes the progress and result of one backup, including message counts, current folder, paths
 * and log lines; Lombok generates its accessors and a builder.
 */
package com.example.AsposeIMAP.DTO;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class BackupStatus {
    private String backupId;
    private String email;
    private String status;
    private int totalMessages;
    private int totalSaved;
    private boolean finished;
    private String format;
    private String errorMessage;

    private String currentFolder;
    private String tempPath;
    private String logFilePath;
    private List<String> logs;
}
