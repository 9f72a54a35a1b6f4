/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls. Not filled yet: every member throws.
 */
package com.aspose.email;

public class PersonalStorage {

    public static PersonalStorage create(String path, int version) {
        throw new UnsupportedOperationException("PST writing is not in this stand-in yet.");
    }

    public Store getStore() {
        throw new UnsupportedOperationException("PST writing is not in this stand-in yet.");
    }

    public FolderInfo getRootFolder() {
        throw new UnsupportedOperationException("PST writing is not in this stand-in yet.");
    }

    public FolderInfo getPredefinedFolder(int type) {
        throw new UnsupportedOperationException("PST writing is not in this stand-in yet.");
    }

    public FolderInfo createPredefinedFolder(String name, int type) {
        throw new UnsupportedOperationException("PST writing is not in this stand-in yet.");
    }

    public void dispose() {
        throw new UnsupportedOperationException("PST writing is not in this stand-in yet.");
    }

    public static class Store {

        public void changeDisplayName(String name) {
            throw new UnsupportedOperationException("PST writing is not in this stand-in yet.");
        }
    }
}
