/*
 * Stand-in for the word-processing library this project imports, which no registry here serves:
 * only the members that the project calls. Not filled yet: loading a document throws.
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
