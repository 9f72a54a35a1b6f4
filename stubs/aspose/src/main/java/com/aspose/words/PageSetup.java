/*
 * Stand-in for the word-processing library this project imports, which no registry here serves:
 * only the members that the project calls. Not filled yet: loading a document throws.
 */
package com.aspose.words;

public class PageSetup {

    public void setPaperSize(int paperSize) {
        throw new UnsupportedOperationException("Page setup is not in this stand-in yet.");
    }

    public void setLeftMargin(double points) {
        throw new UnsupportedOperationException("Page setup is not in this stand-in yet.");
    }

    public void setRightMargin(double points) {
        throw new UnsupportedOperationException("Page setup is not in this stand-in yet.");
    }

    public void setTopMargin(double points) {
        throw new UnsupportedOperationException("Page setup is not in this stand-in yet.");
    }

    public void setBottomMargin(double points) {
        throw new UnsupportedOperationException("Page setup is not in this stand-in yet.");
    }
}
