/*
 * Stand-in for the word-processing library this project imports, which no registry here serves:
 * only the members that the project calls. A document is read from HTML or MHTML with jsoup and
 * written as DOCX with Apache POI, as PDF with Apache PDFBox, and as DOC in the plain form of RTF
 * (no served package creates .doc files).
 */
package com.aspose.words;

public class LoadOptions {

    private int loadFormat;

    public void setLoadFormat(int loadFormat) {
        this.loadFormat = loadFormat;
    }

    int getLoadFormat() {
        return loadFormat;
    }
}
