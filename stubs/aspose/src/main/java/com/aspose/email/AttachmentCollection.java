/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls, doing the work through Angus Mail (Jakarta Mail).
 */
package com.aspose.email;

import java.util.ArrayList;

/**
 * The attachments of one message; clear removes them from the message itself.
 */
public class AttachmentCollection extends ArrayList<Attachment> {

    private final transient MailMessage owner;

    AttachmentCollection(MailMessage owner) {
        this.owner = owner;
    }

    public Attachment get_Item(int index) {
        return get(index);
    }

    @Override
    public void clear() {
        if (isEmpty()) return;
        try {
            for (Attachment attachment : this) {
                attachment.parent.removeBodyPart(attachment.part);
            }
            super.clear();
            owner.saveChanges();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot remove the attachments: " + e.getMessage(), e);
        }
    }
}
