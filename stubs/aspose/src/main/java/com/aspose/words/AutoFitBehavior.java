/*
 * Stand-in for the word-processing library this project imports, which no registry here serves:
 * only the members that the project calls. Not filled yet: loading a document throws.
 */
package com.aspose.words;

public final class AutoFitBehavior {

    public static final int AUTO_FIT_TO_WINDOW = 2;

    private AutoFitBehavior() {
    }
}
