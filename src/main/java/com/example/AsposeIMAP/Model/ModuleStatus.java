/*
 * Module subscription states, each carrying a display string and a numeric code. fromString parses
 * either form from raw text and treats null or anything unrecognised as NOT_SUBSCRIBED.
 */
package com.example.AsposeIMAP.Model;

public enum ModuleStatus {

    ACTIVE("Active", 1),
    EXPIRED("Expired", 2),
    NOT_SUBSCRIBED("NotSubscribed", 3);

    private final String stringValue;
    private final int intValue;

    ModuleStatus(String stringValue, int intValue) {
        this.stringValue = stringValue;
        this.intValue = intValue;
    }

    public String getValue() {
        return stringValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static ModuleStatus fromString(String text) {
        if (text == null) return NOT_SUBSCRIBED;

        // Remove surrounding quotes if present
        text = text.replace("\"", "").trim();

        // Try parsing as number first
        try {
            // Quotes and spaces are stripped before parsing, so " \"2\" " yields EXPIRED. A number
            // without a matching code, like 0, continues to the text match and then to the
            // default.
            int val = Integer.parseInt(text);
            for (ModuleStatus status : values()) {
                if (status.intValue == val) return status;
            }
        } catch (NumberFormatException ignored) {
            // Not a number, continue
        }

        // Fallback: match string value
        for (ModuleStatus status : values()) {
            // Only the exact display names match, ignoring case: "notsubscribed" works, while
            // "NOT_SUBSCRIBED" differs by its underscore and reaches the default.
            if (status.stringValue.equalsIgnoreCase(text)) {
                return status;
            }
        }

        return NOT_SUBSCRIBED;
    }
}
