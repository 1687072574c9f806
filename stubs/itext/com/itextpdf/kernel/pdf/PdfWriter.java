// Stand-in for iText 7's com.itextpdf.kernel.pdf.PdfWriter, drawn through OpenPDF: it only holds
// the output stream that the layout Document hands to OpenPDF's writer.
package com.itextpdf.kernel.pdf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PdfWriter {
    private final OutputStream out;

    public PdfWriter(File file) throws FileNotFoundException {
        this(new FileOutputStream(file));
    }

    public PdfWriter(OutputStream out) {
        this.out = out;
    }

    public void close() throws IOException {
        out.close();
    }

    /** Bridge to OpenPDF: the stream the PDF is written to. */
    public OutputStream getOutputStream() {
        return out;
    }
}
