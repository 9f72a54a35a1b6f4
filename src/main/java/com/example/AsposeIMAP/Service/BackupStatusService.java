/*
 * Keeps in-memory progress records and cancellation flags for running backups, keyed by backup id,
 * and mirrors each log line to a per-backup log file. startBackup creates the record and picks a
 * log file path under the system temp directory. The update methods change fields of that record
 * and do nothing for an unknown id, including after stopTracking has removed it. addLog timestamps
 * a message, adds it to the record's synchronized list and appends it to the file at the record's
 * current log path, so once finalizeLogFile has moved the file, later entries go to the new
 * location.
 */
package com.example.AsposeIMAP.Service;

import com.example.AsposeIMAP.DTO.BackupStatus;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class BackupStatusService {

    /**
     * Cancellation flag per backup id, kept apart from the status records so that a cancel
     * arriving before startBackup is remembered; isCancelled answers false for ids that are not in
     * the map.
     */
    private final Map<String, Boolean> cancelFlags = new ConcurrentHashMap<>();
    /**
     * Live status record per backup id; getStatus returns the stored object itself, so callers see
     * later updates made through this service.
     */
    private final Map<String, BackupStatus> backupStatuses = new ConcurrentHashMap<>();

    /**
     * Replaces any existing record for the id, so calling it twice resets counters and logs; the
     * log file itself is only created by the first addLog append.
     */
    public void startBackup(String backupId, String email, String format) {
        // Generate specific log file name
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));

        String safeEmail = email.replaceAll("[@.]", "_");

        String logFileName = "backup_" + safeEmail + "_" + format + "_" + timestamp + ".log";

        // Use java.io.tmpdir for logs
        String tempDir = System.getProperty("java.io.tmpdir");
        java.io.File logsDir = new java.io.File(tempDir, "AsposeIMAP_Logs");
        // The result of mkdirs is not checked; if the directory cannot be made, later appends
        // print an error instead of failing the backup.
        if (!logsDir.exists()) {
            logsDir.mkdirs();
        }
        java.io.File logFile = new java.io.File(logsDir, logFileName);

        // A cancel requested before start is carried over, and the new record then starts as
        // CANCELLED rather than STARTING.
        boolean alreadyCancelled = cancelFlags.getOrDefault(backupId, false);
        cancelFlags.put(backupId, alreadyCancelled);

        backupStatuses.put(
                backupId,
                BackupStatus.builder()
                        .backupId(backupId)
                        .email(email)
                        .status(alreadyCancelled ? "CANCELLED" : "STARTING")
                        .totalSaved(0)
                        .totalMessages(0)
                        .finished(false)
                        .format(format)
                        .logFilePath(logFile.getAbsolutePath())
                        .logs(java.util.Collections.synchronizedList(new java.util.ArrayList<>()))
                        .build()
        );
        // Goes through addLog, so this first entry also creates the log file in the temp logs
        // directory.
        addLog(backupId, "Backup started for " + email + " in format " + format);
    }

    public synchronized void setTempPath(String backupId, String tempPath) {
        BackupStatus status = backupStatuses.get(backupId);
        if (status != null) {
            status.setTempPath(tempPath);
        }
    }

    /**
     * Moves the log file into the backup's temp path under the same file name and points the
     * record at it; nothing happens unless setTempPath has run first.
     */
    public synchronized void finalizeLogFile(String backupId) {
        BackupStatus status = backupStatuses.get(backupId);
        if (status != null) {
            String oldLogPath = status.getLogFilePath();
            String tempPath = status.getTempPath();

            if (oldLogPath != null && tempPath != null) {
                String normalizedTempPath = tempPath;
                // Strips the Windows long-path prefix \\?\ only from paths shorter than 240
                // characters, e.g. \\?\C:\out\box becomes C:\out\box; longer paths keep it.
                if (normalizedTempPath.startsWith("\\\\?\\") && normalizedTempPath.length() < 240) {
                    normalizedTempPath = normalizedTempPath.substring(4);
                }
                java.io.File oldFile = new java.io.File(oldLogPath);
                java.io.File destinationDir = new java.io.File(normalizedTempPath);
                if (!destinationDir.exists()) destinationDir.mkdirs();
                
                java.io.File newFile = new java.io.File(destinationDir, oldFile.getName());

                try {
                    // If nothing was ever logged the file does not exist, and the record keeps its
                    // old path.
                    if (oldFile.exists()) {
                        java.nio.file.Files.move(oldFile.toPath(), newFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        status.setLogFilePath(newFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    // A failed move is only printed; the record keeps the old path, so logging
                    // continues to the original file.
                    System.err.println("Error moving log file from " + oldLogPath + " to " + newFile.getAbsolutePath() + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * Only records the request: the flag and the status text change here, and stopping the work is
     * left to code that polls isCancelled.
     */
    public void cancelBackup(String backupId) {
        cancelFlags.put(backupId, true);
        BackupStatus status = backupStatuses.get(backupId);
        if (status != null) {
            status.setStatus("CANCELLED");
        }
    }

    public boolean isCancelled(String backupId) {
        return cancelFlags.getOrDefault(backupId, false);
    }

    /**
     * Afterwards getStatus returns null, getTotalSaved returns 0 and every method that looks up
     * the record ignores this id.
     */
    public void stopTracking(String backupId) {
        cancelFlags.remove(backupId);
        backupStatuses.remove(backupId);
    }

    public BackupStatus getStatus(String backupId) {
        return backupStatuses.get(backupId);
    }

    public synchronized void updateStatus(String backupId, String statusMsg) {
        BackupStatus status = backupStatuses.get(backupId);
        if (status != null) {
            status.setStatus(statusMsg);
        }
    }

    public synchronized void updateCurrentFolder(String backupId, String folder) {
        BackupStatus status = backupStatuses.get(backupId);
        if (status != null) {
            status.setCurrentFolder(folder);
        }
    }

    public void incrementTotalSaved(String backupId) {
        BackupStatus status = backupStatuses.get(backupId);
        if (status != null) {
            status.setTotalSaved(status.getTotalSaved() + 1);
        }
    }

    /**
     * Returns 0 both for an unknown id and for a backup that has saved nothing yet.
     */
    public int getTotalSaved(String backupId) {
        BackupStatus status = backupStatuses.get(backupId);
        return status != null ? status.getTotalSaved() : 0;
    }

    public void setTotalMessages(String backupId, int total) {
        BackupStatus status = backupStatuses.get(backupId);
        if (status != null) {
            status.setTotalMessages(total);
        }
    }

    /**
     * Each entry gets its own timestamp and file append through addLog.
     */
    public void addLogs(String backupId, List<String> logs) {
        for (String log : logs) {
            addLog(backupId, log);
        }
    }

    public synchronized void setFinished(String backupId, boolean finished) {
        BackupStatus status = backupStatuses.get(backupId);
        if (status != null) {
            status.setFinished(finished);
        }
    }

    /**
     * The message is stored and also logged with an ERROR: prefix; for an unknown id neither
     * happens.
     */
    public void setErrorMessage(String backupId, String errorMsg) {
        BackupStatus status = backupStatuses.get(backupId);
        if (status != null) {
            status.setErrorMessage(errorMsg);
            // Also add to logs
            addLog(backupId, "ERROR: " + errorMsg);
        }
    }

    /**
     * The entry goes to the in-memory list before the file, so a failed file append still leaves
     * it visible through getStatus.
     */
    public synchronized void addLog(String backupId, String message) {
        BackupStatus status = backupStatuses.get(backupId);
        if (status != null) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Index 0 is getStackTrace and index 1 is addLog, so index 2 is the caller; for
            // entries coming through addLogs or setErrorMessage that caller is the wrapper method.
            StackTraceElement caller = stackTrace[2];

            System.out.println("Method: " + caller.getMethodName());
            System.out.println("Line: " + caller.getLineNumber());
            String logEntry = "[" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "] " + message;
            status.getLogs().add(logEntry);

            // Also append to the specific log file
            if (status.getLogFilePath() != null) {
                appendToLogFile(status.getLogFilePath(), logEntry);
            }
        }
    }

    /**
     * Opens the file in UTF-8 append mode for each entry and closes it at once, so the path may
     * change between calls after finalizeLogFile.
     */
    private synchronized void appendToLogFile(String logFilePath, String logEntry) {
        try (java.io.FileWriter fw = new java.io.FileWriter(logFilePath, java.nio.charset.StandardCharsets.UTF_8, true)) {
            fw.write(logEntry + "\n");
        } catch (Exception e) {
            // Use a simple print to avoid recursive loop if addLog is called
            System.err.println("Failed to append to log file: " + e.getMessage());
        }
    }
}
