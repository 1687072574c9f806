// Stand-in for iText 7's com.itextpdf.kernel.pdf.canvas.draw.SolidLine, drawn through OpenPDF: the
// width and colour of the rule a layout LineSeparator draws with OpenPDF's line separator.
package com.itextpdf.kernel.pdf.canvas.draw;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.ColorConstants;

public class SolidLine {
    private final float lineWidth;
    private Color color = ColorConstants.BLACK;

    public SolidLine(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
