/*
 * Stand-in for the mail library this project imports, which no registry here serves. No Java
 * package writes Outlook .pst files, so this is a plain stand-in: the "PST" is a ZIP file with a
 * folder entry for each PST folder and an .eml entry for each message, written as messages are
 * added so the file grows with them. Only the members that the project calls.
 */
package com.aspose.email;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A folder of a PersonalStorage: a path inside the ZIP.
 */
public class FolderInfo {

    private final PersonalStorage storage;
    final String path;
    private final Map<String, FolderInfo> subFolders = new LinkedHashMap<>();

    FolderInfo(PersonalStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** The sub-folder of that name, case ignored, or null. */
    public FolderInfo getSubFolder(String name) {
        for (Map.Entry<String, FolderInfo> entry : subFolders.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) return entry.getValue();
        }
        return null;
    }

    public FolderInfo addSubFolder(String name) {
        FolderInfo folder = new FolderInfo(storage, path + name + "/");
        storage.addFolderEntry(folder.path);
        subFolders.put(name, folder);
        return folder;
    }

    /** Writes the message into the file at once, as an .eml entry in this folder. */
    public void addMessage(MapiMessage message) {
        storage.addMessageEntry(this, message.message);
    }
}
