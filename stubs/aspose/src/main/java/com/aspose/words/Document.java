/*
 * Stand-in for the word-processing library this project imports, which no registry here serves:
 * only the members that the project calls. A document is read from HTML or MHTML with jsoup and
 * written as DOCX with Apache POI, as PDF with Apache PDFBox, and as DOC in the plain form of RTF
 * (no served package creates .doc files).
 */
package com.aspose.words;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * A document of one section: paragraphs and tables, read from the HTML page of an MHTML file.
 */
public class Document {

    final List<Object> blocks = new ArrayList<>();
    private final NodeCollection<Section> sections = new NodeCollection<>();
    FontSettings fontSettings = new FontSettings();
    private PdfWriter laidOut;
    private final StringBuilder text = new StringBuilder();

    public Document(InputStream stream, LoadOptions options) {
        // Only MHTML loads in this stub, while the library's constructor also reads DOCX, HTML,
        // RTF and many other formats.
        if (options.getLoadFormat() != LoadFormat.MHTML) {
            throw new UnsupportedOperationException("The stand-in loads MHTML only.");
        }
        try {
            Part page = htmlPart(new MimeMessage(Session.getInstance(new Properties()), stream));
            if (page == null) throw new IllegalArgumentException("The MHTML file has no HTML page.");
            // Only text, line breaks, bold for headings and table cell text survive here, while
            // the library keeps images, styles, lists and links as document nodes.
            read(Jsoup.parse(String.valueOf(page.getContent())).body(), false, false);
            flush(false);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the document: " + e.getMessage(), e);
        }
        sections.add(new Section());
    }

    private static Part htmlPart(Part part) throws Exception {
        if (part.isMimeType("text/html")) return part;
        if (!part.isMimeType("multipart/*")) return null;
        Multipart multipart = (Multipart) part.getContent();
        for (int i = 0; i < multipart.getCount(); i++) {
            Part found = htmlPart(multipart.getBodyPart(i));
            if (found != null) return found;
        }
        return null;
    }

    private void read(Element element, boolean bold, boolean pre) {
        for (Node node : element.childNodes()) {
            if (node instanceof TextNode) {
                text.append(pre ? ((TextNode) node).getWholeText() : ((TextNode) node).text());
                continue;
            }
            if (!(node instanceof Element)) continue;
            Element child = (Element) node;
            String tag = child.normalName();
            if (tag.equals("script") || tag.equals("style") || tag.equals("head") || tag.equals("title")) {
                continue;
            } else if (tag.equals("br")) {
                text.append('\n');
            } else if (tag.equals("table")) {
                flush(bold);
                blocks.add(table(child));
            } else if (child.isBlock()) {
                flush(bold);
                boolean heading = tag.matches("h[1-6]");
                read(child, bold || heading, pre || tag.equals("pre") || child.attr("style").contains("pre-wrap"));
                flush(bold || heading);
            } else {
                read(child, bold, pre);
            }
        }
    }

    private void flush(boolean bold) {
        String paragraph = text.toString().replaceAll("[ \\t]*\\n[ \\t]*", "\n").strip();
        text.setLength(0);
        if (!paragraph.isEmpty()) blocks.add(new Paragraph(paragraph, bold));
    }

    private static Table table(Element element) {
        Table table = new Table();
        List<Element> rows = new ArrayList<>();
        for (Element child : element.children()) {
            if (child.normalName().equals("tr")) rows.add(child);
            else if (child.normalName().matches("thead|tbody|tfoot")) rows.addAll(child.children());
        }
        for (Element row : rows) {
            List<String> cells = new ArrayList<>();
            for (Element cell : row.children()) {
                if (cell.normalName().matches("td|th")) cells.add(cell.text());
            }
            if (!cells.isEmpty()) table.rows.add(cells);
        }
        return table;
    }

    public void setFontSettings(FontSettings settings) {
        this.fontSettings = settings;
    }

    public NodeCollection<Section> getSections() {
        return sections;
    }

    /** The tables of the document (a table inside a table cell is part of that cell's text). */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public NodeCollection getChildNodes(int nodeType, boolean deep) {
        NodeCollection nodes = new NodeCollection();
        // Only NodeType.TABLE yields nodes here, and deep is ignored, so any other type gives an
        // empty collection, unlike the library, which returns nodes of whatever type is asked for.
        if (nodeType == NodeType.TABLE) {
            for (Object block : blocks) {
                if (block instanceof Table) nodes.add(block);
            }
        }
        return nodes;
    }

    /** Lays the document out into PDF pages, with the page setup and table fitting as they are now. */
    public void updatePageLayout() {
        try {
            if (laidOut != null) laidOut.close();
            laidOut = new PdfWriter(this).layout();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot lay the document out: " + e.getMessage(), e);
        }
    }

    public void save(OutputStream stream, int saveFormat) {
        try {
            if (saveFormat == SaveFormat.DOCX) {
                DocxWriter.write(this, stream);
            } else if (saveFormat == SaveFormat.DOC) {
                // DOC comes out as RTF bytes in this stub, not the binary Word 97-2003 format that
                // the library writes for this save format.
                RtfWriter.write(this, stream);
            } else if (saveFormat == SaveFormat.PDF) {
                if (laidOut == null) updatePageLayout();
                laidOut.save(stream);
                laidOut = null;
            } else {
                throw new UnsupportedOperationException("The stand-in does not save format " + saveFormat);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot save the document: " + e.getMessage(), e);
        }
    }
}
