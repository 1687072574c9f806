// Stand-in for iText 7's com.itextpdf.layout.property.AreaBreakType, drawn through OpenPDF: the kind
// of break an AreaBreak makes; a next-page break becomes OpenPDF's newPage().
package com.itextpdf.layout.property;

public enum AreaBreakType {
    NEXT_PAGE
}
