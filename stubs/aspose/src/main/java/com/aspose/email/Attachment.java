/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls, doing the work through Angus Mail (Jakarta Mail).
 */
package com.aspose.email;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeUtility;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * One attachment part of a message; an attached message (message/rfc822) is one too.
 */
public class Attachment {

    final MimeBodyPart part;
    final Multipart parent;

    Attachment(MimeBodyPart part, Multipart parent) {
        this.part = part;
        this.parent = parent;
    }

    /** The decoded file name, or null where the part has none. */
    public String getName() {
        try {
            String name = part.getFileName();
            return name == null ? null : MimeUtility.decodeText(name);
        } catch (Exception e) {
            return null;
        }
    }

    public ContentType getContentType() {
        try {
            return new ContentType(new jakarta.mail.internet.ContentType(part.getContentType()).getBaseType());
        } catch (Exception e) {
            return new ContentType("application/octet-stream");
        }
    }

    /** The decoded content. */
    public InputStream getContentStream() {
        try {
            return part.getInputStream();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the attachment: " + e.getMessage(), e);
        }
    }

    public void save(OutputStream stream) {
        try (InputStream in = getContentStream()) {
            in.transferTo(stream);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot save the attachment: " + e.getMessage(), e);
        }
    }
}
