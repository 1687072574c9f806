// Stand-in for iText 7's com.itextpdf.kernel.geom.PageSize, drawn through OpenPDF: a page width and
// height in points, turned into an OpenPDF page rectangle by the layout Document.
package com.itextpdf.kernel.geom;

public class PageSize {
    /** ISO A4, 210 x 297 mm, in whole points. */
    public static final PageSize A4 = new PageSize(595, 842);

    private final float width;
    private final float height;

    public PageSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
