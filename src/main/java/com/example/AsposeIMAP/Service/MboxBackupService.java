/*
 * Writes the messages of each mail folder of a backup into one mbox file instead of into separate
 * files per message. onFolderStart opens a buffered stream for the folder, processMessage appends
 * each message with a "From " separator line, and onFolderEnd closes the stream. onCleanup closes
 * any stream of the backup still open. Streams are keyed by backup id and folder name in
 * concurrent maps, so several backups and folders can be open at once. processMessage needs
 * onFolderStart to have run for the same key, or it throws.
 */
package com.example.AsposeIMAP.Service;

import com.aspose.email.MailMessage;
import com.aspose.email.SaveOptions;
import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Repository.AppUserRepository;
import com.example.AsposeIMAP.Utils.PathUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class MboxBackupService extends BaseBackupService {

    /**
     * Keyed by backup id, "_" and folder name; for example, backup 42 and folder "Inbox" use the
     * key "42_Inbox".
     */
    private final Map<String, BufferedOutputStream> streamMap = new ConcurrentHashMap<>();
    private final Map<String, String> pathMap = new ConcurrentHashMap<>();

    private static final DateTimeFormatter MBOX_DATE_FMT =
            DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);

    /** A body line that begins with "From ", after any '>'. */
    private static final Pattern FROM_LINE = Pattern.compile("(?md)^(>*From )");

    public MboxBackupService(AppUserRepository userRepository,
                             BackupStatusService statusService,
                             Licensing toolStatusService,
                             MIMEService mimeService,
                             IncrementalUidStore incrementalUidStore) {
        super(userRepository, statusService, toolStatusService, mimeService, incrementalUidStore);
    }

    @Override
    protected String getFormatName() { return "mbox"; }

    /**
     * No directory is made for the folder; its messages go to the single mbox file named from
     * folderPath in onFolderStart.
     */
    @Override
    protected boolean shouldCreatePhysicalFolder(BackupRequest request) { return false; }

    @Override
    protected void onFolderStart(BackupRequest request, String folderName, String folderPath) throws Exception {
        String mboxPath = PathUtils.ensureLongPath(folderPath + ".mbox");
        int counter = 1;
        while (new File(mboxPath).exists()) {
            mboxPath = PathUtils.ensureLongPath(folderPath + "_" + counter + ".mbox");
            counter++;
        }
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(mboxPath, false), 65536);
        String key = request.getBackupId() + "_" + folderName;
        streamMap.put(key, bos);
        pathMap.put(key, mboxPath);
    }

    @Override
    protected void processMessage(MailMessage mail, File folderDir, String safeSubject,
                                  String folderName, BackupRequest request) throws Exception {
        String key = request.getBackupId() + "_" + folderName;
        BufferedOutputStream bos = streamMap.get(key);
        // A missing stream means onFolderStart did not run for this backup and folder, or the
        // stream was already closed.
        if (bos == null) throw new Exception("MBOX stream not found for folder: " + folderName);

        // The message is rendered to EML in memory first so that escaping can be applied before
        // anything reaches the file.
        ByteArrayOutputStream emlStream = new ByteArrayOutputStream();
        mail.save(emlStream, SaveOptions.getDefaultEml());
        // Lines that begin with "From ", after any '>', get one more '>' so that readers do not
        // take them for the next message's separator; ISO-8859-1 keeps every byte as it is.
        byte[] emlBytes = FROM_LINE.matcher(new String(emlStream.toByteArray(), StandardCharsets.ISO_8859_1))
                .replaceAll(">$1").getBytes(StandardCharsets.ISO_8859_1);

        // The "From " separator line carries the current time, not the message date.
        String fromLine = "From MAILER-DAEMON " + ZonedDateTime.now().format(MBOX_DATE_FMT) + "\r\n";
        // Locking on the folder's stream keeps the separator, body and trailing CRLF of one
        // message together when threads write to the same folder. Flushing after each message
        // leaves the file complete up to the last message written.
        synchronized (bos) {
            bos.write(fromLine.getBytes(StandardCharsets.US_ASCII));
            bos.write(emlBytes);
            bos.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            bos.flush();
        }
    }

    @Override
    protected void onFolderEnd(BackupRequest request, String folderName, String folderPath) {
        String key = request.getBackupId() + "_" + folderName;
        closeStream(key);
    }

    @Override
    protected void onCleanup(BackupRequest request) {
        String prefix = request.getBackupId() + "_";
        for (String key : streamMap.keySet())
            if (key.startsWith(prefix)) closeStream(key);
    }

    /**
     * Removes the entries before closing, so no later call can reach the stream. A missing key
     * does nothing, which makes a repeated close harmless. Errors from flush or close are
     * discarded.
     */
    private void closeStream(String key) {
        BufferedOutputStream bos = streamMap.remove(key);
        pathMap.remove(key);
        if (bos != null) {
            try { bos.flush(); bos.close(); } catch (Exception ignored) {}
        }
    }
}
