// Stand-in for iText 7's com.itextpdf.layout.borders.DashedBorder, drawn through OpenPDF: a line of
// dashes and gaps three widths long each.
package com.itextpdf.layout.borders;

import com.itextpdf.kernel.colors.Color;
import com.lowagie.text.pdf.PdfContentByte;

public class DashedBorder extends Border {
    public DashedBorder(Color color, float width) {
        super(color, width);
    }

    @Override
    void stroke(PdfContentByte canvas, float x1, float y1, float x2, float y2, float outX, float outY,
            float width) {
        canvas.setLineCap(PdfContentByte.LINE_CAP_BUTT);
        canvas.setLineDash(3f * width, 3f * width, 0f);
        line(canvas, x1, y1, x2, y2, width);
    }
}
