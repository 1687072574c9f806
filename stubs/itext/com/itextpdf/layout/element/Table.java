// Stand-in for iText 7's com.itextpdf.layout.element.Table, drawn through OpenPDF: an OpenPDF table
// with the given relative column widths, header rows repeated on each page, and any short last row
// completed with empty cells. A table border or background frames it in a one-cell OpenPDF table.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.property.UnitValue;
import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import java.util.ArrayList;
import java.util.List;

public class Table extends StyledBlock {
    private final float[] columnWidths;
    private final boolean percentColumns;
    private final List<Cell> headerCells = new ArrayList<>();
    private final List<Cell> cells = new ArrayList<>();
    private final Box frame = new Box();
    private Float widthPercent;
    private float marginTop;
    private float marginBottom;
    private boolean keepTogether;

    /** Column widths in points; without a set width the table is their sum wide. */
    public Table(float[] pointColumnWidths) {
        this.columnWidths = pointColumnWidths.clone();
        this.percentColumns = false;
    }

    /** Column widths as percentages of the table's width. */
    public Table(UnitValue[] columnWidths) {
        this.columnWidths = new float[columnWidths.length];
        for (int i = 0; i < columnWidths.length; i++) {
            this.columnWidths[i] = columnWidths[i].getValue();
        }
        this.percentColumns = true;
    }

    /** The table spans the full width, the column widths keeping their proportions. */
    public Table useAllAvailableWidth() {
        this.widthPercent = 100f;
        return this;
    }

    public Table setWidth(UnitValue width) {
        this.widthPercent = width.getValue();
        return this;
    }

    public Table setFontSize(float fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public Table setBorder(Border border) {
        frame.setBorder(border);
        return this;
    }

    public Table setBackgroundColor(Color color) {
        frame.background = color.toAwtColor();
        return this;
    }

    public Table setMarginTop(float margin) {
        this.marginTop = margin;
        return this;
    }

    public Table setMarginBottom(float margin) {
        this.marginBottom = margin;
        return this;
    }

    public Table setKeepTogether(boolean keepTogether) {
        this.keepTogether = keepTogether;
        return this;
    }

    public Table addHeaderCell(Cell cell) {
        headerCells.add(cell);
        return this;
    }

    public Table addCell(Cell cell) {
        cells.add(cell);
        return this;
    }

    @Override
    List<Element> toOpenPdf(TextStyle inherited) {
        TextStyle style = resolve(inherited);
        PdfPTable table = new PdfPTable(columnWidths);
        float sum = 0f;
        for (float w : columnWidths) {
            sum += w;
        }
        if (widthPercent != null) {
            table.setWidthPercentage(widthPercent);
        } else if (percentColumns) {
            table.setWidthPercentage(Math.min(sum, 100f));
        } else {
            table.setTotalWidth(sum);
            table.setLockedWidth(true);
        }
        int headerColumns = 0;
        for (Cell cell : headerCells) {
            table.addCell(cell.toPdfCell(style));
            headerColumns += cell.colspan;
        }
        table.setHeaderRows((headerColumns + columnWidths.length - 1) / columnWidths.length);
        for (Cell cell : cells) {
            table.addCell(cell.toPdfCell(style));
        }
        // A short last row is kept, filled out with cells that draw nothing.
        table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        table.completeRow();

        PdfPTable outer = table;
        if (!frame.isPlain()) {
            outer = new PdfPTable(1);
            if (table.isLockedWidth()) {
                outer.setTotalWidth(sum + frame.inset(Box.LEFT) + frame.inset(Box.RIGHT));
                outer.setLockedWidth(true);
            } else {
                outer.setWidthPercentage(table.getWidthPercentage());
                table.setWidthPercentage(100f);
            }
            PdfPCell holder = frame.apply(new PdfPCell());
            holder.addElement(table);
            outer.addCell(holder);
        }
        outer.setSpacingBefore(marginTop);
        outer.setSpacingAfter(marginBottom);
        outer.setKeepTogether(keepTogether);
        return List.of(outer);
    }
}
