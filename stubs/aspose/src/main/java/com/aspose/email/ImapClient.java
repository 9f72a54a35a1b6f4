/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls, doing the work through Angus Mail (Jakarta Mail).
 */
package com.aspose.email;

import jakarta.mail.FetchProfile;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.Properties;

import org.eclipse.angus.mail.imap.IMAPFolder;

/**
 * An IMAP connection, opened on first use. Folder names are full names joined with '/', whatever
 * delimiter the server uses. Failures are thrown as unchecked exceptions.
 */
public class ImapClient implements AutoCloseable {

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final int securityOptions;
    private int timeout = 100000;

    private Store store;
    private char separator = '/';
    private IMAPFolder selectedFolder;

    public ImapClient(String host, int port, String username, String password, int securityOptions) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.securityOptions = securityOptions;
    }

    /** Timeout of connecting and of each operation, in milliseconds. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    private synchronized Store store() throws Exception {
        if (store == null || !store.isConnected()) {
            String protocol = securityOptions == SecurityOptions.SSLImplicit ? "imaps" : "imap";
            Properties props = new Properties();
            props.put("mail." + protocol + ".connectiontimeout", String.valueOf(timeout));
            props.put("mail." + protocol + ".timeout", String.valueOf(timeout));
            props.put("mail." + protocol + ".writetimeout", String.valueOf(timeout));
            if (securityOptions == SecurityOptions.Auto) {
                props.put("mail.imap.starttls.enable", "true");
            }
            Store newStore = Session.getInstance(props).getStore(protocol);
            newStore.connect(host, port, username, password);
            store = newStore;
            selectedFolder = null;
            separator = store.getDefaultFolder().getSeparator();
        }
        return store;
    }

    private static RuntimeException failure(Exception e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage(), e);
    }

    private String serverName(String name) {
        return separator == '/' ? name : name.replace('/', separator);
    }

    private ImapFolderInfo info(Folder folder, int count) throws Exception {
        String name = separator == '/' ? folder.getFullName() : folder.getFullName().replace(separator, '/');
        return new ImapFolderInfo(name, (folder.getType() & Folder.HOLDS_MESSAGES) != 0, count);
    }

    /** Sends NOOP; a failed login or a dead connection throws. */
    public void noop() {
        try {
            ((IMAPFolder) store().getDefaultFolder()).doCommand(protocol -> {
                protocol.noop();
                return null;
            });
        } catch (Exception e) {
            throw failure(e);
        }
    }

    public String[] getCapabilities() {
        try {
            return (String[]) ((IMAPFolder) store().getDefaultFolder())
                    .doCommand(protocol -> protocol.getCapabilities().keySet().toArray(new String[0]));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /** The top-level folders. */
    public ImapFolderInfoCollection listFolders() {
        return listFolders("%");
    }

    /** The folders that match an IMAP LIST pattern: "*" gives every folder at every depth. */
    public ImapFolderInfoCollection listFolders(String pattern) {
        try {
            ImapFolderInfoCollection result = new ImapFolderInfoCollection();
            for (Folder folder : store().getDefaultFolder().list(pattern)) {
                result.add(info(folder, -1));
            }
            return result;
        } catch (Exception e) {
            throw failure(e);
        }
    }

    public ImapFolderInfo getFolderInfo(String folderName) {
        try {
            Folder folder = store().getFolder(serverName(folderName));
            boolean selectable = (folder.getType() & Folder.HOLDS_MESSAGES) != 0;
            return info(folder, selectable ? folder.getMessageCount() : 0);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /** Opens a folder read-only; the message calls below work on it. */
    public synchronized void selectFolder(String folderName) {
        try {
            closeSelected();
            IMAPFolder folder = (IMAPFolder) store().getFolder(serverName(folderName));
            folder.open(Folder.READ_ONLY);
            selectedFolder = folder;
        } catch (Exception e) {
            throw failure(e);
        }
    }

    private IMAPFolder selected() {
        if (selectedFolder == null || !selectedFolder.isOpen()) {
            throw new IllegalStateException("No folder is selected.");
        }
        return selectedFolder;
    }

    /** Every message of the selected folder; a positive maxNumberOfMessages keeps the first ones. */
    public synchronized ImapMessageInfoCollection listMessages(int maxNumberOfMessages) {
        try {
            return infos(selected().getMessagesByUID(1, UIDFolder.MAXUID), maxNumberOfMessages);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /** The messages of the selected folder that the server's SEARCH finds for the query. */
    public synchronized ImapMessageInfoCollection listMessages(MailQuery query, int maxNumberOfMessages) {
        try {
            IMAPFolder folder = selected();
            Message[] found = folder.search(query.term);
            FetchProfile profile = new FetchProfile();
            profile.add(UIDFolder.FetchProfileItem.UID);
            folder.fetch(found, profile);
            return infos(found, maxNumberOfMessages);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    private ImapMessageInfoCollection infos(Message[] messages, int max) throws Exception {
        ImapMessageInfoCollection result = new ImapMessageInfoCollection();
        Message[] kept = max > 0 && messages.length > max ? Arrays.copyOf(messages, max) : messages;
        for (Message message : kept) {
            result.add(new ImapMessageInfo(String.valueOf(selectedFolder.getUID(message))));
        }
        return result;
    }

    /** The whole message with this UID in the selected folder, or null where there is none. */
    public synchronized MailMessage fetchMessage(String uniqueId) {
        try {
            Message message = selected().getMessageByUID(Long.parseLong(uniqueId));
            if (message == null) return null;
            MailMessage mail = new MailMessage(new MimeMessage((MimeMessage) message));
            mail.itemId = new ItemId(uniqueId);
            return mail;
        } catch (Exception e) {
            throw failure(e);
        }
    }

    private void closeSelected() {
        try {
            if (selectedFolder != null && selectedFolder.isOpen()) selectedFolder.close(false);
        } catch (Exception ignored) {
        }
        selectedFolder = null;
    }

    /** Closes the folder and the connection; errors are ignored. */
    public synchronized void dispose() {
        closeSelected();
        try {
            if (store != null) store.close();
        } catch (Exception ignored) {
        }
        store = null;
    }

    @Override
    public void close() {
        dispose();
    }
}
