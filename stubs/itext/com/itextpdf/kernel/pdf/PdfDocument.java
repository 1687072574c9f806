// Stand-in for iText 7's com.itextpdf.kernel.pdf.PdfDocument, drawn through OpenPDF: it carries the
// writer and the default page size to the layout Document, which does the drawing.
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.geom.PageSize;

public class PdfDocument {
    private final PdfWriter writer;
    private PageSize defaultPageSize = PageSize.A4;

    public PdfDocument(PdfWriter writer) {
        this.writer = writer;
    }

    public PageSize getDefaultPageSize() {
        return defaultPageSize;
    }

    public void setDefaultPageSize(PageSize pageSize) {
        this.defaultPageSize = pageSize;
    }

    public PdfWriter getWriter() {
        return writer;
    }
}
