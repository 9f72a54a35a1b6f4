/*
 * Stand-in for the word-processing library this project imports, which no registry here serves:
 * only the members that the project calls. A document is read from HTML or MHTML with jsoup and
 * written as DOCX with Apache POI, as PDF with Apache PDFBox, and as DOC in the plain form of RTF
 * (no served package creates .doc files).
 */
package com.aspose.words;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a document for .doc files: as RTF, which word processors open as a .doc.
 */
final class RtfWriter {

    private RtfWriter() {
    }

    static void write(Document document, OutputStream stream) throws IOException {
        // Every page takes the first section's setup, as in the PDF output.
        PageSetup setup = document.getSections().get(0).getPageSetup();
        StringBuilder rtf = new StringBuilder("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fswiss Arial;}}\\fs21\n");
        rtf.append("\\paperw").append(twips(setup.width())).append("\\paperh").append(twips(setup.height()))
                .append("\\margl").append(twips(setup.leftMargin)).append("\\margr").append(twips(setup.rightMargin))
                .append("\\margt").append(twips(setup.topMargin)).append("\\margb").append(twips(setup.bottomMargin))
                .append('\n');
        int textWidth = twips(setup.width() - setup.leftMargin - setup.rightMargin);
        for (Object block : document.blocks) {
            if (block instanceof Paragraph) {
                Paragraph paragraph = (Paragraph) block;
                rtf.append("\\pard").append(paragraph.bold ? "\\b " : "\\b0 ")
                        .append(escape(paragraph.text)).append("\\par\n");
            } else {
                Table table = (Table) block;
                int columns = table.columns();
                // Without fit-to-window, each column is the same width, at most 2880 twips, rather
                // than sized to its text.
                int cellWidth = table.fitToWindow ? textWidth / columns : Math.min(textWidth / columns, 2880);
                for (int r = 0; r < table.rows.size(); r++) {
                    rtf.append("\\trowd\\trgaph108");
                    for (int c = 1; c <= columns; c++) {
                        rtf.append("\\clbrdrt\\brdrs\\clbrdrl\\brdrs\\clbrdrb\\brdrs\\clbrdrr\\brdrs\\cellx")
                                .append(cellWidth * c);
                    }
                    rtf.append('\n');
                    for (int c = 0; c < columns; c++) {
                        rtf.append("\\pard\\intbl\\b0 ").append(escape(table.cell(r, c))).append("\\cell\n");
                    }
                    rtf.append("\\row\n");
                }
                rtf.append("\\pard\\par\n");
            }
        }
        rtf.append("}\n");
        stream.write(rtf.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static int twips(double points) {
        return (int) Math.round(points * 20);
    }

    /** RTF escapes; characters past ASCII as \\uN? and line breaks as \\line. */
    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == '{' || c == '}') out.append('\\').append(c);
            else if (c == '\n') out.append("\\line ");
            else if (c < 0x20) out.append(' ');
            else if (c < 0x80) out.append(c);
            else out.append("\\u").append((int) (short) c).append('?');
        }
        return out.toString();
    }
}
