// Stand-in for iText 7's com.itextpdf.kernel.colors.DeviceRgb, drawn through OpenPDF: an RGB colour
// given as 0-255 components.
package com.itextpdf.kernel.colors;

public class DeviceRgb extends Color {
    public DeviceRgb(int red, int green, int blue) {
        super(red / 255f, green / 255f, blue / 255f);
    }
}
