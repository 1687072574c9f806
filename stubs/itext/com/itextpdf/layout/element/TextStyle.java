// Part of the stand-in for iText 7's layout elements, drawn through OpenPDF: the text properties a
// block passes on to what it holds (font size, colour, weight, alignment).
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.layout.property.TextAlignment;
import com.lowagie.text.Element;
import com.lowagie.text.Font;

final class TextStyle {
    /** What a Document starts from: 12 pt Helvetica, black, left-aligned. */
    static final TextStyle DEFAULT = new TextStyle(12f, ColorConstants.BLACK, false, TextAlignment.LEFT);

    final float fontSize;
    final Color fontColor;
    final boolean bold;
    final TextAlignment alignment;

    private TextStyle(float fontSize, Color fontColor, boolean bold, TextAlignment alignment) {
        this.fontSize = fontSize;
        this.fontColor = fontColor;
        this.bold = bold;
        this.alignment = alignment;
    }

    /** This style with the given properties replaced; a null keeps the inherited one. */
    TextStyle with(Float fontSize, Color fontColor, Boolean bold, TextAlignment alignment) {
        return new TextStyle(
                fontSize != null ? fontSize : this.fontSize,
                fontColor != null ? fontColor : this.fontColor,
                bold != null ? bold : this.bold,
                alignment != null ? alignment : this.alignment);
    }

    Font font() {
        return new Font(Font.HELVETICA, fontSize, bold ? Font.BOLD : Font.NORMAL, fontColor.toAwtColor());
    }

    int openPdfAlignment() {
        switch (alignment) {
            case CENTER:
                return Element.ALIGN_CENTER;
            case RIGHT:
                return Element.ALIGN_RIGHT;
            default:
                return Element.ALIGN_LEFT;
        }
    }
}
