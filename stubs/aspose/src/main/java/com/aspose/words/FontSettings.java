/*
 * Stand-in for the word-processing library this project imports, which no registry here serves:
 * only the members that the project calls. Not filled yet: loading a document throws.
 */
package com.aspose.words;

public class FontSettings {

    public SubstitutionSettings getSubstitutionSettings() {
        throw new UnsupportedOperationException("Font settings are not in this stand-in yet.");
    }

    public static class SubstitutionSettings {

        public DefaultFontSubstitution getDefaultFontSubstitution() {
            throw new UnsupportedOperationException("Font settings are not in this stand-in yet.");
        }
    }

    public static class DefaultFontSubstitution {

        public void setDefaultFontName(String name) {
            throw new UnsupportedOperationException("Font settings are not in this stand-in yet.");
        }

        public void setEnabled(boolean enabled) {
            throw new UnsupportedOperationException("Font settings are not in this stand-in yet.");
        }
    }
}
