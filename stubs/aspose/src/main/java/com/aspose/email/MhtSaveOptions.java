/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls, doing the work through Angus Mail (Jakarta Mail) and jsoup.
 */
package com.aspose.email;

import jakarta.mail.Part;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.OutputStream;

/**
 * The message as MHTML: a multipart/related MIME document whose first part is the HTML page of
 * HtmlSaveOptions; with setSaveAttachments(true) the attachments follow as parts.
 */
public class MhtSaveOptions extends SaveOptions {

    private boolean saveAttachments;
    private int mhtFormatOptions;

    public void setSaveAttachments(boolean saveAttachments) {
        this.saveAttachments = saveAttachments;
    }

    /** The same option bits as HtmlSaveOptions: bit 1 asks for the header block. */
    public void setMhtFormatOptions(int options) {
        // Only the header bit is acted on; other bits are stored but ignored, while Aspose.Email
        // acts on them.
        this.mhtFormatOptions = options;
    }

    @Override
    void write(MailMessage message, OutputStream stream) throws Exception {
        MimeMessage mht = new MimeMessage(MailMessage.SESSION);
        for (String name : new String[] { "From", "To", "Cc", "Subject", "Date" }) {
            String value = message.mime.getHeader(name, ", ");
            if (value != null) mht.setHeader(name, value);
        }
        MimeMultipart related = new MimeMultipart("related");
        MimeBodyPart page = new MimeBodyPart();
        String html = HtmlSaveOptions.render(message, (mhtFormatOptions & HtmlSaveOptions.WRITE_HEADER) != 0)
                .outerHtml();
        page.setText(html, message.bodyEncoding.name(), "html");
        related.addBodyPart(page);
        if (saveAttachments) {
            for (Attachment attachment : message.getAttachments()) {
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(attachment.part.getDataHandler());
                part.setHeader("Content-Type", attachment.part.getContentType());
                part.setDisposition(Part.ATTACHMENT);
                if (attachment.part.getFileName() != null) part.setFileName(attachment.part.getFileName());
                related.addBodyPart(part);
            }
        }
        mht.setContent(related);
        mht.saveChanges();
        mht.removeHeader("Message-ID");
        mht.writeTo(stream);
    }
}
