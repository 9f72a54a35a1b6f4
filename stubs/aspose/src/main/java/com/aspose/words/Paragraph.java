/*
 * Stand-in for the word-processing library this project imports, which no registry here serves:
 * only the members that the project calls. A document is read from HTML or MHTML with jsoup and
 * written as DOCX with Apache POI, as PDF with Apache PDFBox, and as DOC in the plain form of RTF
 * (no served package creates .doc files).
 */
package com.aspose.words;

/**
 * A paragraph of text; a line break is a newline. Headings are bold.
 */
final class Paragraph {

    final String text;
    final boolean bold;

    Paragraph(String text, boolean bold) {
        this.text = text;
        this.bold = bold;
    }
}
