/*
 * Base for the API tests. A static block creates a temp work directory, exposes it as a system
 * property and starts the licence server, all before the Spring context boots. GreenMail supplies
 * an IMAP server for each test. Helpers create users, seed folders, add accounts, build backup
 * requests and poll backup status until the run ends. All subclasses run against the real HTTP
 * port chosen once in PORT.
 */
package com.example.AsposeIMAP;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Runs the whole service on a loopback port, with the licence stand-in refusing and a GreenMail
 * IMAP server per test.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
abstract class ApiTestBase {

    static final String PASSWORD = "secret";
    /**
     * Picked once per JVM, so the server port and the probe URL below name the same port.
     */
    static final int PORT = freePort();
    static final Path WORK_DIR;

    static {
        try {
            // This runs at class load, before the application context starts, so the directory,
            // the property and the licence server are all in place first.
            WORK_DIR = Files.createTempDirectory("imap-backup-test");
            System.setProperty("app.port.dir", WORK_DIR.toString());
            licenseserver.LicenseServer.start("test");
        } catch (Exception e) {
            // Any setup failure aborts loading the class, which fails every test that extends it.
            throw new IllegalStateException(e);
        }
    }

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.IMAP.dynamicPort());

    @Autowired
    TestRestTemplate rest;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("server.port", () -> PORT);
        // The internet probe is aimed at the app's own machine-id endpoint, so probing never
        // leaves the loopback.
        registry.add("app.internet.probe-urls", () -> "http://127.0.0.1:" + PORT + "/api/machine-id");
        // Each run gets its own SQLite file inside the temp directory.
        registry.add("spring.datasource.url", () -> "jdbc:sqlite:" + WORK_DIR.resolve("app.db"));
    }

    private static int freePort() {
        // Port 0 asks the OS for any free port, and the socket is closed before Spring binds that
        // port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new GreenMail user with a name no earlier run has used. */
    static String newUser(String name) {
        // nanoTime keeps each name unique, for example "acct" followed by a long number, even when
        // tests share one database.
        String email = name + System.nanoTime() + "@localhost";
        // The email is used as the GreenMail login name as well as the address.
        greenMail.setUser(email, email, PASSWORD);
        return email;
    }

    static MailFolder folder(String email, String name) throws Exception {
        ImapHostManager manager = greenMail.getManagers().getImapHostManager();
        GreenMailUser user = greenMail.getManagers().getUserManager().getUserByEmail(email);
        // INBOX already exists for every user, so it is fetched. Any other name is created, and a
        // dotted name such as Archive.2024 makes a nested mailbox.
        return "INBOX".equals(name) ? manager.getInbox(user) : manager.createMailbox(user, name);
    }

    /**
     * Appends a message received at the start of the given day (GreenMail's SEARCH ON matches the
     * exact instant); an attachment name adds a small PDF part.
     */
    static void append(MailFolder folder, String subject, String day, String attachment) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom("Bob Sender <bob@localhost>");
        message.setRecipients(MimeMessage.RecipientType.TO, "alice@localhost");
        message.setSubject(subject);
        // Midnight in the system zone. The same instant serves as both sent date and internal
        // date, so day-based searches match it.
        Date date = Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
        message.setSentDate(date);
        if (attachment == null) {
            message.setText("Body of " + subject);
        } else {
            MimeBodyPart text = new MimeBodyPart();
            text.setText("Body of " + subject);
            MimeBodyPart file = new MimeBodyPart();
            // The attachment body is a short fixed text under a PDF content type, and the tests
            // compare saved attachment files against this text.
            file.setContent("%PDF-1.4 report".getBytes(), "application/pdf");
            file.setFileName(attachment);
            file.setDisposition(MimeBodyPart.ATTACHMENT);
            message.setContent(new MimeMultipart(text, file));
        }
        // saveChanges fills in the MIME headers before GreenMail stores the message.
        message.saveChanges();
        folder.appendMessage(message, new Flags(), date);
    }

    /** Appends a message given as raw text, headers and body as they are. */
    static void appendRaw(MailFolder folder, String raw) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(raw.getBytes(StandardCharsets.US_ASCII)));
        // Raw messages get the current time as their internal date, so date filters see them as
        // new.
        folder.appendMessage(message, new Flags(), new Date());
    }

    String addAccount(String email, String password) {
        // Always registers against the GreenMail IMAP port and returns the endpoint's reply text
        // unchanged.
        return rest.postForObject("/api/add-account", Map.of("email", email, "appPassword", password,
                "imapServer", "127.0.0.1", "imapPort", greenMail.getImap().getPort()), String.class);
    }

    /** An account whose INBOX holds two messages, one with report.pdf, and Archive one. */
    String seededAccount(String name) throws Exception {
        String email = newUser(name);
        MailFolder inbox = folder(email, "INBOX");
        append(inbox, "Hello one", "2024-01-05", null);
        append(inbox, "With attachment", "2024-01-10", "report.pdf");
        append(folder(email, "Archive"), "Old archived", "2024-01-20", null);
        // Fails the test at once if the account could not be added, so later failures are not
        // blamed on the backup.
        assertTrue(addAccount(email, PASSWORD).contains("successfully"));
        return email;
    }

    Map<String, Object> request(String email, String backupId, List<String> folders) {
        Map<String, Object> request = new HashMap<>();
        request.put("backupId", backupId);
        request.put("email", email);
        // Every backup writes under WORK_DIR/out, and formatDir builds the per-account path below
        // it.
        request.put("destinationPath", WORK_DIR.resolve("out").toString());
        request.put("folderNames", folders);
        return request;
    }

    /** Starts a backup and waits until its status says finished. */
    @SuppressWarnings("unchecked")
    Map<String, Object> backup(String format, Map<String, Object> request) throws Exception {
        rest.postForObject("/api/" + format + "/backup", request, String.class);
        // The POST only starts the backup; the outcome comes from polling the status endpoint.
        return waitFinished((String) request.get("backupId"));
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> waitFinished(String backupId) throws Exception {
        // 240 polls 500 ms apart give a backup up to two minutes before the test fails.
        for (int i = 0; i < 240; i++) {
            Map<String, Object> status = rest.getForObject("/api/backup/status?backupId=" + backupId, Map.class);
            if (status != null && Boolean.TRUE.equals(status.get("finished"))) return status;
            Thread.sleep(500);
        }
        throw new AssertionError("Backup " + backupId + " did not finish");
    }

    static Path formatDir(String email, String format) {
        // The email's @ and dots become underscores, and the format folder name follows, giving
        // the layout that the backups are expected to write.
        return WORK_DIR.resolve("out").resolve(email.replaceAll("[@.]", "_")).resolve(format);
    }
}
