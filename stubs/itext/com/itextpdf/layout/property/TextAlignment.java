// Stand-in for iText 7's com.itextpdf.layout.property.TextAlignment, drawn through OpenPDF: mapped to
// OpenPDF's paragraph alignment.
package com.itextpdf.layout.property;

public enum TextAlignment {
    LEFT,
    CENTER,
    RIGHT
}
