// Part of the stand-in for iText 7's layout elements, drawn through OpenPDF: the one entry the
// layout Document uses to turn a block into OpenPDF elements.
package com.itextpdf.layout.element;

import com.lowagie.text.Element;
import java.util.List;

public final class OpenPdfBlocks {
    private OpenPdfBlocks() {
    }

    /** The block as OpenPDF elements, with the document's default text style. */
    public static List<Element> toOpenPdf(IBlockElement block) {
        return ((StyledBlock) block).toOpenPdf(TextStyle.DEFAULT);
    }
}
