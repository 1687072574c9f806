// Stand-in for iText 7's com.itextpdf.io.image.ImageData, drawn through OpenPDF: a decoded image held
// as an OpenPDF image, copied for every use so one image can be placed at several sizes.
package com.itextpdf.io.image;

public class ImageData {
    private final com.lowagie.text.Image image;

    ImageData(com.lowagie.text.Image image) {
        this.image = image;
    }

    /** Bridge to OpenPDF: a fresh copy of the decoded image. */
    public com.lowagie.text.Image toOpenPdfImage() {
        return com.lowagie.text.Image.getInstance(image);
    }
}
