package com.example.AsposeIMAP.DTO;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One folder of an account's tree; fullPath is the slash-joined path from the root.
 */
@Data
public class FolderNode {
    private String name;
    private String fullPath;
    private int messageCount;
    private boolean selectable;
    /**
     * Starts empty rather than null, so a leaf folder is serialised with an empty children list.
     */
    private List<FolderNode> children = new ArrayList<>();

    public FolderNode(String name, String fullPath, int messageCount, boolean selectable) {
        this.name = name;
        this.fullPath = fullPath;
        this.messageCount = messageCount;
        this.selectable = selectable;
    }
}
