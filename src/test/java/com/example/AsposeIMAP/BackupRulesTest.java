/*
 * Checks backup rules across one or more runs using the shared REST helpers. A folder is capped at
 * fifty saved messages, the date range is inclusive at both ends, and a repeated incremental run
 * saves only new mail. Folders that fail to open are passed over while later folders are still
 * backed up.
 */
package com.example.AsposeIMAP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.store.MailFolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules the backups rest on: the demo cap, the date filter, incremental runs and
 * folders that cannot be opened.
 */
class BackupRulesTest extends ApiTestBase {

    @Test
    void demoBacksUpAtMostFiftyMessagesAFolder() throws Exception {
        String email = newUser("cap");
        MailFolder inbox = folder(email, "INBOX");
        // 52 messages on the same day, two more than the cap.
        for (int i = 1; i <= 52; i++) {
            append(inbox, "Message " + i, "2024-02-01", null);
        }
        addAccount(email, PASSWORD);
        Map<String, Object> status = backup("mbox", request(email, "cap-" + email, List.of("INBOX")));

        assertEquals(50, status.get("totalSaved"));
        String mbox = Files.readString(formatDir(email, "MBOX").resolve("INBOX.mbox"));
        // The first fifty in append order are kept: message 50 is present and message 51 is not.
        assertTrue(mbox.contains("Subject: Message 50\r\n"));
        assertTrue(!mbox.contains("Subject: Message 51\r\n"));
    }

    @Test
    void dateRangeKeepsOnlyMessagesInside() throws Exception {
        String email = seededAccount("dates");
        Map<String, Object> request = request(email, "range-" + email, List.of("INBOX", "Archive"));
        // The range keeps "With attachment" and "Old archived", the last of which falls on the end
        // day itself. "Hello one" falls one day before the start and is left out.
        request.put("startDate", "2024-01-06");
        request.put("endDate", "2024-01-20");
        Map<String, Object> status = backup("eml", request);

        assertEquals(2, status.get("totalSaved"));
        Path dir = formatDir(email, "EML");
        assertTrue(Files.exists(dir.resolve("INBOX/With attachment.eml")));
        assertTrue(Files.exists(dir.resolve("Archive/Old archived.eml")));
        assertTrue(!Files.exists(dir.resolve("INBOX/Hello one.eml")));

        request = request(email, "day-" + email, List.of("INBOX", "Archive"));
        // With start equal to end, only "Hello one", received that day, is saved, so a single-day
        // range works.
        request.put("startDate", "2024-01-05");
        request.put("endDate", "2024-01-05");
        assertEquals(1, backup("eml", request).get("totalSaved"));
    }

    @Test
    void secondIncrementalRunSkipsWhatTheFirstSaved() throws Exception {
        String email = seededAccount("incr");
        Map<String, Object> request = request(email, "inc1-" + email, List.of("INBOX", "Archive"));
        request.put("incrementalMode", true);
        // The first incremental run saves all three seeded messages.
        assertEquals(3, backup("eml", request).get("totalSaved"));

        append(folder(email, "INBOX"), "Newer", "2024-03-01", null);
        request.put("backupId", "inc2-" + email);
        Map<String, Object> status = backup("eml", request);
        // Only the newly appended message is saved, and the log has to report Skipped=2.
        assertEquals(1, status.get("totalSaved"));
        assertTrue(String.valueOf(status.get("logs")).contains("Skipped=2"));

        request.put("backupId", "inc3-" + email);
        status = backup("eml", request);
        assertEquals("COMPLETED", status.get("status"));
        // A third run with nothing new finds zero messages and still ends as COMPLETED.
        assertEquals(0, status.get("totalMessages"));
        assertEquals(0, status.get("totalSaved"));
    }

    @Test
    void foldersThatCannotBeOpenedDoNotStopTheRest() throws Exception {
        String email = seededAccount("gone");
        // Three unknown folders are listed before INBOX, yet INBOX's two messages are still saved.
        Map<String, Object> status = backup("eml", request(email, "gone-" + email,
                List.of("Gone1", "Gone2", "Gone3", "INBOX")));

        assertEquals(2, status.get("totalSaved"));
        assertTrue(Files.exists(formatDir(email, "EML").resolve("INBOX/Hello one.eml")));
    }
}
