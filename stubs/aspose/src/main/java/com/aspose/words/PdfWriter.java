/*
 * Stand-in for the word-processing library this project imports, which no registry here serves:
 * only the members that the project calls. A document is read from HTML or MHTML with jsoup and
 * written as DOCX with Apache POI, as PDF with Apache PDFBox, and as DOC in the plain form of RTF
 * (no served package creates .doc files).
 */
package com.aspose.words;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Lays a document out into PDF pages with Apache PDFBox: page size and margins from the section's
 * page setup, paragraphs wrapped to the text width, tables as ruled grids.
 */
final class PdfWriter {

    /**
     * All text, headings included, is drawn at this one 10.5-point size, while Aspose.Words
     * renders each paragraph at its own font size.
     */
    private static final float SIZE = 10.5f;
    private static final float LEADING = SIZE * 1.35f;
    private static final float PADDING = 3f;

    private final Document document;
    private final PageSetup setup;
    private final PDDocument pdf = new PDDocument();
    private PDFont regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private PDFont bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    private PDPageContentStream content;
    private float y;

    PdfWriter(Document document) {
        this.document = document;
        // Only the first section's page setup is read, and it is used for every page, while
        // Aspose.Words gives each section its own page setup.
        this.setup = document.getSections().get(0).getPageSetup();
    }

    PdfWriter layout() throws IOException {
        chooseFonts();
        newPage();
        float width = textWidth();
        for (Object block : document.blocks) {
            if (block instanceof Paragraph) {
                Paragraph paragraph = (Paragraph) block;
                PDFont font = paragraph.bold ? bold : regular;
                for (String line : wrap(paragraph.text, font, width)) {
                    if (y - LEADING < (float) setup.bottomMargin) newPage();
                    text(font, (float) setup.leftMargin, y - SIZE, line);
                    y -= LEADING;
                }
                y -= LEADING / 2;
            } else {
                table((Table) block, width);
            }
        }
        content.close();
        content = null;
        return this;
    }

    void save(OutputStream stream) throws IOException {
        pdf.save(stream);
        pdf.close();
    }

    void close() throws IOException {
        pdf.close();
    }

    private float textWidth() {
        return (float) (setup.width() - setup.leftMargin - setup.rightMargin);
    }

    private void newPage() throws IOException {
        if (content != null) content.close();
        PDPage page = new PDPage(new PDRectangle(setup.width(), setup.height()));
        pdf.addPage(page);
        content = new PDPageContentStream(pdf, page);
        y = (float) (setup.height() - setup.topMargin);
    }

    private void text(PDFont font, float x, float baseline, String line) throws IOException {
        content.beginText();
        content.setFont(font, SIZE);
        content.newLineAtOffset(x, baseline);
        content.showText(line);
        content.endText();
    }

