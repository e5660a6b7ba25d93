/*
 * Renders an analysis report and its client as a multi-page A4 PDF in the app cache and returns a
 * FileProvider URI for it. generate lays the whole report out twice. The first pass draws onto
 * LineRecorder, which draws nothing and only notes the vertical extent of each text line,
 * rectangle and picture. pageTops turns those extents into page start offsets so that no noted
 * item is split across two pages. The second pass draws once per real PdfDocument page, where
 * drawPage shifts and clips the same continuous layout so each page shows only its own slice. Each
 * section drawer takes a y and returns the y below what it drew, so the call order in drawPage
 * fixes the layout for both passes.
 */
package com.dordetix.trichoscope.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.core.content.FileProvider
import com.dordetix.trichoscope.domain.model.AnalysisModule
import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.BlockLevel
import com.dordetix.trichoscope.domain.model.Client
import com.dordetix.trichoscope.domain.model.HairThickness
import com.dordetix.trichoscope.domain.model.Measurements
import com.dordetix.trichoscope.domain.model.Protocol
import com.dordetix.trichoscope.domain.model.ScalpZone
import com.dordetix.trichoscope.domain.model.ZoneMeasurement
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Génère le rapport PDF d'un bilan trichoscopique via [PdfDocument] (API Android native,
 * sans dépendance externe). Fichier stocké dans `cacheDir/reports/`.
 */
