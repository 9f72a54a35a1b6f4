/*
 * Stand-in for the word-processing library this project imports, which no registry here serves:
 * only the members that the project calls. A document is read from HTML or MHTML with jsoup and
 * written as DOCX with Apache POI, as PDF with Apache PDFBox, and as DOC in the plain form of RTF
 * (no served package creates .doc files).
 */
package com.aspose.words;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;

/**
 * Writes a document as DOCX with Apache POI.
 */
final class DocxWriter {

    private DocxWriter() {
    }

    static void write(Document document, OutputStream stream) throws IOException {
        try (XWPFDocument docx = new XWPFDocument()) {
            PageSetup setup = document.getSections().get(0).getPageSetup();
            CTSectPr section = docx.getDocument().getBody().addNewSectPr();
            CTPageSz size = section.addNewPgSz();
            size.setW(twips(setup.width()));
            size.setH(twips(setup.height()));
            CTPageMar margins = section.addNewPgMar();
            margins.setLeft(twips(setup.leftMargin));
            margins.setRight(twips(setup.rightMargin));
            margins.setTop(twips(setup.topMargin));
            margins.setBottom(twips(setup.bottomMargin));

            // Only paragraph text, bold and table cell text reach the DOCX; Aspose.Words keeps the
            // rest of the loaded formatting too.
            for (Object block : document.blocks) {
                if (block instanceof Paragraph) {
                    Paragraph paragraph = (Paragraph) block;
                    XWPFRun run = docx.createParagraph().createRun();
                    run.setBold(paragraph.bold);
                    String[] lines = paragraph.text.split("\n");
                    for (int i = 0; i < lines.length; i++) {
                        if (i > 0) run.addBreak();
                        run.setText(lines[i]);
                    }
                } else {
                    Table table = (Table) block;
                    List<List<String>> rows = table.rows;
                    if (rows.isEmpty()) continue;
                    XWPFTable docxTable = docx.createTable(rows.size(), table.columns());
                    for (int r = 0; r < rows.size(); r++) {
                        for (int c = 0; c < table.columns(); c++) {
                            docxTable.getRow(r).getCell(c).setText(table.cell(r, c));
                        }
                    }
                    if (table.fitToWindow) docxTable.setWidth("100%");
                    XWPFParagraph after = docx.createParagraph();
                    after.setSpacingAfter(0);
                }
            }
            docx.write(stream);
        }
    }

    private static BigInteger twips(double points) {
        return BigInteger.valueOf(Math.round(points * 20));
    }
}
