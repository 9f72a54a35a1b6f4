/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls, doing the work through Angus Mail (Jakarta Mail).
 */
package com.aspose.email;

import java.io.OutputStream;

/**
 * How MailMessage.save writes a message; each format is a subclass.
 */
public abstract class SaveOptions {

    abstract void write(MailMessage message, OutputStream stream) throws Exception;

    public static EmlSaveOptions getDefaultEml() {
        return new EmlSaveOptions();
    }

    public static HtmlSaveOptions getDefaultHtml() {
        return new HtmlSaveOptions();
    }

    public static MhtSaveOptions getDefaultMhtml() {
        return new MhtSaveOptions();
    }

    public static MsgSaveOptions getDefaultMsgUnicode() {
        return new MsgSaveOptions();
    }
}
