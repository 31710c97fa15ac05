/*
 * Lays out recipes on A4 pages of 595 by 842 points in a PdfDocument, keeping a vertical cursor y
 * on the one open page. addCover and addRecipe each start a fresh page, then pass text through
 * para and item and pictures through image. Each of these checks the space left above the bottom
 * margin and opens a new page when its block would not fit. finish must be called last, because it
 * writes and closes the document.
 */
package de.evnotix.rezeptapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.StaticLayout
import android.text.TextPaint
import java.io.OutputStream
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

/**
 * Einfacher eigener PDF-Satz (A4, konfortabel druckbar: wichtige Inhalte bleiben
 * zusammen, Absätze werden bei Bedarf über Seiten getrennt).
 */
class PdfBuilder(private val context: Context) {
    private val doc = PdfDocument()
    private val pageW = 595
    private val pageH = 842
    private val margin = 48f
    /**
     * Usable width is 595 − 2 × 48 = 499 points.
     */
    private val contentW = pageW - 2 * margin

    private var page: PdfDocument.Page? = null
    private var canvas: Canvas? = null
    /**
     * Next free drawing position, in points from the page top; newPage resets it to the top
     * margin.
     */
    private var y = 0f
    /**
     * Also used as the page number for PageInfo and the footer.
     */
    var pageCount = 0
        private set

    private val accent = 0xFFB5472B.toInt()

