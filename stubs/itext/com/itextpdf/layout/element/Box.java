// Part of the stand-in for iText 7's layout elements, drawn through OpenPDF: the padding, per-side
// borders and background of a cell (or of a framed paragraph or table), applied to an OpenPDF cell.
// OpenPDF's own cell border stays off; the borders are stroked by a cell event so that solid, dashed
// and double edges of any colour and width can be mixed.
package com.itextpdf.layout.element;

import com.itextpdf.layout.borders.Border;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfPTable;

final class Box {
    static final int TOP = 0;
    static final int RIGHT = 1;
    static final int BOTTOM = 2;
    static final int LEFT = 3;

    final float[] padding = new float[4];
    final Border[] borders = new Border[4];
    java.awt.Color background;

    void setPadding(float value) {
        for (int i = 0; i < 4; i++) {
            padding[i] = value;
        }
    }

    void setBorder(Border border) {
        for (int i = 0; i < 4; i++) {
            borders[i] = border;
        }
    }

    /** True when the box draws nothing and takes no room. */
    boolean isPlain() {
        if (background != null) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (borders[i] != null || padding[i] != 0f) {
                return false;
            }
        }
        return true;
    }

    /** Space taken on one side: the padding plus the half of the border that lies inside the edge. */
    float inset(int side) {
        return padding[side] + (borders[side] != null ? borders[side].getWidth() / 2f : 0f);
    }

    PdfPCell apply(PdfPCell cell) {
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingTop(inset(TOP));
        cell.setPaddingRight(inset(RIGHT));
        cell.setPaddingBottom(inset(BOTTOM));
        cell.setPaddingLeft(inset(LEFT));
        if (background != null) {
            cell.setBackgroundColor(background);
        }
        for (Border border : borders) {
            if (border != null) {
                cell.setCellEvent(new EdgePainter(borders.clone()));
                break;
            }
        }
        return cell;
    }

    /** Strokes the set edges of a cell on the table's line canvas, above all backgrounds. */
    private static final class EdgePainter implements PdfPCellEvent {
        private final Border[] borders;

        EdgePainter(Border[] borders) {
            this.borders = borders;
        }

        @Override
        public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
            PdfContentByte canvas = canvases[PdfPTable.LINECANVAS];
            float l = position.getLeft();
            float r = position.getRight();
            float t = position.getTop();
            float b = position.getBottom();
            if (borders[TOP] != null) {
                borders[TOP].drawEdge(canvas, l, t, r, t, 0f, 1f);
            }
            if (borders[RIGHT] != null) {
                borders[RIGHT].drawEdge(canvas, r, t, r, b, 1f, 0f);
            }
            if (borders[BOTTOM] != null) {
                borders[BOTTOM].drawEdge(canvas, l, b, r, b, 0f, -1f);
            }
            if (borders[LEFT] != null) {
                borders[LEFT].drawEdge(canvas, l, b, l, t, -1f, 0f);
            }
        }
    }
}
