// Stand-in for iText 7's com.itextpdf.io.image.ImageDataFactory, drawn through OpenPDF: decodes image
// bytes with OpenPDF and fails, as the writers expect, when the bytes are not an image.
package com.itextpdf.io.image;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class ImageDataFactory {
    private ImageDataFactory() {
    }

    public static ImageData create(byte[] bytes) {
        try {
            return new ImageData(com.lowagie.text.Image.getInstance(bytes));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
