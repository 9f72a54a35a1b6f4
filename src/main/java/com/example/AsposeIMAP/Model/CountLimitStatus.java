/*
 * Status enum in which each constant has a display string and a numeric code. fromString accepts
 * either form as raw text, possibly wrapped in quotes, and maps null or unrecognised input to
 * FAILED rather than throwing.
 */
package com.example.AsposeIMAP.Model;

public enum CountLimitStatus {

    SUCCESS("Success", 1),
    EXIST("Exist", 2),
    FAILED("Failed", 3);

    private final String stringValue;
    private final int intValue;

    CountLimitStatus(String stringValue, int intValue) {
        this.stringValue = stringValue;
        this.intValue = intValue;
    }

    public String getValue() {
        return stringValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static CountLimitStatus fromString(String text) {
        if (text == null) return FAILED;

        // Remove surrounding quotes if present
        text = text.replace("\"", "").trim();

        // Try parsing as number first
        try {
            // Numeric codes are tried first: "\"2\"" becomes 2 and returns EXIST. A number with no
            // matching code, such as 9, falls through to the name match and ends at FAILED.
            int val = Integer.parseInt(text);
            for (CountLimitStatus status : values()) {
                if (status.intValue == val) return status;
            }
        } catch (NumberFormatException ignored) {
            // Not a number, continue
        }

        // Fallback: match string value
        for (CountLimitStatus status : values()) {
            // The match ignores case, so "success" returns SUCCESS. An empty or blank input
            // matches nothing and reaches the default.
            if (status.stringValue.equalsIgnoreCase(text)) {
                return status;
            }
        }

        return FAILED;
    }
}
