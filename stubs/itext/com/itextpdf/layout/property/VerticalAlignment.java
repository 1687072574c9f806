// Stand-in for iText 7's com.itextpdf.layout.property.VerticalAlignment, drawn through OpenPDF:
// mapped to OpenPDF's cell vertical alignment.
package com.itextpdf.layout.property;

public enum VerticalAlignment {
    MIDDLE
}
