/*
 * Writes a message's attachments to disk under a per-subject folder whose path comes from
 * MIMEService.getUniqueFilePath. Each file name is prefixed with its 1-based position, and the
 * characters \ / : * ? " < > | are replaced with underscores. Attached messages are reloaded and
 * saved as .eml files; every other attachment is streamed out as raw bytes.
 */
package com.example.AsposeIMAP.Service;

import com.aspose.email.Attachment;
import com.aspose.email.AttachmentCollection;
import com.aspose.email.MailMessage;
import com.aspose.email.SaveOptions;
import com.example.AsposeIMAP.Utils.PathUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.springframework.stereotype.Service;

@Service
public class AttachmentService {

    public void saveAttachments(MailMessage mail, File baseAttachmentDir, String safeSubject) throws Exception {
        AttachmentCollection attachments = mail.getAttachments();
        // With no attachments the method returns before creating the subject folder.
        if (attachments.size() == 0) return;

        // Create a folder named after the email subject inside the attachments directory
        File subjectDir = MIMEService.getUniqueFilePath(baseAttachmentDir, safeSubject, "");
        if (!subjectDir.exists()) {
            subjectDir.mkdirs();
        }

        for (int j = 0; j < attachments.size(); j++) {
            Attachment att = attachments.get_Item(j);
            // A nameless attachment is named attachment_ plus its zero-based index, so the third
            // one is saved as 3_attachment_2.
            String attName = (att.getName() != null && !att.getName().isEmpty()) ? att.getName() : "attachment_" + j;
            String safeAttName = attName.replaceAll("[\\\\/:*?\"<>|]", "_");
            String fullPath = PathUtils.ensureLongPath(new File(subjectDir, (j + 1) + "_" + safeAttName).getAbsolutePath());

            // An attachment counts as a message if its MIME type is message/rfc822 or its name
            // ends in .eml. The extension is appended when missing, so these files always end in
            // .eml.
            boolean isEml = "message/rfc822".equalsIgnoreCase(att.getContentType().getMediaType()) || 
                            safeAttName.toLowerCase().endsWith(".eml");

            if (isEml) {
                if (!fullPath.toLowerCase().endsWith(".eml")) fullPath += ".eml";
                MailMessage embeddedMsg = MailMessage.load(att.getContentStream());
                embeddedMsg.save(fullPath, SaveOptions.getDefaultEml());
            } else {
                try (FileOutputStream fos = new FileOutputStream(fullPath)) {
                    att.save(fos);
                }
            }
        }
    }
}
