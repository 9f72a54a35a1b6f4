/*
 * Backs up each mail folder as one UTF-8 CSV file with a header and one row per message,
 * optionally saving attachments to a sibling directory. onFolderStart opens the folder's writer
 * and stores it in writerMap, processMessage looks it up to append rows, and onFolderEnd removes
 * and closes it, so folder start must come before that folder's messages. onCleanup closes any
 * writers of the backup still open. A message processed without a matching open writer gets no
 * row, though its attachments are still saved.
 */
package com.example.AsposeIMAP.Service;

import com.aspose.email.MailMessage;
import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Repository.AppUserRepository;
import com.example.AsposeIMAP.Utils.PathUtils;

import java.io.File;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class CsvBackupService extends BaseBackupService {

    private final AttachmentService attachmentService;
    /**
     * Open writers keyed by backupId + "_" + folderName, so different backups and folders each
     * write to their own file.
     */
    private final Map<String, Writer> writerMap = new ConcurrentHashMap<>();

    public CsvBackupService(AppUserRepository userRepository, BackupStatusService statusService,
                            Licensing toolStatusService, MIMEService mimeService, AttachmentService attachmentService,
                            IncrementalUidStore incrementalUidStore) {
        super(userRepository, statusService, toolStatusService, mimeService, incrementalUidStore);
        this.attachmentService = attachmentService;
    }

    @Override
    protected String getFormatName() {
        return "csv";
    }

    @Override
    protected boolean shouldCreatePhysicalFolder(BackupRequest request) {
        return false; // CSV writes one file per folder instead of a directory
    }

    @Override
    protected void onFolderStart(BackupRequest request, String folderName, String folderPath) throws Exception {
        // The CSV path is the folder path plus .csv, e.g. .../Inbox becomes .../Inbox.csv; an
        // existing file there is overwritten.
        String csvFilePath = PathUtils.ensureLongPath(folderPath + ".csv");
        java.io.FileOutputStream fos = new java.io.FileOutputStream(csvFilePath);

        // Write UTF-8 BOM (Byte Order Mark)
        fos.write(0xEF);
        fos.write(0xBB);
        fos.write(0xBF);

        java.io.OutputStreamWriter fw = new java.io.OutputStreamWriter(fos, java.nio.charset.StandardCharsets.UTF_8);

        // Write CSV Header
        fw.write("Subject,From,To,Date,Body\n");
        // The writer stays open here and is owned by writerMap until onFolderEnd or onCleanup
        // closes it.
        writerMap.put(request.getBackupId() + "_" + folderName, fw);
    }

    @Override
    protected void processMessage(MailMessage mail, File folderDir, String safeSubject, String folderName, BackupRequest request) throws Exception {
        Writer fw = writerMap.get(request.getBackupId() + "_" + folderName);

        if (fw != null) {
            // Escape quotes and wrap everything in quotes
            String subject = mail.getSubject() != null ? mail.getSubject().replace("\"", "\"\"") : "";
            String from = mail.getFrom() != null ? mail.getFrom().toString().replace("\"", "\"\"") : "";
            String to = mail.getTo() != null ? mail.getTo().toString().replace("\"", "\"\"") : "";
            String date = mail.getDate() != null ? mail.getDate().toString() : "";
            
            // Strip out newlines from body to keep everything on one CSV row per email
            String body = mail.getBody() != null ? mail.getBody().replace("\"", "\"\"").replace("\n", " ").replace("\r", "") : "";

            String csvLine = String.format("\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"\n", subject, from, to, date, body);
            // Locking on the writer keeps rows from threads sharing this folder's writer from
            // interleaving.
            synchronized (fw) {
                fw.write(csvLine);
            }
        }

        if (request.isIncludeAttachments()) {
            // Attachments go beside the folder path rather than inside it, e.g. Inbox gets a
            // sibling directory Attachment_Inbox.
            File folderAttachmentDir = new File(folderDir.getParentFile(), "Attachment_" + folderDir.getName());
            if (!folderAttachmentDir.exists()) folderAttachmentDir.mkdirs();
            attachmentService.saveAttachments(mail, folderAttachmentDir, safeSubject);
        }
    }

    @Override
    protected void onFolderEnd(BackupRequest request, String folderName, String folderPath) throws Exception {
        Writer fw = writerMap.remove(request.getBackupId() + "_" + folderName);
        if (fw != null) {
            fw.close();
        }
    }

    @Override
    protected void onCleanup(BackupRequest request) {
        String prefix = request.getBackupId() + "_";
        // Removing entries while iterating a ConcurrentHashMap key set does not throw; close
        // errors are ignored so one failing writer does not stop the others being closed.
        for (String key : writerMap.keySet()) {
            if (key.startsWith(prefix)) {
                Writer fw = writerMap.remove(key);
                if (fw != null) {
                    try { fw.close(); } catch (Exception ignored) {}
                }
            }
        }
    }
}
