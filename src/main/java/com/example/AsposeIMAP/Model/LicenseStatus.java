/*
 * License states, each with a display string and a numeric code. fromString parses either form
 * from raw text and falls back to DEMO for null or unknown input.
 */
package com.example.AsposeIMAP.Model;

public enum LicenseStatus {

    DEMO("Demo", 1),
    DEMO_EXPIRED("DemoExpired", 2),
    PROFESSIONAL("Professional", 3);

    private final String stringValue;
    private final int intValue;

    LicenseStatus(String stringValue, int intValue) {
        this.stringValue = stringValue;
        this.intValue = intValue;
    }

    public String getValue() {
        return stringValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static LicenseStatus fromString(String text) {
        if (text == null) return DEMO;

        // Remove surrounding quotes if present
        text = text.replace("\"", "").trim();

        // Try parsing as number first
        try {
            // A quoted code like "\"3\"" gives PROFESSIONAL. An out-of-range number such as 7 is
            // then compared as text, matches no name and falls to DEMO.
            int val = Integer.parseInt(text);
            for (LicenseStatus status : values()) {
                if (status.intValue == val) return status;
            }
        } catch (NumberFormatException ignored) {
            // Not a number, continue
        }

        // Fallback: match string value
        for (LicenseStatus status : values()) {
            // Names are compared as written, ignoring case. "DEMO_EXPIRED" does not equal
            // "DemoExpired" because of the underscore, so that input returns DEMO.
            if (status.stringValue.equalsIgnoreCase(text)) {
                return status;
            }
        }

        return DEMO;
    }
}
