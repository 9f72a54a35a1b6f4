/*
 * Stand-in for the word-processing library this project imports, which no registry here serves:
 * only the members that the project calls. A document is read from HTML or MHTML with jsoup and
 * written as DOCX with Apache POI, as PDF with Apache PDFBox, and as DOC in the plain form of RTF
 * (no served package creates .doc files).
 */
package com.aspose.words;

/**
 * Paper size and margins, in points. Paper sizes of the stand-in: 0 A4 (the default), 1 Letter,
 * 2 Legal, 3 A3, 4 A5.
 */
public class PageSetup {

    private static final float[][] PAPER = { { 595.3f, 841.9f }, { 612f, 792f }, { 612f, 1008f },
            { 841.9f, 1190.6f }, { 419.5f, 595.3f } };

    private int paperSize;
    double leftMargin = 72;
    double rightMargin = 72;
    double topMargin = 72;
    double bottomMargin = 72;

    public void setPaperSize(int paperSize) {
        if (paperSize < 0 || paperSize >= PAPER.length) {
            throw new IllegalArgumentException("Unknown paper size " + paperSize);
        }
        this.paperSize = paperSize;
    }

    public void setLeftMargin(double points) {
        this.leftMargin = points;
    }

    public void setRightMargin(double points) {
        this.rightMargin = points;
    }

    public void setTopMargin(double points) {
        this.topMargin = points;
    }

    public void setBottomMargin(double points) {
        this.bottomMargin = points;
    }

    float width() {
        return PAPER[paperSize][0];
    }

    float height() {
        return PAPER[paperSize][1];
    }
}
