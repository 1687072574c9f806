// Stand-in for iText 7's com.itextpdf.layout.borders.DoubleBorder, drawn through OpenPDF: two
// parallel lines, each a third of the width, with a third of the width between them.
package com.itextpdf.layout.borders;

import com.itextpdf.kernel.colors.Color;
import com.lowagie.text.pdf.PdfContentByte;

public class DoubleBorder extends Border {
    public DoubleBorder(Color color, float width) {
        super(color, width);
    }

    @Override
    void stroke(PdfContentByte canvas, float x1, float y1, float x2, float y2, float outX, float outY,
            float width) {
        float third = width / 3f;
        float length = (float) Math.hypot(x2 - x1, y2 - y1);
        if (length == 0f) {
            return;
        }
        float ux = (x2 - x1) / length;
        float uy = (y2 - y1) / length;
        // The outer line runs a third outside the edge and reaches the outer corners; the inner
        // line runs a third inside and stops at the inner corners.
        float ox = outX * third;
        float oy = outY * third;
        float grow = 1.5f * third;
        float shrink = 0.5f * third;
        canvas.setLineCap(PdfContentByte.LINE_CAP_BUTT);
        line(canvas, x1 + ox - ux * grow, y1 + oy - uy * grow, x2 + ox + ux * grow, y2 + oy + uy * grow, third);
        line(canvas, x1 - ox + ux * shrink, y1 - oy + uy * shrink, x2 - ox - ux * shrink, y2 - oy - uy * shrink,
                third);
    }
}
