/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls, doing the work through Angus Mail (Jakarta Mail).
 */
package com.aspose.email;

import java.io.InputStream;

/**
 * The stand-in has no valid licence key: every licence is refused.
 */
public class License {

    /**
     * Every stream is refused here, a valid licence too, unlike Aspose.Email, which applies a
     * valid licence.
     */
    public void setLicense(InputStream stream) {
        throw new IllegalStateException("The licence is not valid for this stand-in library.");
    }
}
