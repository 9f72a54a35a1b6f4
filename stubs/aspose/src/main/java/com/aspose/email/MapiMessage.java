/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls. Not filled yet: every member throws.
 */
package com.aspose.email;

public class MapiMessage {

    public static MapiMessage fromMailMessage(MailMessage message, MapiConversionOptions options) {
        throw new UnsupportedOperationException("MAPI conversion is not in this stand-in yet.");
    }

    public void dispose() {
        throw new UnsupportedOperationException("MAPI conversion is not in this stand-in yet.");
    }
}
