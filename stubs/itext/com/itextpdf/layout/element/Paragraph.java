// Stand-in for iText 7's com.itextpdf.layout.element.Paragraph, drawn through OpenPDF: text (and
// inline images) as an OpenPDF paragraph; with a background, border or padding it is framed in a
// one-cell OpenPDF table.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.property.HorizontalAlignment;
import com.itextpdf.layout.property.TextAlignment;
import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import java.util.ArrayList;
import java.util.List;

public class Paragraph extends StyledBlock {
    /** Default space above and below a paragraph, in points. */
    private static final float DEFAULT_MARGIN = 4f;
    /** Default line height as a multiple of the font size. */
    private static final float DEFAULT_LEADING = 1.2f;

    private final List<Object> content = new ArrayList<>();
    private final Box box = new Box();
    private float marginTop = DEFAULT_MARGIN;
    private float marginRight;
    private float marginBottom = DEFAULT_MARGIN;
    private float marginLeft;
    private float leading = DEFAULT_LEADING;
    private HorizontalAlignment horizontalAlignment;

    public Paragraph() {
    }

    public Paragraph(String text) {
        content.add(text);
    }

    public Paragraph add(Image image) {
        content.add(image);
        return this;
    }

    public Paragraph setBold() {
        this.bold = true;
        return this;
    }

    public Paragraph setFontSize(float fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public Paragraph setFontColor(Color fontColor) {
        this.fontColor = fontColor;
        return this;
    }

    public Paragraph setTextAlignment(TextAlignment alignment) {
        this.textAlignment = alignment;
        return this;
    }

    public Paragraph setMultipliedLeading(float leading) {
        this.leading = leading;
        return this;
    }

    public Paragraph setMargin(float margin) {
        marginTop = margin;
        marginRight = margin;
        marginBottom = margin;
        marginLeft = margin;
        return this;
    }

    public Paragraph setMarginTop(float margin) {
        marginTop = margin;
        return this;
    }

    public Paragraph setMarginBottom(float margin) {
        marginBottom = margin;
        return this;
    }

    public Paragraph setPadding(float padding) {
        box.setPadding(padding);
        return this;
    }

    public Paragraph setPaddingTop(float padding) {
        box.padding[Box.TOP] = padding;
        return this;
    }

    public Paragraph setPaddingBottom(float padding) {
        box.padding[Box.BOTTOM] = padding;
        return this;
    }

    public Paragraph setBackgroundColor(Color color) {
        box.background = color.toAwtColor();
        return this;
    }

    public Paragraph setBorder(Border border) {
        box.setBorder(border);
        return this;
    }

    public Paragraph setHorizontalAlignment(HorizontalAlignment alignment) {
        this.horizontalAlignment = alignment;
        return this;
    }

    @Override
    List<Element> toOpenPdf(TextStyle inherited) {
        TextStyle style = resolve(inherited);
        Font font = style.font();
        com.lowagie.text.Paragraph paragraph = new com.lowagie.text.Paragraph();
        paragraph.setFont(font);
        paragraph.setLeading(0f, leading);
        paragraph.setAlignment(style.openPdfAlignment());
        paragraph.setIndentationLeft(marginLeft);
        paragraph.setIndentationRight(marginRight);
        for (Object piece : content) {
            if (piece instanceof Image) {
                // An inline image; the line grows to the image's height.
                paragraph.add(new Chunk(((Image) piece).toOpenPdf(), 0f, 0f, true));
            } else {
                paragraph.add(new Chunk((String) piece, font));
            }
        }
        if (box.isPlain()) {
            paragraph.setSpacingBefore(marginTop);
            paragraph.setSpacingAfter(marginBottom);
            return List.of(paragraph);
        }
        // The frame spans the full width, as the paragraph does; the alignment places the text in
        // it.
        PdfPTable frame = new PdfPTable(1);
        frame.setWidthPercentage(100f);
        // Horizontal alignment takes effect only for a framed paragraph, and only when it is
        // CENTER. In iText 7 it places any paragraph, framed or not, left, right or centre within
        // the available width.
        if (horizontalAlignment == HorizontalAlignment.CENTER) {
            frame.setHorizontalAlignment(Element.ALIGN_CENTER);
        }
        frame.setSpacingBefore(marginTop);
        frame.setSpacingAfter(marginBottom);
        PdfPCell cell = box.apply(new PdfPCell());
        cell.setUseAscender(true);
        cell.addElement(paragraph);
        frame.addCell(cell);
        return List.of(frame);
    }
}
