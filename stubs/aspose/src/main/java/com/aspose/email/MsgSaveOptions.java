/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls. Not filled yet: every member throws.
 */
package com.aspose.email;

import java.io.OutputStream;

public class MsgSaveOptions extends SaveOptions {

    @Override
    void write(MailMessage message, OutputStream stream) {
        throw new UnsupportedOperationException("MSG saving is not in this stand-in yet.");
    }
}
