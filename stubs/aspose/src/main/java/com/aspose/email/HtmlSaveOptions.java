/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls, doing the work through Angus Mail (Jakarta Mail) and jsoup.
 */
package com.aspose.email;

import jakarta.mail.Address;
import jakarta.mail.Message;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The message as one HTML page: a header block (From, Sent, To, Cc, Subject) where the format
 * options ask for it, then the HTML body, or the plain body where there is none.
 */
public class HtmlSaveOptions extends SaveOptions {

    /** Format option bit that asks for the header block. */
    static final int WRITE_HEADER = 1;

    private int htmlFormatOptions;

    public void setHtmlFormatOptions(int options) {
        this.htmlFormatOptions = options;
    }

    @Override
    void write(MailMessage message, OutputStream stream) throws Exception {
        Document page = render(message, (htmlFormatOptions & WRITE_HEADER) != 0);
        stream.write(page.outerHtml().getBytes(message.bodyEncoding));
    }

    static Document render(MailMessage message, boolean header) throws Exception {
        String html = message.getHtmlBody();
        Document page = Jsoup.parse(html == null ? "" : html);
        if (html == null) {
            String text = message.getBody();
            page.body().appendElement("div").attr("style", "white-space: pre-wrap").text(text == null ? "" : text);
        }
        String subject = message.getSubject();
        if (page.title().isEmpty() && subject != null) page.title(subject);
        if (header) {
            Element table = page.body().prependElement("table").addClass("mail-header");
            table.after("<hr>");
            String sent = message.getDate() == null ? null
                    : new SimpleDateFormat("EEEE, MMMM d, yyyy h:mm a", Locale.ENGLISH).format(message.getDate());
            Address[] ccList = message.mime.getRecipients(Message.RecipientType.CC);
            String cc = ccList == null ? null : MailMessage.addresses(ccList);
            String[][] rows = { { "From:", message.getFrom() }, { "Sent:", sent }, { "To:", message.getTo() },
                    { "Cc:", cc }, { "Subject:", subject } };
            for (String[] row : rows) {
                if (row[1] == null) continue;
                Element tr = table.appendElement("tr");
                tr.appendElement("th").attr("align", "left").text(row[0]);
                tr.appendElement("td").text(row[1]);
            }
        }
        page.charset(message.bodyEncoding);
        // Written as it stands: pretty-printing would fold the lines of a plain-text body.
        page.outputSettings().prettyPrint(false);
        return page;
    }
}
