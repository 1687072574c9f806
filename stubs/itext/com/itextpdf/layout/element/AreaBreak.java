// Stand-in for iText 7's com.itextpdf.layout.element.AreaBreak, drawn through OpenPDF: a break the
// layout Document turns into OpenPDF's newPage().
package com.itextpdf.layout.element;

import com.itextpdf.layout.property.AreaBreakType;

public class AreaBreak {
    /** The only kind of break asked for is a page break, so the type needs no keeping. */
    public AreaBreak(AreaBreakType type) {
    }
}
