/*
 * Holds the options of one backup job, from account, destination and format to folder choice, date
 * range, attachment, incremental and PST split flags.
 */
package com.example.AsposeIMAP.DTO;

import java.util.List;

import lombok.Data;

@Data
public class BackupRequest {
    private String backupId;
    private String email;
    private String destinationPath;
    private String format;
    private String folderName;
    private List<String> folderNames;
    private String startDate;
    private String endDate;
    private boolean includeAttachments;
    private boolean individualPstPerFolder;
    private boolean incrementalMode;
    private boolean splitPst;
    private Integer splitPstSize;
}
