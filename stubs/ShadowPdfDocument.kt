// Stand-in for Android's PDF engine, which Robolectric lacks: lets PdfExporter write a real PDF
// of the text its pages draw. Registered by AppHost.kt and by the PDF test.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Accessor
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Robolectric's PdfDocument gets no native document, so startPage throws "document is closed!".
 * Here each page draws on a bitmap canvas that also keeps the text it is given, in either graphics
 * mode, and writeTo writes a plain PDF of that text.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject private lateinit var real: PdfDocument
    private val canvases = mutableListOf<PageCanvas>()

    @Implementation
    protected fun nativeCreateDocument(): Long = 1

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = PageCanvas(info.pageWidth, info.pageHeight).also { canvases += it }
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
            .also { reflector(PdfDocumentReflector::class.java, real).setCurrentPage(it) }
    }

    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun write(text: String) = pdf.write(text.toByteArray(WINDOWS))
        fun obj(body: String) = offsets.add(pdf.size()).also { write("${offsets.size} 0 obj\n$body\nendobj\n") }
        val pages = real.pages
        write("%PDF-1.4\n")
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        pages.forEachIndexed { index, info ->
            val content = canvases[index].texts.joinToString("\n")
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * index} 0 R >>")
            obj("<< /Length ${content.toByteArray(WINDOWS).size} >>\nstream\n$content\nendstream")
        }
        val xref = pdf.size()
        write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) })
        write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toByteArray())
    }

    /**
     * A page's canvas: draws on a bitmap and keeps each text whose baseline is inside the clip as a
     * PDF text operation, moved as the canvas is translated.
     */
    class PageCanvas(width: Int, private val pageHeight: Int) :
        Canvas(Bitmap.createBitmap(width, pageHeight, Bitmap.Config.ARGB_8888)) {
        val texts = mutableListOf<String>()
        private var dy = 0f
        private var clip = Float.NEGATIVE_INFINITY..Float.POSITIVE_INFINITY
        private val saved = ArrayDeque<Pair<Float, ClosedFloatingPointRange<Float>>>()

        override fun save(): Int = super.save().also { saved.addLast(dy to clip) }

        override fun restore() {
            super.restore()
            saved.removeLast().let { (offset, bounds) -> dy = offset; clip = bounds }
        }

        override fun translate(dx: Float, dy: Float) {
            super.translate(dx, dy)
            this.dy += dy
        }

        override fun clipRect(left: Float, top: Float, right: Float, bottom: Float): Boolean =
            super.clipRect(left, top, right, bottom).also { clip = maxOf(clip.start, top + dy)..minOf(clip.endInclusive, bottom + dy) }

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            super.drawText(text, x, y, paint)
            if (y + dy !in clip) return
            val escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
            texts += "BT /F1 ${paint.textSize} Tf $x ${pageHeight - y - dy} Td ($escaped) Tj ET"
        }
    }

    @ForType(PdfDocument::class)
    private interface PdfDocumentReflector {
        @Accessor("mCurrentPage") fun setCurrentPage(page: PdfDocument.Page)
    }

    companion object {
        val WINDOWS = charset("windows-1252")
    }
}