@Singleton
class PdfExporter @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Génère le rapport PDF pour [report] et [client] (peut être null).
     * Écrit dans `cacheDir/reports/`, crée le dossier si nécessaire.
     * Retourne l'URI FileProvider du fichier généré.
     */
    suspend fun generate(report: AnalysisReport, client: Client?): Uri = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, REPORTS_SUBDIR).also { it.mkdirs() }
        // The file is named after the report id, so generating the same report again replaces the
        // earlier PDF.
        val file = File(dir, "${report.id}.pdf")

        val document = PdfDocument()
        try {
            // The image is decoded once, for every pass below.
            val bitmapData = decodeImageOrNull(report.imageUri)
            // A first pass, on a canvas that only notes where lines fall, gives where each page
            // starts; each page then draws the content from there down to the next page's start
            // (the last one down to its edge), above its footer.
            val lines = LineRecorder()
            // The recording pass uses the default top and bottom, so nothing is shifted or
            // clipped. The y it returns is the content's end in unshifted coordinates.
            val tops = pageTops(drawPage(lines, report, client, bitmapData, pageNumber = 1, totalPages = 1), lines.spans)
            // index + 1 is the 1-based page number, and tops.size is the total shown in every
            // footer.
            tops.forEachIndexed { index, top ->
                val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, index + 1).create()
                val page = document.startPage(pageInfo)
                // bottom is the next page's start, so content from that point down is clipped here
                // and reappears at the top of the next page. For example, tops [40, 795] draws
                // 40..795 on page 1, and on page 2 draws from 795 onward, moved up by 755.
                drawPage(page.canvas, report, client, bitmapData, index + 1, tops.size, top, tops.getOrElse(index + 1) { top + BODY_HEIGHT + MARGIN_BOTTOM })
                document.finishPage(page)
            }

            // Written only after every page is finished. outputStream() truncates any existing
            // file of the same name.
            file.outputStream().use { document.writeTo(it) }
        } finally {
            // Runs whether or not drawing or writing failed; any exception still propagates to the
            // caller.
            document.close()
        }

        // getUriForFile requires a provider declared with this authority whose paths cover
        // cacheDir/reports.
        val authority = "${context.packageName}.fileprovider"
        FileProvider.getUriForFile(context, authority, file)
    }

    // ─── Dessin de la page ───────────────────────────────────────────────────

    private fun drawPage(
        canvas: Canvas,
        report: AnalysisReport,
        client: Client?,
        bitmapData: Bitmap?,
        pageNumber: Int,
        totalPages: Int,
        top: Float = MARGIN_TOP.toFloat(),
        bottom: Float = Float.MAX_VALUE,
    ): Float {
        // The content from top to bottom is moved up to the page's top margin (the first page
        // keeps its own top edge, for the badge).
        canvas.save()
        // The clip is set before translate, so it is in page coordinates. It runs from the top
        // margin (0 on page 1) down to MARGIN_TOP plus this slice's height, e.g. 40 + (795 − 40) =
        // 795. On the last page, bottom = top + BODY_HEIGHT + MARGIN_BOTTOM makes it 842, the page
        // edge.
        canvas.clipRect(0f, if (pageNumber == 1) 0f else MARGIN_TOP.toFloat(), PAGE_WIDTH.toFloat(), MARGIN_TOP + bottom - top)
        // Shifting by MARGIN_TOP − top maps content y = top onto the page's top margin. On page 1
        // and in the recording pass, top is MARGIN_TOP, so the shift is zero.
        canvas.translate(0f, MARGIN_TOP - top)
        // Every pass starts the layout at the same y. This keeps the spans recorded in the first
        // pass aligned with what each page draws.
        var y = MARGIN_TOP.toFloat()

        y = drawHeader(canvas, report, y)
        y += SECTION_GAP
        y = drawClientCard(canvas, client, y)
        y += SECTION_GAP

        // Without a decodable image, this section and its gap are left out and later sections move
        // up.
        if (bitmapData != null) {
            y = drawImage(canvas, bitmapData, y)
            y += SECTION_GAP
        }

        y = drawScoreTable(canvas, report.results.modules, y)
        // The thickness and measurement sections appear only when measurements exist and are
        // flagged measured. Otherwise the recommendations follow the score table directly.
        report.results.measurements?.takeIf { it.measured }?.let { measurements ->
            y += SECTION_GAP
            y = drawThickness(canvas, measurements, y)
            y += SECTION_GAP
            y = drawMeasurements(canvas, measurements, y)
        }
        y += SECTION_GAP
        y = drawRecommendations(canvas, report.results.modules, y)

        report.protocol?.let { protocol ->
            y += SECTION_GAP
            y = drawProtocol(canvas, protocol, y)
        }

        // The badge and the footer use fixed positions and ignore y. The badge moves with the
        // content; the footer stays at the foot of each page, below the content.
        if (report.isOfflineFallback) {
            // LineRecorder does not override drawRoundRect, so the badge adds no span. It sits at
            // content y 36..52, which page 1 shows unshifted because its clip starts at 0.
            drawOfflineBadge(canvas)
        }
        canvas.restore()

        // Drawn after restore, so neither the shift nor the clip applies. In the recording pass,
        // LineRecorder also notes this text's span near y 822.
        drawFooter(canvas, pageNumber, totalPages)
        // The y below the last section. Only the recording pass uses it, as the content's end for
        // pageTops.
        return y
    }

    /**
     * Where each page's part of the content starts: a page holds [BODY_HEIGHT] points and ends
     * above a line or picture that would cross its end. [end] is the content's last line.
     */
    private fun pageTops(end: Float, spans: List<ClosedFloatingPointRange<Float>>): List<Float> {
        // Page 1 always starts at the top margin, where drawPage begins its layout.
        val tops = mutableListOf(MARGIN_TOP.toFloat())
        // A new page is added only while content runs past the current page's full height. With
        // end = 900, 900 > 40 + 762, so a second page is added; with end = 790, the list stays
        // [40].
        while (end > tops.last() + BODY_HEIGHT) {
            var cut = tops.last() + BODY_HEIGHT
            while (true) {
                // Pulls the cut up to the earliest start among spans that straddle it, then
                // repeats, since the new cut may fall inside another span. For example, a text
                // line at 795..805 moves 802 to 795, and an image at 700..798 then moves it to
                // 700. Spans starting at or above the current top are ignored, so each cut stays
                // strictly after it, and both loops end.
                cut = spans.filter { cut > it.start && cut < it.endInclusive && it.start > tops.last() }
                    .minOfOrNull { it.start } ?: break
            }
            // Both comparisons are strict, so a span that only touches the cut at one end does not
            // move it.
            tops += cut
        }
        return tops
    }

    /** A canvas that draws nothing and notes how far down each text, bar and picture reaches. */
    private class LineRecorder : Canvas() {
        /**
         * Ranges are in the raw coordinates passed to the draw calls, without the canvas
         * transform. This matches the layout only because the recording pass uses no shift.
         */
        val spans = mutableListOf<ClosedFloatingPointRange<Float>>()

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            // A text line counts from one text size above its baseline down to the paint's descent
            // below it. For example, 11 pt text at baseline 300 records from 289 to 300 plus the
            // descent.
            spans += (y - paint.textSize)..(y + paint.descent())
        }

        override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
            // This catches the thickness bar, threshold mark and cursor. drawLine is not
            // overridden, so dividers record nothing.
            spans += top..bottom
        }

        override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
            // A picture is recorded whole, so pageTops moves it to the next page instead of
            // splitting it, provided it starts below the page's top.
            spans += dst.top..dst.bottom
        }
    }

    /** Bandeau : logo textuel + date du rapport. Retourne le `y` après le bandeau. */
    private fun drawHeader(canvas: Canvas, report: AnalysisReport, yIn: Float): Float {
        var y = yIn

        val brandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_BRAND
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 22f
        }
        val subheadPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_PRIMARY
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 16f
        }
        val datePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_SECONDARY
            textSize = 11f
        }

        // Each step adds the next text's size (plus a gap) before drawing, since drawText's y is
        // the baseline. From y 40, the brand lands at 62, the subtitle at 84, the date at 99, and
        // the divider at 107, which is returned.
        y += brandPaint.textSize
        canvas.drawText("Atelier Exemple", MARGIN_LEFT.toFloat(), y, brandPaint)

        y += subheadPaint.textSize + 6f
        canvas.drawText("Bilan trichoscopique", MARGIN_LEFT.toFloat(), y, subheadPaint)

        y += datePaint.textSize + 4f
        // capturedAt is an Instant, shown in the device's default time zone.
        val formattedDate = LocalDateTime.ofInstant(report.capturedAt, ZoneId.systemDefault())
            .format(DATE_TIME_FR)
        canvas.drawText("Date du rapport : $formattedDate", MARGIN_LEFT.toFloat(), y, datePaint)

        y += 8f
        val linePaint = Paint().apply { color = COLOR_DIVIDER; strokeWidth = 1f }
        canvas.drawLine(MARGIN_LEFT.toFloat(), y, (PAGE_WIDTH - MARGIN_RIGHT).toFloat(), y, linePaint)

        return y
    }

    /** Carte client : nom, naissance (+ âge si date présente), téléphone, notes. */
    private fun drawClientCard(canvas: Canvas, client: Client?, yIn: Float): Float {
        var y = yIn

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_BRAND
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 13f
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_SECONDARY
            textSize = 10f
        }
        val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_PRIMARY
            textSize = 11f
        }

        y += titlePaint.textSize
        canvas.drawText("Fiche client", MARGIN_LEFT.toFloat(), y, titlePaint)
        y += 6f

        // A missing client, a null field or a blank value each show "—".
        val nom = client?.name?.takeIf { it.isNotBlank() } ?: "—"
        // Age counts whole years elapsed up to today, so a birthday not yet reached this year is
        // not counted.
        val naissance = client?.birthDate?.let { date ->
            val age = Period.between(date, LocalDate.now()).years
            "${date.format(DATE_FR)} (${age} ans)"
        } ?: "—"
        val telephone = client?.phone?.takeIf { it.isNotBlank() } ?: "—"
        val notes = client?.notes?.takeIf { it.isNotBlank() } ?: "—"

        val rows = listOf(
            "Nom" to nom,
            "Date de naissance" to naissance,
            "Téléphone" to telephone,
            "Notes" to notes,
        )

        val labelX = MARGIN_LEFT.toFloat()
        // Values start 130 pt right of the labels, at x 170, and wrap within the 385 pt left
        // before the right margin.
        val valueX = MARGIN_LEFT + CLIENT_LABEL_WIDTH.toFloat()
        val maxValueWidth = (PAGE_WIDTH - MARGIN_RIGHT) - valueX

        for ((label, value) in rows) {
            y += 14f
            canvas.drawText(label, labelX, y, labelPaint)
            // The value's first line shares the label's baseline. y becomes its last wrapped line,
            // so a long value pushes the next row down.
            y = drawWrappedText(canvas, value, valueX, y, maxValueWidth, valuePaint)
        }

        return y
    }

    /** Image du cuir chevelu, redimensionnée pour tenir dans la marge utile. */
    private fun drawImage(canvas: Canvas, bitmap: Bitmap, yIn: Float): Float {
        val maxWidth = (PAGE_WIDTH - MARGIN_LEFT - MARGIN_RIGHT).toFloat()
        val maxHeight = 180f

        // Height is floored at 1 so that a zero-height bitmap cannot divide by zero.
        val sourceRatio = bitmap.width / bitmap.height.toFloat().coerceAtLeast(1f)

        var drawWidth = maxWidth
        var drawHeight = drawWidth / sourceRatio
        // The image first fills the 515 pt width; if that makes it taller than 180, it is scaled
        // to 180 high instead. A 4000×1000 image gives 515×128.75. A 1000×1000 image would be 515
        // high, so it becomes 180×180, left-aligned.
        if (drawHeight > maxHeight) {
            drawHeight = maxHeight
            drawWidth = drawHeight * sourceRatio
        }

        val destRect = RectF(
            MARGIN_LEFT.toFloat(),
            yIn,
            MARGIN_LEFT + drawWidth,
            yIn + drawHeight,
        )
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        // A null source rect draws the whole bitmap into destRect, and FILTER_BITMAP_FLAG smooths
        // the scaling.
        canvas.drawBitmap(bitmap, null, destRect, paint)

        return yIn + drawHeight
    }

    /** Tableau : une ligne par module, score libellé + constats par axe. */
    private fun drawScoreTable(canvas: Canvas, modules: List<AnalysisModule>, yIn: Float): Float {
        var y = yIn

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_BRAND
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 13f
        }
        val headPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_SECONDARY
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 10f
        }
        val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_PRIMARY
            textSize = 11f
        }
        val muted = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_SECONDARY
            textSize = 9f
        }
        val linePaint = Paint().apply { color = COLOR_DIVIDER; strokeWidth = 0.5f }

        y += titlePaint.textSize
        canvas.drawText("Constat par axe", MARGIN_LEFT.toFloat(), y, titlePaint)
        y += 8f

        y += headPaint.textSize
        canvas.drawText("Module", MARGIN_LEFT.toFloat(), y, headPaint)
        canvas.drawText("Niveau", COL_SCORE_X.toFloat() + 40f, y, headPaint)
        canvas.drawText("Constat", COL_INDICATOR_X.toFloat() + 40f, y, headPaint)
        y += 4f
        canvas.drawLine(MARGIN_LEFT.toFloat(), y, (PAGE_WIDTH - MARGIN_RIGHT).toFloat(), y, linePaint)

        // With no modules, one placeholder line replaces the rows and no closing divider is drawn.
        if (modules.isEmpty()) {
            y += cellPaint.textSize + 4f
            canvas.drawText("Aucun module évalué", MARGIN_LEFT.toFloat(), y, cellPaint)
            return y
        }

        for (module in modules) {
            y += cellPaint.textSize + 6f
            // The module's label goes in the first column, or its raw id when moduleLabelFr does
            // not know it. The level label goes at x 260.
            canvas.drawText(moduleLabelFr(module.id), MARGIN_LEFT.toFloat(), y, cellPaint)
            canvas.drawText(module.levelLabel, COL_SCORE_X.toFloat() + 40f, y, cellPaint)

            for (block in module.blocks) {
                y += muted.textSize + 3f
                // Couleur de l'étiquette : MARQUÉ en rouge, NORMAL en vert, le reste en gris.
                val axeLigne = Paint(muted).apply {
                    color = when (block.level) {
                        BlockLevel.MARQUE -> COLOR_ERROR
                        BlockLevel.NORMAL -> COLOR_SUCCESS
                        else -> COLOR_TEXT_SECONDARY
                    }
                }
                // The axis line and the description's first line share a baseline. A description
                // that wraps pushes the next block down.
                canvas.drawText(
                    "${block.axis.label} : ${block.level.label}",
                    (MARGIN_LEFT + 8).toFloat(),
                    y,
                    axeLigne,
                )
                // Descriptions are cut to 60 characters and wrap within this column.
                y = drawWrappedText(
                    canvas,
                    block.description.take(60),
                    COL_INDICATOR_X.toFloat() + 40f,
                    y,
                    (PAGE_WIDTH - MARGIN_RIGHT) - (COL_INDICATOR_X + 40f),
                    muted,
                )
            }
            // One divider closes each module, below its last block line.
            y += 4f
            canvas.drawLine(MARGIN_LEFT.toFloat(), y, (PAGE_WIDTH - MARGIN_RIGHT).toFloat(), y, linePaint)
        }

        return y
    }

    /**
     * Épaisseur du cheveu : un bandeau horizontal segmenté aux quatre classes, un repère à 30 µm
     * (sous lequel une tige est miniaturisée) et un curseur au diamètre mesuré.
     */
    private fun drawThickness(canvas: Canvas, measurements: Measurements, top: Float): Float {
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_BRAND; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textSize = 13f
        }
        val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_PRIMARY; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textSize = 12f
        }
        val muted = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = COLOR_TEXT_SECONDARY; textSize = 8.5f }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

        var y = top + titlePaint.textSize
        canvas.drawText("Épaisseur du cheveu", MARGIN_LEFT.toFloat(), y, titlePaint)

        // With no median, only the title and an explanation line are drawn, with no scale.
        val median = HairThickness.occipitalMedianUm(measurements)
        if (median == null) {
            y += muted.textSize + 4f
            canvas.drawText(
                "Non déterminée : elle se lit sur l'occipital, sans gros plan mesurable dans cette séance.",
                MARGIN_LEFT.toFloat(), y, muted,
            )
            return y
        }

        // The headline combines the band label with the median rounded to whole µm, e.g. 47.6
        // shows "48 µm".
        val band = HairThickness.of(median)
        y += valuePaint.textSize + 6f
        canvas.drawText(
            "%s — %.0f µm, mesuré sur l'occipital".format(band.label, median),
            MARGIN_LEFT.toFloat(), y, valuePaint,
        )

        val left = MARGIN_LEFT.toFloat()
        val width = (PAGE_WIDTH - MARGIN_LEFT - MARGIN_RIGHT).toFloat()
        val axisMax = HairThickness.SCALE_MAX_UM
        // Maps a diameter onto the 515 pt content width: 0 gives x 40 and axisMax gives 555.
        // Clamping puts an out-of-range median at one end.
        fun scale(um: Float): Float = left + width * (um.coerceIn(0f, axisMax) / axisMax)

        y += muted.textSize + 6f
        val labelsY = y
        // Class labels sit on a baseline 3 pt above the 10 pt bar.
        val barTop = y + 3f
        val barHeight = 10f
        // Les quatre classes ; libellés au-dessus de la barre.
        val classes = listOf(
            Triple(0f, HairThickness.MINIATURISED_UM, 0x2EDC2626) to "duvet",
            Triple(HairThickness.MINIATURISED_UM, HairThickness.FINE_MAX_UM, 0xFFF2F2F3.toInt()) to "fin",
            Triple(HairThickness.FINE_MAX_UM, HairThickness.MEDIUM_MAX_UM, 0xFFD8D8DB.toInt()) to "moyen",
            Triple(HairThickness.MEDIUM_MAX_UM, axisMax, 0xFFA3A3A8.toInt()) to "épais",
        )
        // Each class fills the bar segment between its bounds in µm and gets its label centered
        // over it. The first color literal fits in Int; the others start with 0xFF, exceed Int's
        // range, and need toInt().
        for ((range, label) in classes) {
            val (lo, hi, color) = range
            fill.color = color
            canvas.drawRect(scale(lo), barTop, scale(hi), barTop + barHeight, fill)
            canvas.drawText(label, (scale(lo) + scale(hi)) / 2f - muted.measureText(label) / 2f, labelsY, muted)
        }
        // Repère sous lequel la miniaturisation commence.
        fill.color = COLOR_ERROR
        // The mark is 1 pt wide and overhangs the bar by 1 pt above and below.
        canvas.drawRect(scale(HairThickness.MINIATURISED_UM) - 0.5f, barTop - 1f, scale(HairThickness.MINIATURISED_UM) + 0.5f, barTop + barHeight + 1f, fill)
        // Curseur du mesuré.
        fill.color = COLOR_TEXT_PRIMARY
        val cursor = scale(median)
        // The cursor is 2 pt wide and overhangs by 2 pt. Drawn last, it covers the threshold mark
        // where the two coincide.
        canvas.drawRect(cursor - 1f, barTop - 2f, cursor + 1f, barTop + barHeight + 2f, fill)

        y = barTop + barHeight + 2f + muted.textSize
        val ticks = listOf(0f, HairThickness.MINIATURISED_UM, HairThickness.FINE_MAX_UM, HairThickness.MEDIUM_MAX_UM, axisMax)
        for (tick in ticks) {
            val x = scale(tick) - muted.measureText("${tick.toInt()}") / 2f
            // Tick values are truncated to whole µm and centered on their x. They are then clamped
            // so the first and last labels stay within the content width.
            canvas.drawText("${tick.toInt()}", x.coerceIn(left, left + width - muted.measureText("${tick.toInt()}")), y, muted)
        }
        // The median's label goes one line below the ticks, centered on the cursor and clamped the
        // same way.
        canvas.drawText(
            "%.0f µm".format(median),
            (cursor - valuePaint.measureText("%.0f µm".format(median)) / 2f)
                .coerceIn(left, left + width - valuePaint.measureText("%.0f µm".format(median))),
            y + 3f + valuePaint.textSize, valuePaint,
        )

        // These two steps move y onto the median label's baseline, then one small line lower for
        // the caption. The caption is a single unwrapped line.
        y += valuePaint.textSize + 3f
        y += muted.textSize + 3f
        canvas.drawText(
            "Échelle des soins capillaires : fin sous 60 µm, épais au-delà de 80. Sous 30 µm, une tige est miniaturisée.",
            left, y, muted,
        )
        return y
    }

    /**
     * Mesures physiques détaillées, une ligne par zone mesurable. À défaut de zones,
     * se replie sur la mesure globale du rapport.
     */
    private fun drawMeasurements(canvas: Canvas, measurements: Measurements, top: Float): Float {
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_BRAND
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 13f
        }
        val headPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_SECONDARY
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 10f
        }
        val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_PRIMARY
            textSize = 11f
        }
        val muted = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_SECONDARY
            textSize = 9f
        }
        val linePaint = Paint().apply { color = COLOR_DIVIDER; strokeWidth = 0.5f }

        var y = top + titlePaint.textSize
        canvas.drawText("Mesures", MARGIN_LEFT.toFloat(), y, titlePaint)
        y += 8f

        y += headPaint.textSize
        canvas.drawText("Zone", MARGIN_LEFT.toFloat(), y, headPaint)
        canvas.drawText("Diametre median", COL_SCORE_X.toFloat() + 40f, y, headPaint)
        canvas.drawText("Etendue Q1-Q3 · dispersion", COL_INDICATOR_X.toFloat() + 40f, y, headPaint)
        y += 4f
        canvas.drawLine(MARGIN_LEFT.toFloat(), y, (PAGE_WIDTH - MARGIN_RIGHT).toFloat(), y, linePaint)

        // Rows are the zones whose shaft is present and measurable. Only when none qualify does
        // the report-wide shaft, if measurable, become the single row, with zone defaulting to
        // "other".
        val rows = measurements.zones.filter { it.shaft?.measurable == true }.ifEmpty {
            measurements.shaft?.takeIf { it.measurable }?.let {
                listOf(
                    ZoneMeasurement(
                        zone = measurements.zone ?: "other",
                        sharpness = measurements.sharpness,
                        shaft = it,
                        coverage = measurements.coverage,
                    ),
                )
            } ?: emptyList()
        }
        // When neither source is usable, one line shows the reason or a default text. The section
        // then ends here, so the regional ratios and probe field are skipped too.
        if (rows.isEmpty()) {
            y += cellPaint.textSize + 6f
            canvas.drawText(
                "Calibre non mesurable : ${measurements.reason ?: "clichés insuffisants"}",
                MARGIN_LEFT.toFloat(), y, cellPaint,
            )
            return y
        }

        for (row in rows) {
            // Both the filter and the fallback give rows with a shaft, so this skip only narrows
            // the type.
            val shaft = row.shaft ?: continue
            y += cellPaint.textSize + 6f
            canvas.drawText(ScalpZone.fromId(row.zone).label, MARGIN_LEFT.toFloat(), y, cellPaint)
            canvas.drawText(
                buildString {
                    // Median, then mean, in whole µm. A median of 62.4 and a mean of 65.1 give "62
                    // µm / 65"; a mean alone gives "65"; neither gives "—".
                    shaft.medianUm?.let { append("%.0f µm".format(it)) }
                    shaft.meanUm?.let { if (isNotEmpty()) append(" / "); append("%.0f".format(it)) }
                    if (isEmpty()) append("—")
                },
                COL_SCORE_X.toFloat() + 40f,
                y,
                cellPaint,
            )
            canvas.drawText(
                buildString {
                    val q1 = shaft.p25Um
                    val q3 = shaft.p75Um
                    // The Q1–Q3 range needs both quartiles. Dispersion, at two decimals, follows
                    // after " · " or stands alone, e.g. "55 – 70 µm · 0.18".
                    if (q1 != null && q3 != null) append("%.0f – %.0f µm".format(q1, q3))
                    shaft.dispersion?.let { if (isNotEmpty()) append(" · "); append("%.2f".format(it)) }
                    if (isEmpty()) append("—")
                },
                COL_INDICATOR_X.toFloat() + 40f,
                y,
                cellPaint,
            )
            // The coverage note gets its own smaller, indented line below the row, above the row's
            // divider.
            row.coverage?.areaPct?.let { area ->
                y += muted.textSize + 2f
                canvas.drawText(
                    "couverture visible des tiges %.1f %% — indice, non une densite".format(area),
                    (MARGIN_LEFT + 8).toFloat(),
                    y,
                    muted,
                )
            }
            y += 4f
            canvas.drawLine(MARGIN_LEFT.toFloat(), y, (PAGE_WIDTH - MARGIN_RIGHT).toFloat(), y, linePaint)
        }

        measurements.regional?.compared?.takeIf { it.isNotEmpty() }?.let { ratios ->
            y += muted.textSize + 6f
            // regional is non-null here, since the chain above reached compared through it.
            val reference = ScalpZone.fromId(measurements.regional!!.reference).label.lowercase()
            // A zone with a null ratio prints as ×0.00.
            canvas.drawText(
                "Rapport au $reference : " + ratios.joinToString(", ") {
                    "${ScalpZone.fromId(it.zone).label} ×%.2f".format(it.ratio ?: 0f)
                },
                MARGIN_LEFT.toFloat(),
                y,
                muted,
            )
        }
        // When the probe field width is known, it closes the section at two decimals.
        measurements.fieldMm?.let { field ->
            y += muted.textSize + 3f
            canvas.drawText(
                "Champ de la sonde : %.2f mm. Mesures faites sur l'image, non estim\u00e9es.".format(field),
                MARGIN_LEFT.toFloat(),
                y,
                muted,
            )
        }
        return y
    }

    /** Liste à puces des recommandations, tous modules confondus. */
    private fun drawRecommendations(canvas: Canvas, modules: List<AnalysisModule>, yIn: Float): Float {
        var y = yIn

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_BRAND
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 13f
        }
        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_PRIMARY
            textSize = 11f
        }

        y += titlePaint.textSize
        canvas.drawText("Recommandations", MARGIN_LEFT.toFloat(), y, titlePaint)

        // Recommendations from all modules are kept in module order, with blanks dropped. The same
        // text from two modules is printed twice.
        val allRecos = modules.flatMap { it.recommendations }.filter { it.isNotBlank() }

        if (allRecos.isEmpty()) {
            y += bodyPaint.textSize + 4f
            canvas.drawText("—", MARGIN_LEFT.toFloat(), y, bodyPaint)
            return y
        }

        val bulletX = MARGIN_LEFT.toFloat()
        // Text starts 14 pt right of the bullet, and wrapped lines keep that indent across the
        // remaining 501 pt.
        val textX = MARGIN_LEFT + 14f
        val maxTextWidth = (PAGE_WIDTH - MARGIN_RIGHT) - textX

        for (reco in allRecos) {
            y += bodyPaint.textSize + 6f
            canvas.drawText("•", bulletX, y, bodyPaint)
            y = drawWrappedText(canvas, reco, textX, y, maxTextWidth, bodyPaint)
        }

        return y
    }

    /**
     * Protocole de soin : problème principal, étapes ordonnées avec posologie, compléments, et
     * bloc « À savoir ».
     */
    private fun drawProtocol(canvas: Canvas, protocol: Protocol, yIn: Float): Float {
        var y = yIn
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_BRAND; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textSize = 13f
        }
        val stepPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_PRIMARY; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textSize = 11f
        }
        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = COLOR_TEXT_PRIMARY; textSize = 11f }
        val maxWidth = (PAGE_WIDTH - MARGIN_RIGHT) - (MARGIN_LEFT + 14f)

        y += titlePaint.textSize
        canvas.drawText("Protocole de soin", MARGIN_LEFT.toFloat(), y, titlePaint)

        // The main problem's title is a single unwrapped line. Without one, the steps follow the
        // heading directly.
        protocol.mainProblem?.let {
            y += bodyPaint.textSize + 6f
            canvas.drawText(it.title, MARGIN_LEFT.toFloat(), y, bodyPaint)
        }

        for (step in protocol.steps) {
            y += stepPaint.textSize + 10f
            // Phase and product title, whichever are present, are joined by " · ". With neither
            // present, the label is "Etape".
            val label = listOfNotNull(step.phase, step.product?.title).joinToString(" · ")
                .ifBlank { "Etape" }
            canvas.drawText(label, MARGIN_LEFT.toFloat(), y, stepPaint)
            step.posology?.let {
                // Posology starts one line below the label, indented 14 pt, and y follows its last
                // wrapped line. Without posology, y stays on the label's baseline.
                y = drawWrappedText(canvas, it, MARGIN_LEFT + 14f, y + bodyPaint.textSize + 4f, maxWidth, bodyPaint)
            }
        }

        // Entries without a product title are dropped; if none remain, the whole block is omitted.
        val complementary = protocol.complementary.mapNotNull { it.product?.title }
        if (complementary.isNotEmpty()) {
            y += stepPaint.textSize + 10f
            canvas.drawText("En complement", MARGIN_LEFT.toFloat(), y, stepPaint)
            y = drawWrappedText(
                canvas, complementary.joinToString(", "), MARGIN_LEFT + 14f,
                y + bodyPaint.textSize + 4f, maxWidth, bodyPaint,
            )
        }

        // Bloc « À savoir » du bundle, balises HTML retirées.
        val bundle = protocol.bundle
        val reasons = bundle?.whyText
        // The block needs both a bundle and its text. A missing heading falls back to "A savoir".
        if (bundle != null && reasons != null) {
            y += stepPaint.textSize + 10f
            canvas.drawText(bundle.whyHeading ?: "A savoir", MARGIN_LEFT.toFloat(), y, stepPaint)
            // This regex strips only tags, so HTML entities stay as written. The text wraps across
            // the full 515 pt width, unindented.
            y = drawWrappedText(
                canvas, reasons.replace(Regex("<[^>]+>"), ""), MARGIN_LEFT.toFloat(),
                y + bodyPaint.textSize + 4f, (PAGE_WIDTH - MARGIN_LEFT - MARGIN_RIGHT).toFloat(), bodyPaint,
            )
        }
        return y
    }

    /** Badge arrondi « Hors ligne » en haut à droite. */
    private fun drawOfflineBadge(canvas: Canvas) {
        val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_WARNING_BG
            style = Paint.Style.FILL
        }
        val badgeTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_WARNING_TEXT
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 9f
        }

        val label = "Hors ligne"
        val textWidth = badgeTextPaint.measureText(label)
        val badgeW = textWidth + 12f
        val badgeH = 16f
        // The badge is right-aligned to the right margin, with 6 pt of padding each side of the
        // label. Its top is at 36, 4 pt above the top margin.
        val badgeX = (PAGE_WIDTH - MARGIN_RIGHT).toFloat() - badgeW
        val badgeY = (MARGIN_TOP - 4).toFloat()

        canvas.drawRoundRect(RectF(badgeX, badgeY, badgeX + badgeW, badgeY + badgeH), 4f, 4f, badgePaint)
        // Baseline 5 pt above the badge's bottom edge.
        canvas.drawText(label, badgeX + 6f, badgeY + badgeH - 5f, badgeTextPaint)
    }

    /** Pied de page : horodatage de génération + numérotation de page. */
    private fun drawFooter(canvas: Canvas, pageNumber: Int, totalPages: Int) {
        val footerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_SECONDARY
            textSize = 9f
        }

        // The time is taken while each page is drawn, not from the report's capture time.
        val generatedAt = LocalDateTime.now().format(DATE_TIME_FR)
        val footerText = "Document généré le $generatedAt"
        val pageText = "Page $pageNumber / $totalPages"

        val footerY = (PAGE_HEIGHT - 20).toFloat()
        canvas.drawText(footerText, MARGIN_LEFT.toFloat(), footerY, footerPaint)

        val pageTextWidth = footerPaint.measureText(pageText)
        // Right-aligned to the right margin by measuring the text's width.
        canvas.drawText(pageText, (PAGE_WIDTH - MARGIN_RIGHT).toFloat() - pageTextWidth, footerY, footerPaint)
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    /**
     * Dessine [text] en mot à mot, retour à la ligne auto dans [maxWidth].
     * Retourne le `y` final (ligne de base de la dernière ligne dessinée).
     */
    private fun drawWrappedText(
        canvas: Canvas,
        text: String,
        x: Float,
        yIn: Float,
        maxWidth: Float,
        paint: Paint,
    ): Float {
        // Blank text still draws "—" on the given baseline and returns that baseline unchanged.
        if (text.isBlank()) {
            canvas.drawText("—", x, yIn, paint)
            return yIn
        }
        var y = yIn
        val words = text.split(' ')
        val line = StringBuilder()

        for (word in words) {
            // Greedy fill: each word is added to the current line while the line still fits. Words
            // are split on single spaces only.
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (paint.measureText(candidate) <= maxWidth) {
                line.clear().append(candidate)
            } else {
                // When a word overflows, the current line is drawn and the word starts the next
                // one. Each new line moves down textSize + 2, e.g. 13 pt for 11 pt text.
                if (line.isNotEmpty()) {
                    canvas.drawText(line.toString(), x, y, paint)
                    y += paint.textSize + 2f
                    line.clear().append(word)
                } else {
                    // Un seul mot dépasse la largeur : on l'impose quand même sur sa ligne.
                    canvas.drawText(word, x, y, paint)
                    y += paint.textSize + 2f
                }
            }
        }
        // The last partial line is drawn at the current y, which is returned as the final
        // baseline.
        if (line.isNotEmpty()) {
            canvas.drawText(line.toString(), x, y, paint)
        }
        return y
    }

    /**
     * Décode le bitmap de [imageUri] si l'image est présente et lisible ; sinon null.
     * Gère les chemins `file://` et les chemins absolus.
     */
    private fun decodeImageOrNull(imageUri: String?): Bitmap? {
        if (imageUri.isNullOrBlank()) return null
        return runCatching {
            val path = if (imageUri.startsWith("file://")) imageUri.removePrefix("file://") else imageUri
            val file = File(path)
            // runCatching is inline, so this return leaves decodeImageOrNull itself.
            if (!file.exists()) return null
            // decodeFile gives null for data it cannot decode, and getOrNull turns any exception
            // into null. Either way, drawPage just leaves out the image section.
            BitmapFactory.decodeFile(file.absolutePath)
        }.getOrNull()
    }

    /** Libellé français des modules d'analyse connus ; à défaut, l'identifiant. */
    private fun moduleLabelFr(moduleId: String): String = when (moduleId) {
        "hair_density" -> "Densité capillaire"
        "scalp_health" -> "Santé du cuir chevelu"
        "oiliness" -> "Sébum"
        else -> moduleId
    }

    companion object {
        private const val REPORTS_SUBDIR = "reports"

        // Dimensions A4 portrait en points PDF (72 pt = 1 pouce).
        private const val PAGE_WIDTH = 595
        /**
         * With 40 pt margins, BODY_HEIGHT is 762. Page 1 thus shows content from 40 down to 802,
         * and the footer baseline at 822 sits below it.
         */
        private const val PAGE_HEIGHT = 842
        private const val MARGIN_LEFT = 40
        private const val MARGIN_RIGHT = 40
        private const val MARGIN_TOP = 40
        private const val MARGIN_BOTTOM = 40

        // Height of the content on a page, between the top margin and the footer's.
        private const val BODY_HEIGHT = PAGE_HEIGHT - MARGIN_TOP - MARGIN_BOTTOM

        /**
         * Space drawPage adds between sections. For example, the header ends at 107, so the client
         * card starts from 121.
         */
        private const val SECTION_GAP = 14f

        // Largeur de la colonne libellé dans la fiche client.
        private const val CLIENT_LABEL_WIDTH = 130

        // Colonnes du tableau de scores (x depuis la marge gauche).
        private const val COL_SCORE_X = 220
        /**
         * Both tables add 40 to these, placing the second and third columns at x 260 and 360. That
         * leaves the description column 195 pt wide up to the right margin.
         */
        private const val COL_INDICATOR_X = 320

        // Couleurs ARGB opaques (packed en Int via 0xAARRGGBB.toInt()).
        private val COLOR_BRAND = 0xFF6D28D9.toInt()
        /**
         * Literals starting 0xFF exceed Int's range, so Kotlin types them as Long. toInt() keeps
         * the same 32 bits, giving the negative Int that Paint.color expects.
         */
        private val COLOR_TEXT_PRIMARY = 0xFF1F1F1F.toInt()
        private val COLOR_TEXT_SECONDARY = 0xFF6B7280.toInt()
        private val COLOR_DIVIDER = 0xFFE5E7EB.toInt()
        private val COLOR_WHITE = 0xFFFFFFFF.toInt()
        private val COLOR_WARNING_BG = 0xFFFEF3C7.toInt()
        private val COLOR_WARNING_TEXT = 0xFFB45309.toInt()
        private val COLOR_SUCCESS = 0xFF16A34A.toInt()
        private val COLOR_ERROR = 0xFFDC2626.toInt()

        // Format de date FR (dates de naissance client).
        private val DATE_FR = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.FRANCE)

        // Format date + heure FR (horodatage rapport et pied de page).
        private val DATE_TIME_FR =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.FRANCE)
    }
}
