/*
 * Stand-in for the mail library this project imports, which no registry here serves. No served
 * package writes Outlook .msg files (Apache POI only reads them), so this is a plain stand-in: an
 * OLE2 compound file written with POI's POIFS, holding the message's subject, body, sender,
 * recipients, headers, date and attachments as MAPI property streams.
 */
package com.aspose.email;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Enumeration;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * The message as a Unicode .msg file.
 */
public class MsgSaveOptions extends SaveOptions {

    private static final int STRING = 0x001F;
    private static final int BINARY = 0x0102;
    private static final int LONG = 0x0003;
    private static final int SYSTIME = 0x0040;

    @Override
    void write(MailMessage message, OutputStream stream) throws Exception {
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            DirectoryEntry root = fs.getRoot();
            Properties props = new Properties(32);
            // The message class is always IPM.Note here, while the library gives signed or
            // encrypted messages their own S/MIME class.
            props.string(root, 0x001A, "IPM.Note");
            props.string(root, 0x0037, message.getSubject());
            // Only the plain-text body is stored here, while the library also keeps an HTML body
            // in the .msg when the message has one, so this stub loses all HTML formatting.
            props.string(root, 0x1000, message.getBody());
            Address[] from = message.mime.getFrom();
            if (from != null && from.length > 0 && from[0] instanceof InternetAddress) {
                InternetAddress sender = (InternetAddress) from[0];
                props.string(root, 0x0C1A, sender.getPersonal() != null ? sender.getPersonal() : sender.getAddress());
                props.string(root, 0x0C1F, sender.getAddress());
            }
            props.string(root, 0x0E04, message.getTo());
            Address[] cc = message.mime.getRecipients(Message.RecipientType.CC);
            props.string(root, 0x0E03, cc == null ? null : MailMessage.addresses(cc));
            props.string(root, 0x1035, message.mime.getMessageID());
            props.string(root, 0x007D, headers(message));
            Date date = message.getDate();
            if (date != null) props.fixed(0x0039, SYSTIME, (date.getTime() + 11644473600000L) * 10000L);

            int recipients = 0;
            for (Message.RecipientType type : new Message.RecipientType[] { Message.RecipientType.TO,
                    Message.RecipientType.CC }) {
                Address[] list = message.mime.getRecipients(type);
                for (Address address : list == null ? new Address[0] : list) {
                    DirectoryEntry dir = root.createDirectory(String.format("__recip_version1.0_#%08X", recipients++));
                    Properties recipient = new Properties(8);
                    InternetAddress internet = (InternetAddress) address;
                    recipient.string(dir, 0x3001, internet.getPersonal() != null ? internet.getPersonal()
                            : internet.getAddress());
                    recipient.string(dir, 0x3003, internet.getAddress());
                    recipient.fixed(0x0C15, LONG, type == Message.RecipientType.TO ? 1 : 2);
                    recipient.save(dir);
                }
            }
            int attachments = 0;
            for (Attachment attachment : message.getAttachments()) {
                DirectoryEntry dir = root.createDirectory(String.format("__attach_version1.0_#%08X", attachments++));
                Properties attach = new Properties(8);
                attach.string(dir, 0x3707, attachment.getName());
                attach.string(dir, 0x3704, attachment.getName());
                attach.string(dir, 0x370E, attachment.getContentType().getMediaType());
                try (InputStream in = attachment.getContentStream()) {
                    attach.binary(dir, 0x3701, in.readAllBytes());
                }
                attach.save(dir);
            }
            // In this stub the named-property storage holds three empty streams, so the file maps
            // no named properties at all, while the library also records named properties in the
            // .msg file.
            DirectoryEntry names = root.createDirectory("__nameid_version1.0");
            for (String name : new String[] { "__substg1.0_00020102", "__substg1.0_00030102",
                    "__substg1.0_00040102" }) {
                names.createDocument(name, InputStream.nullInputStream());
            }
            props.header.putInt(8, recipients).putInt(12, attachments).putInt(16, recipients).putInt(20, attachments);
            props.save(root);
            fs.writeFilesystem(stream);
        }
    }

    private static String headers(MailMessage message) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Enumeration<String> lines = message.mime.getAllHeaderLines(); lines.hasMoreElements();) {
            text.append(lines.nextElement()).append("\r\n");
        }
        return text.toString();
    }

    /**
     * One __properties_version1.0 stream: a header (32 bytes for the message, 8 below it), then
     * a 16-byte entry a property; strings and binaries go in their own __substg1.0_ streams.
     */
    private static final class Properties {

        final ByteBuffer header;
        private final ByteArrayOutputStream entries = new ByteArrayOutputStream();

        Properties(int headerSize) {
            header = ByteBuffer.allocate(headerSize).order(ByteOrder.LITTLE_ENDIAN);
        }

        void string(DirectoryEntry dir, int id, String value) throws Exception {
            if (value == null) return;
            byte[] data = value.getBytes(StandardCharsets.UTF_16LE);
            variable(dir, id, STRING, data, data.length + 2);
        }

        void binary(DirectoryEntry dir, int id, byte[] data) throws Exception {
            variable(dir, id, BINARY, data, data.length);
        }

        private void variable(DirectoryEntry dir, int id, int type, byte[] data, int size) throws Exception {
            dir.createDocument(String.format("__substg1.0_%04X%04X", id, type), new java.io.ByteArrayInputStream(data));
            entry(id, type, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(size).array());
        }

        void fixed(int id, int type, long value) {
            entry(id, type, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array());
        }

        private void entry(int id, int type, byte[] value) {
            ByteBuffer entry = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            entry.putInt((id << 16) | type).putInt(0x6).put(value);
            entries.writeBytes(entry.array());
        }

        void save(DirectoryEntry dir) throws Exception {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.writeBytes(header.array());
            stream.writeBytes(entries.toByteArray());
            dir.createDocument("__properties_version1.0", new java.io.ByteArrayInputStream(stream.toByteArray()));
        }
    }
}