    private void table(Table table, float width) throws IOException {
        int columns = table.columns();
        float[] widths = new float[columns];
        float total = 0;
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < table.rows.size(); r++) {
                widths[c] = Math.max(widths[c], textWidth(regular, clean(table.cell(r, c), regular)) + 2 * PADDING + 1);
            }
            total += widths[c];
        }
        if (table.fitToWindow || total > width) {
            for (int c = 0; c < columns; c++) widths[c] = total == 0 ? width / columns : widths[c] * width / total;
        }
        for (int r = 0; r < table.rows.size(); r++) {
            List<List<String>> cells = new ArrayList<>();
            int lines = 1;
            for (int c = 0; c < columns; c++) {
                cells.add(wrap(table.cell(r, c), regular, widths[c] - 2 * PADDING));
                lines = Math.max(lines, cells.get(c).size());
            }
            float height = lines * LEADING + 2 * PADDING;
            if (y - height < (float) setup.bottomMargin) newPage();
            float x = (float) setup.leftMargin;
            for (int c = 0; c < columns; c++) {
                content.addRect(x, y - height, widths[c], height);
                float baseline = y - PADDING - SIZE;
                for (String line : cells.get(c)) {
                    text(regular, x + PADDING, baseline, line);
                    baseline -= LEADING;
                }
                x += widths[c];
            }
            content.stroke();
            y -= height;
        }
        y -= LEADING / 2;
    }

    /** Breaks text into lines that fit the width, at spaces where it can. */
    private List<String> wrap(String text, PDFont font, float width) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String paragraphLine : clean(text, font).split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraphLine.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (textWidth(font, candidate) <= width) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) lines.add(line.toString());
                line.setLength(0);
                for (char c : word.toCharArray()) {
                    if (line.length() > 0 && textWidth(font, line.toString() + c) > width) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    line.append(c);
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }

    private static float textWidth(PDFont font, String text) throws IOException {
        return font.getStringWidth(text) / 1000 * SIZE;
    }

    /** Characters the font has no glyph for become '?'; tabs become spaces. */
    private static String clean(String text, PDFont font) {
        StringBuilder out = new StringBuilder();
        text.codePoints().forEach(cp -> {
            String ch = new String(Character.toChars(cp));
            if (cp == '\n' || cp == ' ') {
                out.append(ch);
            } else if (cp == '\t') {
                out.append("    ");
            } else if (!Character.isISOControl(cp)) {
                out.append(encodable(font, ch) ? ch : "?");
            }
        });
        return out.toString();
    }

    private static boolean encodable(PDFont font, String ch) {
        try {
            font.encode(ch);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Helvetica where it covers all the text; else the default substitution font, when enabled and
     * installed, or another installed Unicode font.
     */
    private void chooseFonts() throws IOException {
        StringBuilder all = new StringBuilder();
        for (Object block : document.blocks) {
            if (block instanceof Paragraph) all.append(((Paragraph) block).text);
            else for (List<String> row : ((Table) block).rows) all.append(String.join("", row));
        }
        String text = all.toString().replaceAll("[\\s\\p{Cntrl}]", "");
        if (clean(text, regular).equals(text) && clean(text, bold).equals(text)) return;
        FontSettings.DefaultFontSubstitution substitution = document.fontSettings.getSubstitutionSettings()
                .getDefaultFontSubstitution();
        List<String> names = new ArrayList<>();
        if (substitution.enabled && substitution.defaultFontName != null) names.add(substitution.defaultFontName);
        names.addAll(List.of("DejaVu Sans", "Noto Sans", "Arial Unicode MS", "Arial"));
        for (String name : names) {
            File file = findFont(name);
            if (file != null) {
                regular = PDType0Font.load(pdf, file);
                // Once a substitute font is loaded, bold paragraphs use this same regular face and
                // lose their bold, while Aspose.Words keeps or emulates bold.
                bold = regular;
                return;
            }
        }
    }

    private static File findFont(String name) {
        String wanted = name.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
        // Fallback fonts are looked for only as .ttf files in these fixed folders, while
        // Aspose.Words reads the system font folders and also takes TrueType collections and
        // OpenType files.
        String[] dirs = { "/usr/share/fonts", "/usr/local/share/fonts", System.getProperty("user.home") + "/.fonts",
                "C:\\Windows\\Fonts", "/Library/Fonts", "/System/Library/Fonts" };
        for (String dir : dirs) {
            File found = findFont(new File(dir), wanted);
            if (found != null) return found;
        }
        return null;
    }

    private static File findFont(File dir, String wanted) {
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File file : files) {
            if (file.isDirectory()) {
                File found = findFont(file, wanted);
                if (found != null) return found;
                continue;
            }
            String fileName = file.getName().toLowerCase();
            if (!fileName.endsWith(".ttf")) continue;
            String base = fileName.substring(0, fileName.length() - 4).replaceAll("[^a-z0-9]", "");
            if (base.equals(wanted) || base.equals(wanted + "regular")) return file;
        }
        return null;
    }
}
