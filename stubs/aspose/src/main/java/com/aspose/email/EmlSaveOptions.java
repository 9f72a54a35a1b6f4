/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls, doing the work through Angus Mail (Jakarta Mail).
 */
package com.aspose.email;

import java.io.OutputStream;

/**
 * The message as one MIME document (RFC 5322).
 */
public class EmlSaveOptions extends SaveOptions {

    @Override
    void write(MailMessage message, OutputStream stream) throws Exception {
        message.mime.writeTo(stream);
    }
}
