// Stand-in for iText 7's com.itextpdf.kernel.colors.ColorConstants, drawn through OpenPDF: the named
// colours the PDF writers use.
package com.itextpdf.kernel.colors;

public final class ColorConstants {
    public static final Color BLACK = new DeviceRgb(0, 0, 0);
    public static final Color DARK_GRAY = new DeviceRgb(64, 64, 64);
    public static final Color GRAY = new DeviceRgb(128, 128, 128);
    public static final Color LIGHT_GRAY = new DeviceRgb(192, 192, 192);
    public static final Color WHITE = new DeviceRgb(255, 255, 255);

    private ColorConstants() {
    }
}
