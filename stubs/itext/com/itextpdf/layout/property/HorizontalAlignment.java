// Stand-in for iText 7's com.itextpdf.layout.property.HorizontalAlignment, drawn through OpenPDF:
// mapped to the alignment of OpenPDF images and fixed-width tables.
package com.itextpdf.layout.property;

public enum HorizontalAlignment {
    CENTER
}
