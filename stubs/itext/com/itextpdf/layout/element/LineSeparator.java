// Stand-in for iText 7's com.itextpdf.layout.element.LineSeparator, drawn through OpenPDF: a
// full-width rule, drawn as a one-cell OpenPDF table filled with the line's colour and as high as the
// line is thick.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.pdf.canvas.draw.SolidLine;
import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import java.util.List;

public class LineSeparator extends StyledBlock {
    private final SolidLine line;

    public LineSeparator(SolidLine line) {
        this.line = line;
    }

    @Override
    List<Element> toOpenPdf(TextStyle inherited) {
        PdfPCell bar = new PdfPCell();
        bar.setBorder(Rectangle.NO_BORDER);
        bar.setPadding(0f);
        bar.setFixedHeight(line.getLineWidth());
        bar.setBackgroundColor(line.getColor().toAwtColor());
        PdfPTable rule = new PdfPTable(1);
        rule.setWidthPercentage(100f);
        rule.addCell(bar);
        return List.of(rule);
    }
}
