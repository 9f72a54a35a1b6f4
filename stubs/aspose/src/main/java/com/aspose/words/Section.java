/*
 * Stand-in for the word-processing library this project imports, which no registry here serves:
 * only the members that the project calls. Not filled yet: loading a document throws.
 */
package com.aspose.words;

public class Section {

    public PageSetup getPageSetup() {
        throw new UnsupportedOperationException("Sections are not in this stand-in yet.");
    }
}
