/*
 * Stand-in for the word-processing library this project imports, which no registry here serves:
 * only the members that the project calls. Not filled yet: loading a document throws.
 */
package com.aspose.words;

public final class SaveFormat {

    public static final int DOC = 10;
    public static final int DOCX = 20;
    public static final int PDF = 40;

    private SaveFormat() {
    }
}
