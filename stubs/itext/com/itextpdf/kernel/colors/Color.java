// Stand-in for iText 7's com.itextpdf.kernel.colors.Color, drawn through OpenPDF: an RGB colour that
// converts to the java.awt.Color OpenPDF paints with.
package com.itextpdf.kernel.colors;

public class Color {
    private final float red;
    private final float green;
    private final float blue;

    Color(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /** Bridge to OpenPDF: this colour as AWT paints it. */
    public java.awt.Color toAwtColor() {
        return new java.awt.Color(red, green, blue);
    }

    /** Bridge to OpenPDF: this colour laid over white with the given opacity (0 to 1). */
    public java.awt.Color toAwtColor(float opacity) {
        float a = Math.max(0f, Math.min(1f, opacity));
        return new java.awt.Color(1f - a * (1f - red), 1f - a * (1f - green), 1f - a * (1f - blue));
    }
}
