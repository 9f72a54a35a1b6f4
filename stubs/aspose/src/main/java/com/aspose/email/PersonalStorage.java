/*
 * Stand-in for the mail library this project imports, which no registry here serves. No Java
 * package writes Outlook .pst files, so this is a plain stand-in: the "PST" is a ZIP file with a
 * folder entry for each PST folder and an .eml entry for each message, written as messages are
 * added so the file grows with them. Only the members that the project calls.
 */
package com.aspose.email;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PersonalStorage {

    private final ZipOutputStream zip;
    private final FolderInfo root = new FolderInfo(this, "");
    private final Map<Integer, FolderInfo> predefined = new HashMap<>();
    private final Store store = new Store();
    private int messageCount;

    private PersonalStorage(String path) throws java.io.IOException {
        zip = new ZipOutputStream(new FileOutputStream(path));
    }

    /** Creates the file; the format version is not used by the stand-in. */
    public static PersonalStorage create(String path, int version) {
        try {
            return new PersonalStorage(path);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot create " + path + ": " + e.getMessage(), e);
        }
    }

    public Store getStore() {
        return store;
    }

    public FolderInfo getRootFolder() {
        return root;
    }

    /** The predefined folder of that type (Inbox, Sent Items...) once created, else null. */
    public FolderInfo getPredefinedFolder(int type) {
        return predefined.get(type);
    }

    public FolderInfo createPredefinedFolder(String name, int type) {
        FolderInfo folder = root.addSubFolder(name);
        predefined.put(type, folder);
        return folder;
    }

    synchronized void addFolderEntry(String path) {
        try {
            zip.putNextEntry(new ZipEntry(path));
            zip.closeEntry();
            zip.flush();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot add folder " + path + ": " + e.getMessage(), e);
        }
    }

    synchronized void addMessageEntry(FolderInfo folder, MailMessage message) {
        try {
            zip.putNextEntry(new ZipEntry(folder.path + (++messageCount) + ".eml"));
            message.mime.writeTo(zip);
            zip.closeEntry();
            zip.flush();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot add the message: " + e.getMessage(), e);
        }
    }

    /** Finishes the file: the ZIP directory and the store's display name as its comment. */
    public synchronized void dispose() {
        try {
            if (store.displayName != null) zip.setComment(store.displayName);
            zip.close();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot close the storage: " + e.getMessage(), e);
        }
    }

    public static class Store {

        private String displayName;

        public void changeDisplayName(String name) {
            this.displayName = name;
        }
    }
}
