/*
 * Saves each message as a Word .docx file: it is turned into MHTML through MIMEService, loaded
 * into an Aspose.Words document and saved in DOCX format under a unique name in the folder's
 * directory. When attachments are requested, they are also written as separate files to an
 * Attachments subdirectory of that folder.
 */
package com.example.AsposeIMAP.Service;

import com.aspose.email.MailMessage;
import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Repository.AppUserRepository;
import com.example.AsposeIMAP.Utils.PathUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.springframework.stereotype.Service;

@Service
public class DocxBackupService extends BaseBackupService {

    private final AttachmentService attachmentService;

    public DocxBackupService(AppUserRepository userRepository, BackupStatusService statusService,
            Licensing toolStatusService, MIMEService mimeService, AttachmentService attachmentService,
            IncrementalUidStore incrementalUidStore) {
        super(userRepository, statusService, toolStatusService, mimeService, incrementalUidStore);
        this.attachmentService = attachmentService;
    }

    @Override
    protected String getFormatName() {
        return "docx";
    }

    @Override
    protected void processMessage(MailMessage mail, File folderDir, String safeSubject, String folderName,
                                  BackupRequest request) throws Exception {
        // Force UTF-8 encoding
        mail.setBodyEncoding(java.nio.charset.StandardCharsets.UTF_8);
        mail.setPreferredTextEncoding(java.nio.charset.StandardCharsets.UTF_8);

        // Convert the message to an MHTML stream and load it into Aspose.Words.
        ByteArrayOutputStream mhtStream = mimeService.mailToMhtmlStream(
                mail,
                request.isIncludeAttachments()
        );

        // Setting the load format tells Aspose.Words to read the bytes as MHTML rather than
        // detecting the format itself.
        com.aspose.words.LoadOptions loadOptions = new com.aspose.words.LoadOptions();
        loadOptions.setLoadFormat(com.aspose.words.LoadFormat.MHTML);

        // The MHTML is held in memory twice here, once in the output stream and once in the byte
        // array copied from it.
        com.aspose.words.Document doc = new com.aspose.words.Document(
                new ByteArrayInputStream(mhtStream.toByteArray()),
                loadOptions
        );

        // getUniqueFilePath picks a free name for the subject with the .docx extension, and its
        // absolute path goes through ensureLongPath before the stream is opened.
        String fullPath = PathUtils.ensureLongPath(
                MIMEService.getUniqueFilePath(
                        folderDir,
                        safeSubject,
                        ".docx"
                ).getAbsolutePath()
        );
        // try-with-resources closes the file even when saving fails; the exception still reaches
        // the caller.
        try (FileOutputStream fos = new FileOutputStream(fullPath)) {
            doc.save(fos, com.aspose.words.SaveFormat.DOCX);
        }

        // The same includeAttachments flag is also passed to mailToMhtmlStream above, so it
        // governs both the conversion call and this separate save.
        if (request.isIncludeAttachments()) {
            File folderAttachmentDir = new File(folderDir, "Attachments");
            if (!folderAttachmentDir.exists()) folderAttachmentDir.mkdirs();
            attachmentService.saveAttachments(mail, folderAttachmentDir, safeSubject);
        }
    }
}
