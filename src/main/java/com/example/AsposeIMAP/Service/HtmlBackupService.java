/*
 * Writes each message as an HTML file for the html backup format, which BaseBackupService drives
 * through getFormatName and processMessage. When requested, attachments are also saved into one
 * "Attachments" folder shared by all messages of the same folder.
 */
package com.example.AsposeIMAP.Service;

import com.aspose.email.HtmlSaveOptions;
import com.aspose.email.MailMessage;
import com.aspose.email.SaveOptions;
import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Repository.AppUserRepository;
import com.example.AsposeIMAP.Utils.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Service;

@Service
public class HtmlBackupService extends BaseBackupService {

    private final AttachmentService attachmentService;

    public HtmlBackupService(AppUserRepository userRepository,
            BackupStatusService statusService,
            Licensing toolStatusService,
            MIMEService mimeService,
            AttachmentService attachmentService,
            IncrementalUidStore incrementalUidStore) {
        super(userRepository, statusService, toolStatusService, mimeService, incrementalUidStore);
        this.attachmentService = attachmentService;
    }

    @Override
    protected String getFormatName() {
        return "html";
    }

    @Override
    protected void processMessage(MailMessage mail, File folderDir, String safeSubject, String folderName,
            BackupRequest request) throws Exception {
        // A unique path built from the safe subject keeps messages with the same subject from
        // overwriting each other's files.
        String fullPath = PathUtils.ensureLongPath(
                MIMEService.getUniqueFilePath(folderDir, safeSubject, ".html").getAbsolutePath());

        // Both encodings are set to UTF-8 on the message before the save below, so they apply to
        // the written body.
        mail.setBodyEncoding(StandardCharsets.UTF_8);
        mail.setPreferredTextEncoding(StandardCharsets.UTF_8);

        HtmlSaveOptions options = SaveOptions.getDefaultHtml();
        options.setHtmlFormatOptions(1);

        // The stream is closed even if save throws, and the exception goes on to the caller.
        try (FileOutputStream fos = new FileOutputStream(fullPath)) {
            mail.save(fos, options);
        }

        // Attachments are named from the same safe subject through AttachmentService.
        if (request.isIncludeAttachments()) {
            File folderAttachmentDir = new File(folderDir, "Attachments");
            if (!folderAttachmentDir.exists()) {
                folderAttachmentDir.mkdirs();
            }
            attachmentService.saveAttachments(mail, folderAttachmentDir, safeSubject);
        }
    }
}
