/*
 * Runs backups end to end through the REST API and checks the final status and the files written.
 * The cases are EML with and without attachments, MBOX, CSV, cancelling a running backup, and
 * folder lists that are blank or empty. Each backupId embeds the unique email, so status lookups
 * cannot pick up another test's run.
 */
package com.example.AsposeIMAP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BackupApiTest extends ApiTestBase {

    @Test
    void emlBackupWritesEachMessageWithItsAttachment() throws Exception {
        String email = seededAccount("eml");
        Map<String, Object> request = request(email, "eml-" + email, List.of("INBOX", "Archive"));
        request.put("includeAttachments", true);
        Map<String, Object> status = backup("eml", request);

        assertEquals("COMPLETED", status.get("status"));
        // Three messages in all: two in INBOX and one in Archive, as seededAccount adds them.
        assertEquals(3, status.get("totalMessages"));
        assertEquals(3, status.get("totalSaved"));
        Path dir = formatDir(email, "EML");
        // EML files are named after the message subject, inside one folder per mailbox.
        assertTrue(Files.readString(dir.resolve("Archive/Old archived.eml")).contains("Body of Old archived"));
        assertTrue(Files.readString(dir.resolve("INBOX/With attachment.eml")).contains("report.pdf"));
    }

    @Test
    void emlBackupWithoutAttachmentsDropsThem() throws Exception {
        String email = seededAccount("noatt");
        // A multipart message with no parts becomes a third INBOX message that cannot be saved.
        appendRaw(folder(email, "INBOX"), "Subject: Parts gone\r\nContent-Type: multipart/mixed; boundary=\"abc\"\r\n"
                + "\r\nno parts here\r\n");
        Map<String, Object> status = backup("eml", request(email, "noatt-" + email, List.of("INBOX")));

        assertEquals(2, status.get("totalSaved"));
        // The two seeded messages are saved and the broken one counts as failed, which the log
        // line reports.
        assertTrue(String.valueOf(status.get("logs")).contains("Success=2, Failed=1"));
        String saved = Files.readString(formatDir(email, "EML").resolve("INBOX/With attachment.eml"));
        assertTrue(saved.contains("Body of With attachment"));
        // Without includeAttachments the saved file keeps the body text but loses the attachment
        // name.
        assertFalse(saved.contains("report.pdf"));
    }

    @Test
    void mboxBackupWritesOneFilePerFolder() throws Exception {
        String email = seededAccount("mbox");
        // The body has a line beginning with "From ", which an mbox writer has to escape.
        appendRaw(folder(email, "INBOX"), "Subject: Forwarded\r\n\r\nHi,\r\nFrom what I heard, all is well.\r\n");
        Map<String, Object> status = backup("mbox", request(email, "mbox-" + email, List.of("INBOX", "Archive")));

        assertEquals("COMPLETED", status.get("status"));
        String inbox = Files.readString(formatDir(email, "MBOX").resolve("INBOX.mbox"));
        // Three messages give three pieces. The first From line opens the file with no newline
        // before it, so only two separators match, and the escaped body line adds none.
        assertEquals(3, inbox.split("\nFrom ", -1).length);
        // The body line gains a leading ">" so that readers do not take it for the start of a new
        // message.
        assertTrue(inbox.contains("\n>From what I heard, all is well."));
        assertTrue(inbox.startsWith("From MAILER-DAEMON "));
        assertTrue(Files.readString(formatDir(email, "MBOX").resolve("Archive.mbox")).contains("Old archived"));
    }

    @Test
    void csvBackupWritesRowsAndSavesAttachments() throws Exception {
        String email = seededAccount("csv");
        Map<String, Object> request = request(email, "csv-" + email, List.of("INBOX", "Archive"));
        request.put("includeAttachments", true);
        Map<String, Object> status = backup("csv", request);

        assertEquals("COMPLETED", status.get("status"));
        Path dir = formatDir(email, "CSV");
        List<String> rows = Files.readAllLines(dir.resolve("INBOX.csv"));
        // A header row plus one row per INBOX message.
        assertEquals(3, rows.size());
        assertTrue(rows.get(1).startsWith("\"Hello one\",\"Bob Sender <bob@localhost>\",\"alice@localhost\""));
        // Attachments are stored under Attachment_ plus the folder name, then a folder per
        // subject, with a 1-based index before the file name.
        assertEquals("%PDF-1.4 report",
                Files.readString(dir.resolve("Attachment_INBOX/With attachment/1_report.pdf")));
    }

    @Test
    void runningBackupIsCancelled() throws Exception {
        String email = seededAccount("cancel");
        Map<String, Object> request = request(email, "cancel-" + email, List.of("INBOX", "Archive"));
        rest.postForObject("/api/eml/backup", request, String.class);
        // The one-second pause lets the backup start before the cancel arrives.
        Thread.sleep(1000);
        rest.postForObject("/api/cancel-backup", Map.of("backupId", request.get("backupId")), String.class);

        Map<String, Object> status = waitFinished((String) request.get("backupId"));
        assertEquals("CANCELLED", status.get("status"));
        // Archive is second in the list, so the absence of its folder shows the run stopped before
        // reaching it.
        assertFalse(Files.exists(formatDir(email, "EML").resolve("Archive")));
    }

    @Test
    void backupWithoutFoldersFails() throws Exception {
        String email = seededAccount("nofolder");
        // A list holding only a blank name and an empty list fail with different messages.
        Map<String, Object> status = backup("eml", request(email, "none-" + email, List.of(" ")));

        assertEquals("FAILED", status.get("status"));
        assertEquals("No valid folders selected.", status.get("errorMessage"));
        status = backup("eml", request(email, "empty-" + email, List.of()));
        assertEquals("No folders selected. Please select at least one folder before starting the backup.",
                status.get("errorMessage"));
    }
}
