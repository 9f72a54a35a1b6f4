/*
 * Stand-in for the mail library this project imports, which no registry here serves. No Java
 * package writes Outlook .pst files, so this is a plain stand-in: the "PST" is a ZIP file with a
 * folder entry for each PST folder and an .eml entry for each message, written as messages are
 * added so the file grows with them. Only the members that the project calls.
 */
package com.aspose.email;

/**
 * A message ready for a PersonalStorage folder.
 */
public class MapiMessage {

    final MailMessage message;

    private MapiMessage(MailMessage message) {
        this.message = message;
    }

    public static MapiMessage fromMailMessage(MailMessage message, MapiConversionOptions options) {
        return new MapiMessage(message);
    }

    /**
     * Empty here, unlike Aspose.Email, which frees resources.
     */
    public void dispose() {
    }
}
