// Stand-in for iText 7's com.itextpdf.layout.Document, drawn through OpenPDF: an OpenPDF document on
// the writer's stream, opened at the first block so the margins set before it hold from page one.
package com.itextpdf.layout;

import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.layout.element.AreaBreak;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.OpenPdfBlocks;
import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

public class Document {
    /** Default margin on each side, in points. */
    private static final float DEFAULT_MARGIN = 36f;

    private final com.lowagie.text.Document document;
    private final PdfWriter writer;
    private boolean hasContent;

    public Document(PdfDocument pdfDoc) {
        this(pdfDoc, pdfDoc.getDefaultPageSize());
    }

    public Document(PdfDocument pdfDoc, PageSize pageSize) {
        document = new com.lowagie.text.Document(new Rectangle(pageSize.getWidth(), pageSize.getHeight()),
                DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN);
        writer = PdfWriter.getInstance(document, pdfDoc.getWriter().getOutputStream());
    }

    /** Margins in iText's order: top, right, bottom, left. */
    public void setMargins(float topMargin, float rightMargin, float bottomMargin, float leftMargin) {
        document.setMargins(leftMargin, rightMargin, topMargin, bottomMargin);
    }

    public Document add(IBlockElement element) {
        open();
        for (Element part : OpenPdfBlocks.toOpenPdf(element)) {
            document.add(part);
        }
        hasContent = true;
        return this;
    }

    public Document add(AreaBreak areaBreak) {
        open();
        document.newPage();
        return this;
    }

    /** Finishes the PDF and closes the writer's stream. */
    public void close() {
        open();
        if (!hasContent) {
            // OpenPDF refuses to finish a document without pages; an empty one gets a blank page.
            writer.setPageEmpty(false);
        }
        document.close();
    }

    private void open() {
        if (!document.isOpen()) {
            document.open();
        }
    }
}
