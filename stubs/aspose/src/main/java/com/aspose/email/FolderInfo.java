/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls. Not filled yet: every member throws.
 */
package com.aspose.email;

public class FolderInfo {

    public FolderInfo getSubFolder(String name) {
        throw new UnsupportedOperationException("PST writing is not in this stand-in yet.");
    }

    public FolderInfo addSubFolder(String name) {
        throw new UnsupportedOperationException("PST writing is not in this stand-in yet.");
    }

    public void addMessage(MapiMessage message) {
        throw new UnsupportedOperationException("PST writing is not in this stand-in yet.");
    }
}