    private fun tp(size: Float, bold: Boolean = false, col: Int = Color.BLACK): TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size; typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT; color = col
        }

    private val titleP = tp(22f, true)
    private val h2P = tp(14f, true, accent)
    private val bodyP = tp(11f)
    private val boldP = tp(11f, true)
    private val metaP = tp(10f, false, 0xFF555555.toInt())
    private val footerP = tp(8f, false, 0xFF888888.toInt()).apply { textAlign = Paint.Align.CENTER }

    private fun finishPage() {
        // Does nothing when no page is open, so calling it twice cannot finish a page twice.
        page?.let { doc.finishPage(it) }
        page = null
    }

    private fun newPage() {
        // PdfDocument allows only one open page, so the previous one is closed first.
        finishPage()
        pageCount++
        val p = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageCount).create())
        page = p
        canvas = p.canvas
        y = margin
        // The footer sits 24 points above the bottom edge, inside the 48-point margin that content
        // never enters.
        p.canvas.drawText("Helmuts RezeptApp  ·  Seite $pageCount", pageW / 2f, pageH - 24f, footerP)
    }

    private fun layout(text: CharSequence, paint: TextPaint, width: Int): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, width.coerceAtLeast(1))
            .setLineSpacing(0f, 1.15f).setIncludePad(false).build()

    private fun draw(l: StaticLayout, indent: Float) {
        val c = canvas!!
        // StaticLayout draws at the origin, so the canvas is shifted to the cursor and then
        // restored.
        c.save(); c.translate(margin + indent, y); l.draw(c); c.restore()
    }

    /** Normaler Absatz; wird über Seitenumbrüche verteilt, wenn er nicht passt. */
    private fun para(text: String, paint: TextPaint, indent: Float = 0f, after: Float = 4f) {
        // Three cases apply. A paragraph that fits the remaining space is drawn in place. One that
        // fits an empty page (842 − 96 = 746 points) moves to a new page. Anything taller is split
        // line by line. With y = 700, only 94 points remain, so a 120-point paragraph goes to the
        // next page.
        if (text.isBlank()) return
        val width = (contentW - indent).toInt()
        val whole = layout(text, paint, width)
        val avail = (pageH - margin) - y
        if (whole.height <= avail) { draw(whole, indent); y += whole.height + after; return }
        // zu groß für den Rest der Seite: frische Seite, dann notfalls zeilenweise
        if (whole.height <= (pageH - 2 * margin)) { newPage(); draw(whole, indent); y += whole.height + after; return }
        for (i in 0 until whole.lineCount) {
            // Each line is cut from the original text and laid out again on its own, so that a
            // page break can fall between lines; trailing whitespace is dropped.
            val line = text.substring(whole.getLineStart(i), whole.getLineEnd(i)).trimEnd()
            if (line.isEmpty()) continue
            val l = layout(line, paint, width)
            if (y + l.height > pageH - margin) newPage()
            draw(l, indent); y += l.height
        }
        y += after
    }

    /** Listeneintrag (• oder 1.) mit hängendem Einzug. */
    private fun item(marker: String, text: String, paint: TextPaint) {
        val indent = 22f
        val l = layout(text, paint, (contentW - indent).toInt())
        if (y + l.height > pageH - margin) newPage()
        // The marker is drawn at the baseline of the text's first line, so both share one
        // baseline.
        canvas!!.drawText(marker, margin + 4f, y + l.getLineBaseline(0), paint)
        draw(l, indent); y += l.height + 3f
    }

    private fun image(name: String?) {
        if (name == null) return
        val bmp = ImageStore.load(context, name, 900) ?: return
        val maxH = 200f
        // Scales to fit 499 points wide and 200 high while keeping the aspect ratio. A 900×600
        // bitmap gets f = min(0.554, 0.333), giving 300×200, and small bitmaps are scaled up.
        val f = min(contentW / bmp.width, maxH / bmp.height)
        val w = bmp.width * f; val h = bmp.height * f
        if (y + h + 10 > pageH - margin) newPage()
        canvas!!.drawBitmap(bmp, null, RectF(margin, y, margin + w, y + h), Paint(Paint.FILTER_BITMAP_FLAG))
        y += h + 12; bmp.recycle()
    }

    fun addCover(title: String, names: List<String>) {
        newPage()
        para(title, titleP, 0f, 6f)
        para("Erstellt am " + DateFormat.getDateInstance(DateFormat.LONG, Locale.GERMANY).format(Date()), metaP, 0f, 16f)
        para("Inhalt", h2P, 0f, 6f)
        names.forEachIndexed { i, n -> item("${i + 1}.", n, bodyP) }
    }

    fun addRecipe(r: Recipe, portions: Double) {
        newPage()
        // Servings are clamped to at least 1 to avoid dividing by zero. Six portions of a
        // four-serving recipe give a factor of 1.5.
        val factor = portions / r.servings.coerceAtLeast(1).toDouble()
        para(r.title, titleP, 0f, 6f)
        val extra = buildList {
            if (r.category.isNotBlank()) add(r.category)
            add("Portionen: " + Amounts.format(portions))
            if (r.prepMinutes > 0) add("Vorbereitung: " + formatMinutes(r.prepMinutes))
            if (r.cookMinutes > 0) add("Garzeit: " + formatMinutes(r.cookMinutes))
            // An out-of-range difficulty index yields an empty label.
            add("Schwierigkeit: " + difficultyLabels.getOrElse(r.difficulty) { "" })
            if (r.rating > 0) add("Bewertung: ${r.rating}/5")
        }.joinToString("   ·   ")
        para(extra, metaP, 0f, 10f)
        image(r.image)
        if (r.ingredients.isNotEmpty()) {
            para("Zutaten", h2P, 0f, 5f)
            r.ingredients.forEach { ing ->
                if (Amounts.isHeader(ing)) { y += 3f; para(ing.name, boldP, 0f, 3f) }
                else item("•", Amounts.line(ing, factor), bodyP)
            }
            y += 8f
        }
        // Every non-blank line of the instructions becomes one numbered step.
        val steps = r.instructions.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (steps.isNotEmpty()) {
            para("Zubereitung", h2P, 0f, 5f)
            steps.forEachIndexed { i, s -> item("${i + 1}.", s, bodyP) }
            y += 8f
        }
        if (r.notes.isNotBlank()) { para("Notizen", h2P, 0f, 4f); para(r.notes, bodyP, 0f, 8f) }
        if (r.source.isNotBlank()) para("Quelle: " + r.source, metaP)
    }

    fun finish(out: OutputStream): Int {
        // An empty builder still gets one blank page, so the written PDF always has at least one
        // page.
        if (pageCount == 0) newPage()
        finishPage()
        doc.writeTo(out)
        doc.close()
        return pageCount
    }
}
