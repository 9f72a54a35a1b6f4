/*
 * Stand-in for the word-processing library this project imports, which no registry here serves:
 * only the members that the project calls. Not filled yet: loading a document throws.
 */
package com.aspose.words;

import java.io.InputStream;
import java.io.OutputStream;

public class Document {

    public Document(InputStream stream, LoadOptions options) {
        throw new UnsupportedOperationException("Documents are not in this stand-in yet.");
    }

    public void setFontSettings(FontSettings settings) {
        throw new UnsupportedOperationException("Documents are not in this stand-in yet.");
    }

    public NodeCollection<Section> getSections() {
        throw new UnsupportedOperationException("Documents are not in this stand-in yet.");
    }

    @SuppressWarnings("rawtypes")
    public NodeCollection getChildNodes(int nodeType, boolean deep) {
        throw new UnsupportedOperationException("Documents are not in this stand-in yet.");
    }

    public void updatePageLayout() {
        throw new UnsupportedOperationException("Documents are not in this stand-in yet.");
    }

    public void save(OutputStream stream, int saveFormat) {
        throw new UnsupportedOperationException("Documents are not in this stand-in yet.");
    }
}
