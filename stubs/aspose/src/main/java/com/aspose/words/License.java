/*
 * Stand-in for the word-processing library this project imports, which no registry here serves:
 * only the members that the project calls. Not filled yet: loading a document throws.
 */
package com.aspose.words;

import java.io.InputStream;

/**
 * The stand-in has no valid licence key: every licence is refused.
 */
public class License {

    public void setLicense(InputStream stream) {
        throw new IllegalStateException("The licence is not valid for this stand-in library.");
    }
}
