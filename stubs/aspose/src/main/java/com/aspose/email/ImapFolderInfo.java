/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls, doing the work through Angus Mail (Jakarta Mail).
 */
package com.aspose.email;

/**
 * One folder: its full name joined with '/', whether it holds messages, and its message count
 * (-1 where it was not asked for).
 */
public class ImapFolderInfo {

    private final String name;
    private final boolean selectable;
    private final int totalMessageCount;

    ImapFolderInfo(String name, boolean selectable, int totalMessageCount) {
        this.name = name;
        this.selectable = selectable;
        this.totalMessageCount = totalMessageCount;
    }

    public String getName() {
        return name;
    }

    public boolean getSelectable() {
        return selectable;
    }

    public int getTotalMessageCount() {
        return totalMessageCount;
    }
}
