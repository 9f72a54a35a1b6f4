/*
 * Checks the document formats a backup can write: HTML, MHT, MSG, DOCX, RTF-based DOC, PDF and
 * PST. Each output is read back with a matching parser from Jakarta Mail, Apache POI, PDFBox or
 * java.util.zip. Most tests go through backupInbox, which backs up INBOX with attachments, checks
 * the status and returns the folder to inspect. The PST test seeds a nested folder and runs three
 * backups of its own.
 */
package com.example.AsposeIMAP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

/**
 * The backups that go through the stand-in's document formats.
 */
class DocumentBackupTest extends ApiTestBase {

    /** Backs INBOX up with attachments; but for MSG they are saved in an Attachments folder beside. */
    private Path backupInbox(String format) throws Exception {
        String email = seededAccount(format);
        Map<String, Object> request = request(email, format + "-" + email, List.of("INBOX"));
        request.put("includeAttachments", true);
        Map<String, Object> status = backup(format, request);
        assertEquals("COMPLETED", status.get("status"));
        // Only INBOX is requested, so two messages are saved.
        assertEquals(2, status.get("totalSaved"));
        Path inbox = formatDir(email, format.toUpperCase()).resolve("INBOX");
        // For every format but MSG the attachment has to appear as a file under Attachments; the
        // MSG test finds it inside the message instead.
        if (!format.equals("msg")) {
            assertEquals("%PDF-1.4 report",
                    Files.readString(inbox.resolve("Attachments/With attachment/1_report.pdf")));
        }
        return inbox;
    }

    @Test
    void htmlShowsHeaderAndBody() throws Exception {
        String html = Files.readString(backupInbox("html").resolve("With attachment.html"));
        // Header values are HTML-escaped, so the angle brackets around the address appear as
        // entities.
        assertTrue(html.contains("<td>Bob Sender &lt;bob@localhost&gt;</td>"));
        assertTrue(html.contains("<td>With attachment</td>"));
        assertTrue(html.contains("Body of With attachment"));
    }

    @Test
    void mhtIsMimeWithTheHtmlPage() throws Exception {
        try (InputStream in = Files.newInputStream(backupInbox("mht").resolve("Hello one.mht"))) {
            MimeMessage mht = new MimeMessage(Session.getInstance(new Properties()), in);
            // The MHT output is parsed as a MIME message whose multipart content has the HTML page
            // as its first part.
            MimeMultipart related = (MimeMultipart) mht.getContent();
            assertTrue(related.getBodyPart(0).isMimeType("text/html"));
            assertTrue(String.valueOf(related.getBodyPart(0).getContent()).contains("Body of Hello one"));
        }
    }

    @Test
    void msgHoldsSubjectSenderAndBody() throws Exception {
        try (MAPIMessage msg = new MAPIMessage(backupInbox("msg").resolve("With attachment.msg").toFile())) {
            assertEquals("With attachment", msg.getSubject());
            // Display values only: the sender shows as its name without the address.
            assertEquals("Bob Sender", msg.getDisplayFrom());
            assertEquals("alice@localhost", msg.getDisplayTo());
            assertTrue(msg.getTextBody().contains("Body of With attachment"));
            assertEquals("report.pdf", msg.getAttachmentFiles()[0].getAttachLongFileName().getValue());
        }
    }

    @Test
    void docxHoldsTheText() throws Exception {
        try (XWPFDocument docx = new XWPFDocument(new FileInputStream(
                backupInbox("docx").resolve("Hello one.docx").toFile()));
                XWPFWordExtractor text = new XWPFWordExtractor(docx)) {
            assertTrue(text.getText().contains("Body of Hello one"));
            assertTrue(text.getText().contains("Bob Sender <bob@localhost>"));
        }
    }

    @Test
    void docIsRtfWithTheText() throws Exception {
        String doc = Files.readString(backupInbox("doc").resolve("Hello one.doc"));
        // The DOC output is RTF text, so it is read as a string and has to open with the RTF
        // header.
        assertTrue(doc.startsWith("{\\rtf1"));
        assertTrue(doc.contains("Body of Hello one"));
    }

    @Test
    void pdfPagesHoldTheText() throws Exception {
        try (PDDocument pdf = Loader.loadPDF(backupInbox("pdf").resolve("With attachment.pdf").toFile())) {
            // 595.3 points is the width of an A4 page, checked to within 0.1.
            assertEquals(595.3f, pdf.getPage(0).getMediaBox().getWidth(), 0.1f);
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("Body of With attachment"));
            assertTrue(text.contains("Subject:"));
        }
    }

    @Test
    void pstIsOneFileOrOnePerTopFolderOrSplitParts() throws Exception {
        String email = seededAccount("pst");
        append(folder(email, "Archive.2024"), "Nested", "2024-02-01", null);
        // Archive/2024 is the nested folder created from the dotted mailbox name.
        List<String> folders = List.of("INBOX", "Archive", "Archive/2024");
        Path dir = formatDir(email, "PST");
        String single = email.replaceAll("[@.]", "_");

        // Four messages in all: two in INBOX, one in Archive and one nested.
        assertEquals(4, backup("pst", request(email, "pst1-" + email, folders)).get("totalSaved"));
        // The PST output is read as a zip. Folders show as directory entries and messages as .eml
        // files numbered across the whole file, with INBOX named Inbox.
        assertEquals(List.of("Inbox/", "Inbox/1.eml", "Inbox/2.eml", "Archive/", "Archive/3.eml", "Archive/2024/",
                "Archive/2024/4.eml"), entries(dir.resolve(single + ".pst")));

        Map<String, Object> request = request(email, "pst2-" + email, folders);
        // With one file per top folder, Archive.pst holds Archive and its child, and numbering
        // starts again at 1.
        request.put("individualPstPerFolder", true);
        backup("pst", request);
        assertEquals(List.of("Archive/", "Archive/1.eml", "Archive/2024/", "Archive/2024/2.eml"),
                entries(dir.resolve("Archive.pst")));
        // Inbox.pst holds the folder entry plus its two messages.
        assertEquals(3, entries(dir.resolve("Inbox.pst")).size());

        request = request(email, "pst3-" + email, List.of("INBOX"));
        request.put("splitPst", true);
        request.put("splitPstSize", 1);
        backup("pst", request);
        // With a split size of 1, the first part still holds INBOX's folder entry and both
        // messages.
        assertEquals(3, entries(dir.resolve(single + "_part1.pst")).size());
    }

    private static List<String> entries(Path zip) throws Exception {
        // Names are collected in zip order and compared as lists, so order matters in the asserts.
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip.toFile())) {
            file.stream().forEach(entry -> names.add(entry.getName()));
        }
        return names;
    }
}
