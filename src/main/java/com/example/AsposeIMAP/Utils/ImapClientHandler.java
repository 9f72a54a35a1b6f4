/*
 * Keeps one ImapClient per handler instance, together with the name of the folder last selected on
 * it. Repeated calls for the same folder then reuse both the connection and the selection. The two
 * public methods are synchronized over this shared state, and ForceRenewClient disposes the
 * connection before going through GetClient. Any exception while connecting or selecting clears
 * the state, so the next call starts on a new connection.
 */
package com.example.AsposeIMAP.Utils;

import com.aspose.email.ImapClient;
import com.aspose.email.SecurityOptions;
import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Entity.AppUser;
import com.example.AsposeIMAP.Service.BackupStatusService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Holds one IMAP connection for a backup's reader; each handler taken from the context is a new
 * instance. GetClient reuses the connection and returns null when it cannot connect or select the
 * folder.
 */
@Component
@Scope("prototype")
public class ImapClientHandler {

    private static final Logger log = LoggerFactory.getLogger(ImapClientHandler.class);

    /**
     * The master key from configuration, used to decrypt the stored app password each time a new
     * connection is made.
     */
    @Value("${master_Key}")
    String key;

    private ImapClient client;
    private String selectedFolder;

    public synchronized ImapClient GetClient(AppUser user, String folderName, String error,
            BackupStatusService statusService, BackupRequest request) {
        try {
            if (client == null) client = connect(user);
            // The selection is cached by name: a different folder is reselected on the same
            // connection, while the same name skips the server round trip.
            if (!folderName.equals(selectedFolder)) {
                client.selectFolder(folderName);
                selectedFolder = folderName;
            }
            return client;
        } catch (Exception e) {
            log.info("Could not open [{}] for {}: {}", folderName, user.getEmail(), e.getMessage());
            // Dropping after a failure keeps a half-open connection from being reused, and the
            // null return tells the caller the folder could not be opened.
            drop();
            return null;
        }
    }

    public synchronized ImapClient ForceRenewClient(AppUser user, String folderName, String error,
            BackupStatusService statusService, BackupRequest request) {
        drop();
        return GetClient(user, folderName, error, statusService, request);
    }

    private ImapClient connect(AppUser user) throws Exception {
        String password = Encryption.decrypt(user.getAppPassword(), key);
        // Port 993 forces implicit SSL; any other port, for example 143, lets the library pick the
        // mode.
        int securityMode = (user.getImapPort() == 993) ? SecurityOptions.SSLImplicit : SecurityOptions.Auto;
        ImapClient newClient = new ImapClient(user.getImapServer(), user.getImapPort(), user.getEmail(), password,
                securityMode);
        // The timeout is in milliseconds, so 120000 is two minutes.
        newClient.setTimeout(120000);
        return newClient;
    }

    private void drop() {
        if (client != null) {
            try {
                // Errors from dispose are ignored because the fields are reset right after in any
                // case.
                client.dispose();
            } catch (Exception ignored) {
            }
        }
        client = null;
        selectedFolder = null;
    }
}
