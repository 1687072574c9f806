// Stand-in for iText 7's com.itextpdf.layout.element.Cell, drawn through OpenPDF: an OpenPDF table
// cell holding the blocks and images added to it. A cell added inside a cell, or to a document,
// becomes a one-cell OpenPDF table; a cell given a width is a box of that width within its column.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.property.HorizontalAlignment;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.VerticalAlignment;
import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import java.util.ArrayList;
import java.util.List;

public class Cell extends StyledBlock {
    /** Default padding on each side, in points. */
    private static final float DEFAULT_PADDING = 2f;

    final int rowspan;
    final int colspan;
    private final List<Object> content = new ArrayList<>();
    private final Box box = new Box();
    private VerticalAlignment verticalAlignment;
    private HorizontalAlignment horizontalAlignment;
    private Float width;
    private Float height;

    public Cell() {
        this(1, 1);
    }

    public Cell(int rowspan, int colspan) {
        this.rowspan = rowspan;
        this.colspan = colspan;
        box.setPadding(DEFAULT_PADDING);
        box.setBorder(new SolidBorder(ColorConstants.BLACK, 0.5f));
    }

    public Cell add(IBlockElement element) {
        content.add(element);
        return this;
    }

    public Cell add(Image image) {
        content.add(image);
        return this;
    }

    public Cell setTextAlignment(TextAlignment alignment) {
        this.textAlignment = alignment;
        return this;
    }

    public Cell setVerticalAlignment(VerticalAlignment alignment) {
        this.verticalAlignment = alignment;
        return this;
    }

    public Cell setHorizontalAlignment(HorizontalAlignment alignment) {
        this.horizontalAlignment = alignment;
        return this;
    }

    public Cell setBackgroundColor(Color color) {
        box.background = color.toAwtColor();
        return this;
    }

    /** The colour laid over white with the given opacity (0 to 1), giving a tint. */
    public Cell setBackgroundColor(Color color, float opacity) {
        box.background = color.toAwtColor(opacity);
        return this;
    }

    public Cell setBorder(Border border) {
        box.setBorder(border);
        return this;
    }

    public Cell setBorderTop(Border border) {
        box.borders[Box.TOP] = border;
        return this;
    }

    public Cell setBorderRight(Border border) {
        box.borders[Box.RIGHT] = border;
        return this;
    }

    public Cell setBorderBottom(Border border) {
        box.borders[Box.BOTTOM] = border;
        return this;
    }

    public Cell setBorderLeft(Border border) {
        box.borders[Box.LEFT] = border;
        return this;
    }

    public Cell setPadding(float padding) {
        box.setPadding(padding);
        return this;
    }

    public Cell setPaddingTop(float padding) {
        box.padding[Box.TOP] = padding;
        return this;
    }

    public Cell setPaddingRight(float padding) {
        box.padding[Box.RIGHT] = padding;
        return this;
    }

    public Cell setPaddingBottom(float padding) {
        box.padding[Box.BOTTOM] = padding;
        return this;
    }

    public Cell setPaddingLeft(float padding) {
        box.padding[Box.LEFT] = padding;
        return this;
    }

    public Cell setWidth(float width) {
        this.width = width;
        return this;
    }

    /** The cell is at least this high; content that needs more room is not cut. */
    public Cell setHeight(float height) {
        this.height = height;
        return this;
    }

    /** This cell as an OpenPDF table cell, spanning its rows and columns. */
    PdfPCell toPdfCell(TextStyle inherited) {
        TextStyle style = resolve(inherited);
        PdfPCell cell = box.apply(new PdfPCell());
        cell.setUseAscender(true);
        if (verticalAlignment == VerticalAlignment.MIDDLE) {
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        }
        if (height != null) {
            cell.setMinimumHeight(height);
        }
        List<Element> elements = new ArrayList<>();
        for (Object piece : content) {
            if (piece instanceof Image) {
                elements.add(((Image) piece).toOpenPdfBlock());
            } else {
                elements.addAll(((StyledBlock) piece).toOpenPdf(style));
            }
        }
        if (!elements.isEmpty()) {
            // OpenPDF drops the space above the first element of a cell; it goes into the padding.
            cell.setPaddingTop(cell.getPaddingTop() + spacingBefore(elements.get(0)));
        }
        for (Element element : elements) {
            cell.addElement(element);
        }
        if (width == null) {
            cell.setRowspan(rowspan);
            cell.setColspan(colspan);
            return cell;
        }
        // A fixed width: the styled cell sits in a table of that width, placed in a plain cell
        // that fills the column.
        PdfPTable sized = new PdfPTable(1);
        sized.setTotalWidth(width);
        sized.setLockedWidth(true);
        sized.setHorizontalAlignment(
                horizontalAlignment == HorizontalAlignment.CENTER ? Element.ALIGN_CENTER : Element.ALIGN_LEFT);
        sized.addCell(cell);
        PdfPCell holder = new PdfPCell();
        holder.setBorder(Rectangle.NO_BORDER);
        holder.setPadding(0f);
        holder.setVerticalAlignment(cell.getVerticalAlignment());
        holder.addElement(sized);
        holder.setRowspan(rowspan);
        holder.setColspan(colspan);
        return holder;
    }

    private static float spacingBefore(Element element) {
        if (element instanceof com.lowagie.text.Paragraph) {
            return ((com.lowagie.text.Paragraph) element).getSpacingBefore();
        }
        if (element instanceof PdfPTable) {
            return ((PdfPTable) element).spacingBefore();
        }
        return 0f;
    }

    @Override
    List<Element> toOpenPdf(TextStyle inherited) {
        PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100f);
        PdfPCell cell = toPdfCell(inherited);
        cell.setRowspan(1);
        cell.setColspan(1);
        table.addCell(cell);
        return List.of(table);
    }
}
