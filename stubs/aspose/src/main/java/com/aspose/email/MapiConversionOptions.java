/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls. Not filled yet: every member throws.
 */
package com.aspose.email;

public class MapiConversionOptions {

    public static MapiConversionOptions getUnicodeFormat() {
        throw new UnsupportedOperationException("MAPI conversion is not in this stand-in yet.");
    }
}
