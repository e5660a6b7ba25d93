package com.dordetix.trichoscope.report

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Stand-in for the device's PDF engine, which Robolectric lacks: its PdfDocument gets no native
 * document, so startPage throws "document is closed!". Here each page keeps its canvas, whose
 * drawn text Robolectric's legacy canvas records, and writeTo writes a plain PDF of that text.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject private lateinit var real: PdfDocument
    private val canvases = mutableListOf<Canvas>()

    @Implementation
    protected fun nativeCreateDocument(): Long = 1

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        reflector(PdfDocumentReflector::class.java, real).startPage(info).also { canvases += it.canvas }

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
            val drawn = Shadow.extract<ShadowCanvas>(canvases[index])
            val content = (0 until drawn.textHistoryCount).joinToString("\n") {
                val event = drawn.getDrawnTextEvent(it)
                val text = event.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                "BT /F1 ${event.paint.textSize} Tf ${event.x} ${info.pageHeight - event.y} Td ($text) Tj ET"
            }
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * index} 0 R >>")
            obj("<< /Length ${content.toByteArray(WINDOWS).size} >>\nstream\n$content\nendstream")
        }
        val xref = pdf.size()
        write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) })
        write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toByteArray())
    }

    @ForType(PdfDocument::class)
    private interface PdfDocumentReflector {
        @Direct fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page
    }

    companion object {
        val WINDOWS = charset("windows-1252")

        @JvmStatic
        @Implementation
        fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long = 1
    }
}
