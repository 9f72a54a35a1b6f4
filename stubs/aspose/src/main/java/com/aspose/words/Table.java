/*
 * Stand-in for the word-processing library this project imports, which no registry here serves:
 * only the members that the project calls. A document is read from HTML or MHTML with jsoup and
 * written as DOCX with Apache POI, as PDF with Apache PDFBox, and as DOC in the plain form of RTF
 * (no served package creates .doc files).
 */
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

/**
 * A table: rows of cell texts. Fitted to the window, it spans the width between the margins;
 * otherwise each column is as wide as its text, up to that width.
 */
public class Table {

    final List<List<String>> rows = new ArrayList<>();
    boolean fitToWindow;

    /**
     * Fixed column widths get text-sized columns here, unlike the library.
     */
    public void autoFit(int behavior) {
        fitToWindow = behavior == AutoFitBehavior.AUTO_FIT_TO_WINDOW;
    }

    int columns() {
        int columns = 1;
        for (List<String> row : rows) columns = Math.max(columns, row.size());
        return columns;
    }

    String cell(int row, int column) {
        List<String> cells = rows.get(row);
        return column < cells.size() ? cells.get(column) : "";
    }
}
