// Part of the stand-in for iText 7's layout elements, drawn through OpenPDF: the common base of the
// blocks, holding the text properties they set and turning each block into OpenPDF elements.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.layout.property.TextAlignment;
import com.lowagie.text.Element;
import java.util.List;

abstract class StyledBlock implements IBlockElement {
    Float fontSize;
    Color fontColor;
    Boolean bold;
    TextAlignment textAlignment;

    /** The text style of this block's content: its own properties over the inherited ones. */
    TextStyle resolve(TextStyle inherited) {
        return inherited.with(fontSize, fontColor, bold, textAlignment);
    }

    /** This block as OpenPDF elements, laid out with the text style it inherits. */
    abstract List<Element> toOpenPdf(TextStyle inherited);
}
