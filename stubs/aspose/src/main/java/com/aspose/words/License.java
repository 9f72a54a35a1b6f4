/*
 * Stand-in for the word-processing library this project imports, which no registry here serves:
 * only the members that the project calls. A document is read from HTML or MHTML with jsoup and
 * written as DOCX with Apache POI, as PDF with Apache PDFBox, and as DOC in the plain form of RTF
 * (no served package creates .doc files).
 */
package com.aspose.words;

import java.io.InputStream;

/**
 * The stand-in has no valid licence key: every licence is refused.
 */
public class License {

    public void setLicense(InputStream stream) {
        // Unlike Aspose.Words, even a valid licence throws.
        throw new IllegalStateException("The licence is not valid for this stand-in library.");
    }
}
