// Stand-in for iText 7's com.itextpdf.layout.element.IBlockElement, drawn through OpenPDF: the type of
// the blocks (paragraphs, tables, cells, rules) a Document or a Cell takes.
package com.itextpdf.layout.element;

public interface IBlockElement {
}
