/*
 * Warms up spreadsheet and PDF library classes off the calling thread so later first use is
 * quicker.
 */
package com.example.bellerel.desktop

import com.itextpdf.kernel.pdf.PdfWriter
import java.io.File
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/** Loads POI and iText on a background daemon thread; failures are ignored. */
internal object LibraryWarmup {
    fun start() {
        Thread(
            {
                runCatching { XSSFWorkbook().use { } }
                runCatching {
                    // A real temp file is needed because PdfWriter writes to it; it is deleted
                    // once the writer closes.
                    val tmp = File.createTempFile("eschool_pdf_warm", ".pdf")
                    PdfWriter(tmp).close()
                    tmp.delete()
                }
            },
            "eschool-lib-warmup",
        ).apply { isDaemon = true }.start()
    }
}
