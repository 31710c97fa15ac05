/*
 * Stand-in for the host's part, not the app's: Android's native PDF writer behind android.graphics.pdf.PdfDocument,
 * which Robolectric lacks. A Robolectric shadow, registered in src/test/resources/robolectric.properties, so used by
 * the tests and the start only. Each started page draws on a Canvas backed by a bitmap of the page's size; writeTo
 * writes the finished pages as a real PDF, one page image per page, through Apache PDFBox.
 */
package de.evnotix.rezeptapp.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.awt.image.BufferedImage
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Bitmap>()
    private var current: Pair<PdfDocument.Page, Bitmap>? = null

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(current == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val page = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(Canvas(bitmap), info)
        current = page to bitmap
        return page
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        val (open, bitmap) = checkNotNull(current) { "no page started" }
        check(open === page) { "invalid page" }
        pages += bitmap
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        PDDocument().use { doc ->
            for (bitmap in pages) {
                val w = bitmap.width; val h = bitmap.height
                val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
                val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, w, h, pixels, 0, w) }
                val page = PDPage(PDRectangle(w.toFloat(), h.toFloat()))
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    it.drawImage(LosslessFactory.createFromImage(doc, image), 0f, 0f, w.toFloat(), h.toFloat())
                }
            }
            doc.save(out)
        }
    }

    @Implementation
    fun close() {
        pages.forEach { it.recycle() }
        pages.clear()
        current = null
    }
}
