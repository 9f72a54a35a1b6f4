/*
 * Stand-in for the word-processing library this project imports, which no registry here serves:
 * only the members that the project calls. A document is read from HTML or MHTML with jsoup and
 * written as DOCX with Apache POI, as PDF with Apache PDFBox, and as DOC in the plain form of RTF
 * (no served package creates .doc files).
 */
package com.aspose.words;

/**
 * Fonts for PDF output. Where the standard font lacks a glyph of the text, the default font of
 * the substitution settings is used, when enabled and installed.
 */
public class FontSettings {

    private final SubstitutionSettings substitutionSettings = new SubstitutionSettings();

    public SubstitutionSettings getSubstitutionSettings() {
        return substitutionSettings;
    }

    public static class SubstitutionSettings {

        private final DefaultFontSubstitution defaultFontSubstitution = new DefaultFontSubstitution();

        public DefaultFontSubstitution getDefaultFontSubstitution() {
            return defaultFontSubstitution;
        }
    }

    public static class DefaultFontSubstitution {

        String defaultFontName;
        boolean enabled;

        public void setDefaultFontName(String name) {
            this.defaultFontName = name;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
