// Stand-in for iText 7's com.itextpdf.layout.borders.SolidBorder, drawn through OpenPDF: one
// continuous line.
package com.itextpdf.layout.borders;

import com.itextpdf.kernel.colors.Color;
import com.lowagie.text.pdf.PdfContentByte;

public class SolidBorder extends Border {
    public SolidBorder(Color color, float width) {
        super(color, width);
    }

    @Override
    void stroke(PdfContentByte canvas, float x1, float y1, float x2, float y2, float outX, float outY,
            float width) {
        // Square caps reach half a width past each end, so the edges of a box meet at the corners.
        canvas.setLineCap(PdfContentByte.LINE_CAP_PROJECTING_SQUARE);
        line(canvas, x1, y1, x2, y2, width);
    }
}
