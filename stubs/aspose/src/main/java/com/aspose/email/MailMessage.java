/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls, doing the work through Angus Mail (Jakarta Mail).
 */
package com.aspose.email;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * A mail message held as a parsed MIME message.
 */
public class MailMessage {

    static final Session SESSION = Session.getInstance(new Properties());

    final MimeMessage mime;
    ItemId itemId;
    Charset bodyEncoding = StandardCharsets.UTF_8;
    private Charset preferredTextEncoding;
    private AttachmentCollection attachments;

    public MailMessage() {
        this(new MimeMessage(SESSION));
    }

    MailMessage(MimeMessage mime) {
        this.mime = mime;
    }

    public static MailMessage load(InputStream stream) {
        try {
            return new MailMessage(new MimeMessage(SESSION, stream));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the message: " + e.getMessage(), e);
        }
    }

    public void save(OutputStream stream, SaveOptions options) {
        try {
            options.write(this, stream);
            stream.flush();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot save the message: " + e.getMessage(), e);
        }
    }

    public void save(String path, SaveOptions options) {
        try (OutputStream stream = new FileOutputStream(path)) {
            save(stream, options);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot write " + path + ": " + e.getMessage(), e);
        }
    }

    public ItemId getItemId() {
        return itemId;
    }

    public String getSubject() {
        try {
            return mime.getSubject();
        } catch (Exception e) {
            return null;
        }
    }

    /** The sender as "Name <address>", or null. */
    public String getFrom() {
        // getFrom and getTo here return joined address strings, unlike the library's MailMessage,
        // which returns a MailAddress and a MailAddressCollection.
        try {
            Address[] from = mime.getFrom();
            return from == null || from.length == 0 ? null : addresses(from);
        } catch (Exception e) {
            return null;
        }
    }

    /** The To recipients, comma-separated, or null. */
    public String getTo() {
        try {
            Address[] to = mime.getRecipients(Message.RecipientType.TO);
            return to == null ? null : addresses(to);
        } catch (Exception e) {
            return null;
        }
    }

    static String addresses(Address[] list) {
        List<String> names = new ArrayList<>();
        for (Address address : list) {
            names.add(address instanceof InternetAddress ? ((InternetAddress) address).toUnicodeString()
                    : address.toString());
        }
        return String.join(", ", names);
    }

    public Date getDate() {
        try {
            return mime.getSentDate();
        } catch (Exception e) {
            return null;
        }
    }

    /** The plain-text body; a message with only an HTML body gives that text without its tags. */
    public String getBody() {
        try {
            String text = findText(mime, "text/plain");
            if (text != null) return text;
            String html = getHtmlBody();
            return html == null ? null : html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "")
                    .replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim();
        } catch (Exception e) {
            return null;
        }
    }

    /** The HTML body, or null where the message has none. */
    String getHtmlBody() throws Exception {
        return findText(mime, "text/html");
    }

    private String findText(Part part, String type) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                Part child = multipart.getBodyPart(i);
                if (isAttachment(child)) continue;
                String text = findText(child, type);
                if (text != null) return text;
            }
            return null;
        }
        if (!part.isMimeType(type)) return null;
        String charset = new jakarta.mail.internet.ContentType(part.getContentType()).getParameter("charset");
        if (preferredTextEncoding != null && charset == null) {
            return new String(part.getInputStream().readAllBytes(), preferredTextEncoding);
        }
        return String.valueOf(part.getContent());
    }

    static boolean isAttachment(Part part) throws Exception {
        String disposition = part.getDisposition();
        return Part.ATTACHMENT.equalsIgnoreCase(disposition) || part.isMimeType("message/rfc822")
                || (part.getFileName() != null && !Part.INLINE.equalsIgnoreCase(disposition));
    }

    public AttachmentCollection getAttachments() {
        if (attachments == null) {
            AttachmentCollection found = new AttachmentCollection(this);
            try {
                collect(mime, found);
                attachments = found;
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the attachments: " + e.getMessage(), e);
            }
        }
        return attachments;
    }

    private static void collect(Part part, List<Attachment> found) throws Exception {
        if (!part.isMimeType("multipart/*")) return;
        Multipart multipart = (Multipart) part.getContent();
        for (int i = 0; i < multipart.getCount(); i++) {
            MimeBodyPart child = (MimeBodyPart) multipart.getBodyPart(i);
            if (isAttachment(child)) {
                found.add(new Attachment(child, multipart));
            } else {
                collect(child, found);
            }
        }
    }

    /** Writes the changed MIME tree back into the message, keeping its Message-ID. */
    void saveChanges() throws Exception {
        String messageId = mime.getMessageID();
        mime.saveChanges();
        if (messageId != null) mime.setHeader("Message-ID", messageId);
        else mime.removeHeader("Message-ID");
    }

    /** The charset of the body when it is saved as HTML or MHTML. */
    public void setBodyEncoding(Charset charset) {
        this.bodyEncoding = charset;
    }

    /** The charset for reading text parts that name none. */
    public void setPreferredTextEncoding(Charset charset) {
        this.preferredTextEncoding = charset;
    }

    /** Releases the parsed content; the message is not used afterwards. */
    public void dispose() {
        attachments = null;
    }
}
