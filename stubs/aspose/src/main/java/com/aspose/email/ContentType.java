/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls, doing the work through Angus Mail (Jakarta Mail).
 */
package com.aspose.email;

public class ContentType {

    private final String mediaType;

    ContentType(String mediaType) {
        this.mediaType = mediaType.toLowerCase();
    }

    /** The type and subtype, such as "application/pdf". */
    public String getMediaType() {
        return mediaType;
    }
}
