/*
 * Saves each message as its own .mht file in the folder's directory. It renders the mail to HTML,
 * wraps it in a hand-built multipart/related envelope with a single HTML part, and writes that as
 * UTF-8 to a path that does not overwrite an existing file. When the request asks for attachments,
 * AttachmentService saves them into an "Attachments" subfolder that all messages of the folder
 * share.
 */
package com.example.AsposeIMAP.Service;

import com.aspose.email.HtmlSaveOptions;
import com.aspose.email.MailMessage;
import com.aspose.email.SaveOptions;
import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Repository.AppUserRepository;
import com.example.AsposeIMAP.Utils.PathUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Service;

@Service
public class MhtBackupService extends BaseBackupService {

    private final AttachmentService attachmentService;

    public MhtBackupService(AppUserRepository userRepository,
                            BackupStatusService statusService,
                            Licensing toolStatusService,
                            MIMEService mimeService,
                            AttachmentService attachmentService,
                            IncrementalUidStore incrementalUidStore) {
        super(userRepository, statusService, toolStatusService, mimeService, incrementalUidStore);
        this.attachmentService = attachmentService;
    }

    @Override
    protected String getFormatName() { return "mht"; }

    @Override
    protected void processMessage(MailMessage mail, File folderDir, String safeSubject,
                                  String folderName, BackupRequest request) throws Exception {
        // The unique-name helper picks "Subject.mht", or "Subject_1.mht" and so on if it is taken;
        // the long-path form then goes to FileOutputStream.
        String fullPath = PathUtils.ensureLongPath(
                MIMEService.getUniqueFilePath(folderDir, safeSubject, ".mht").getAbsolutePath());

        ByteArrayOutputStream htmlStream = new ByteArrayOutputStream();
        HtmlSaveOptions htmlOptions = SaveOptions.getDefaultHtml();
        htmlOptions.setHtmlFormatOptions(1);
        mail.save(htmlStream, htmlOptions);

        // Wrap the rendered HTML in a single-part multipart/related MHT envelope
        String htmlContent = htmlStream.toString("UTF-8");
        String boundary = "----=_Part_MHT_" + System.currentTimeMillis();
        String mhtml = "MIME-Version: 1.0\r\n"
                + "Content-Type: multipart/related; type=\"text/html\"; boundary=\"" + boundary + "\"\r\n\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Type: text/html; charset=UTF-8\r\n"
                + "Content-Transfer-Encoding: 8bit\r\n\r\n"
                + htmlContent + "\r\n"
                + "--" + boundary + "--\r\n";

        // try-with-resources closes the file even if the write fails, and the exception still
        // reaches the caller.
        try (FileOutputStream fos = new FileOutputStream(fullPath)) {
            fos.write(mhtml.getBytes(StandardCharsets.UTF_8));
        }

        // The attachment directory is created on first need and reused for later messages. The
        // files are named from the same safe subject as the .mht.
        if (request.isIncludeAttachments()) {
            File folderAttachmentDir = new File(folderDir, "Attachments");
            if (!folderAttachmentDir.exists()) folderAttachmentDir.mkdirs();
            attachmentService.saveAttachments(mail, folderAttachmentDir, safeSubject);
        }
    }
}
