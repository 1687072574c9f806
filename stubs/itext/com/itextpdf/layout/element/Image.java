// Stand-in for iText 7's com.itextpdf.layout.element.Image, drawn through OpenPDF: an OpenPDF image
// scaled, aligned and bordered as asked. In a cell it sits in a table exactly its own size, since
// OpenPDF would otherwise stretch it to the cell's width.
package com.itextpdf.layout.element;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.property.HorizontalAlignment;
import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

public class Image {
    private final ImageData data;
    private Float width;
    private Float height;
    private float[] fitBox;
    private HorizontalAlignment horizontalAlignment;
    private Border border;

    public Image(ImageData data) {
        this.data = data;
    }

    /** Scales the image, keeping its proportions, to the largest size within the box. */
    public Image scaleToFit(float fitWidth, float fitHeight) {
        this.fitBox = new float[] {fitWidth, fitHeight};
        return this;
    }

    public Image setWidth(float width) {
        this.width = width;
        return this;
    }

    public Image setHeight(float height) {
        this.height = height;
        return this;
    }

    public Image setHorizontalAlignment(HorizontalAlignment alignment) {
        this.horizontalAlignment = alignment;
        return this;
    }

    public Image setBorder(Border border) {
        this.border = border;
        return this;
    }

    com.lowagie.text.Image toOpenPdf() {
        com.lowagie.text.Image image = data.toOpenPdfImage();
        float w = image.getPlainWidth();
        float h = image.getPlainHeight();
        if (width != null && height != null) {
            image.scaleAbsolute(width, height);
        } else if (width != null) {
            image.scaleAbsolute(width, h * width / w);
        } else if (height != null) {
            image.scaleAbsolute(w * height / h, height);
        }
        if (fitBox != null) {
            image.scaleToFit(fitBox[0], fitBox[1]);
        }
        if (border != null) {
            image.setBorder(Rectangle.BOX);
            image.setBorderWidth(border.getWidth());
            image.setBorderColor(border.getColor().toAwtColor());
        }
        return image;
    }

    /** The image as a block: a table as wide as the image, placed by the horizontal alignment. */
    Element toOpenPdfBlock() {
        com.lowagie.text.Image image = toOpenPdf();
        PdfPTable holder = new PdfPTable(1);
        holder.setTotalWidth(image.getScaledWidth());
        holder.setLockedWidth(true);
        holder.setHorizontalAlignment(
                horizontalAlignment == HorizontalAlignment.CENTER ? Element.ALIGN_CENTER : Element.ALIGN_LEFT);
        PdfPCell cell = new PdfPCell(image, false);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPadding(0f);
        holder.addCell(cell);
        return holder;
    }
}
