/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls. Not filled yet: every member throws.
 */
package com.aspose.email;

import java.io.OutputStream;

public class MhtSaveOptions extends SaveOptions {

    public void setSaveAttachments(boolean saveAttachments) {
        throw new UnsupportedOperationException("MHT saving is not in this stand-in yet.");
    }

    public void setMhtFormatOptions(int options) {
        throw new UnsupportedOperationException("MHT saving is not in this stand-in yet.");
    }

    @Override
    void write(MailMessage message, OutputStream stream) {
        throw new UnsupportedOperationException("MHT saving is not in this stand-in yet.");
    }
}
