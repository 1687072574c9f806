// Stand-in for iText 7's com.itextpdf.layout.borders.Border, drawn through OpenPDF: a coloured edge
// of a given width, stroked on an OpenPDF canvas by the cell event of the layout elements.
package com.itextpdf.layout.borders;

import com.itextpdf.kernel.colors.Color;
import com.lowagie.text.pdf.PdfContentByte;

public abstract class Border {
    /** No border: an edge set to this is left undrawn. */
    public static final Border NO_BORDER = null;

    private final Color color;
    private final float width;

    Border(Color color, float width) {
        this.color = color;
        this.width = width;
    }

    /** Bridge to OpenPDF: the colour. */
    public Color getColor() {
        return color;
    }

    /** Bridge to OpenPDF: the width in points. */
    public float getWidth() {
        return width;
    }

    /**
     * Bridge to OpenPDF: strokes this border along one edge of a box, from (x1, y1) to (x2, y2),
     * centred on the edge; (outX, outY) is the unit vector pointing out of the box.
     */
    public void drawEdge(PdfContentByte canvas, float x1, float y1, float x2, float y2, float outX, float outY) {
        canvas.saveState();
        canvas.setColorStroke(color.toAwtColor());
        stroke(canvas, x1, y1, x2, y2, outX, outY, width);
        canvas.restoreState();
    }

    abstract void stroke(PdfContentByte canvas, float x1, float y1, float x2, float y2, float outX, float outY,
            float width);

    static void line(PdfContentByte canvas, float x1, float y1, float x2, float y2, float lineWidth) {
        canvas.setLineWidth(lineWidth);
        canvas.moveTo(x1, y1);
        canvas.lineTo(x2, y2);
        canvas.stroke();
    }
}
