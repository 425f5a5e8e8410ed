/*
 * Prints one bitmap as a single-page PDF through the Android print framework. The image is sized
 * to a physical width and height in millimetres, scaled by a percentage, and centred on the page.
 * The framework calls onLayout before onWrite. onLayout saves the chosen attributes in
 * printAttributes and reports one page. onWrite reads those attributes to build a
 * PrintedPdfDocument, draws the image with a grey outline, and streams the PDF to the destination
 * descriptor.
 */
package com.solraria.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument
import java.io.FileOutputStream

class PrintSkinBitmapAdapter(
    private val jobName: String,
    private val context: Context,
    private val skinWidthMm: Float,
    private val scalePercent: Float,
    private val skinHeightMm: Float,
    private val bitmap: Bitmap
) : PrintDocumentAdapter() {

    /**
     * Carries the media size chosen in onLayout over to onWrite, and stays null until a layout has
     * run.
     */
    private var printAttributes: PrintAttributes? = null

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback?,
        extras: Bundle?
    ) {
        // Saved before the cancellation check, so even a cancelled layout updates the attributes
        // that a later write will use.
        printAttributes = newAttributes
        if (cancellationSignal?.isCanceled == true) {
            callback?.onLayoutCancelled()
            return
        }
        val info = PrintDocumentInfo.Builder("$jobName.pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(1)
            .build()
        // Passing true tells the framework the content changed, so it asks for a fresh write after
        // each layout.
        callback?.onLayoutFinished(info, true)
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor?,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback?
    ) {
        try {
            // Used only when no layout has stored attributes: landscape ISO A4 in colour.
            val attrs = printAttributes ?: PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build()

            val pdf = PrintedPdfDocument(context, attrs)
            val page = pdf.startPage(0)
            val canvas = page.canvas

            canvas.drawColor(Color.WHITE)

            // A PrintedPdfDocument canvas measures in PostScript points (1/72 inch), which is why
            // the millimetre sizes are converted below.
            val pageW = canvas.width.toFloat()
            val pageH = canvas.height.toFloat()

            val mmToPt = 72f / 25.4f
            // For example, 70 mm at 100% gives 70 × 72 / 25.4 ≈ 198.4 pt, and at 50% ≈ 99.2 pt. A
            // size of zero or below is raised to 1 mm first.
            val targetW = skinWidthMm.coerceAtLeast(1f) * mmToPt * (scalePercent / 100f)
            val targetH = skinHeightMm.coerceAtLeast(1f) * mmToPt * (scalePercent / 100f)

            // If the target is larger than the page, x or y goes negative and the overflow is cut
            // off equally on both sides.
            val x = (pageW - targetW) / 2f
            val y = (pageH - targetH) / 2f

            // The whole bitmap is stretched into dst, so its aspect ratio is kept only if it
            // matches the millimetre ratio.
            val src = Rect(0, 0, bitmap.width, bitmap.height)
            val dst = RectF(x, y, x + targetW, y + targetH)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                isFilterBitmap = true
                isDither = true
            }
            canvas.drawBitmap(bitmap, src, dst, paint)

            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 1f
                color = Color.LTGRAY
            }
            // Outlines the exact printed size on top of the image.
            canvas.drawRect(dst, borderPaint)

            pdf.finishPage(page)

            // The page is already rendered at this point, so the document is still closed before
            // returning.
            if (destination == null) {
                callback?.onWriteFailed("Нет файла назначения печати")
                pdf.close()
                return
            }

            // The finally block closes the document even when writing throws, and the outer catch
            // then reports the failure.
            try {
                FileOutputStream(destination.fileDescriptor).use { out ->
                    pdf.writeTo(out)
                }
            } finally {
                pdf.close()
            }

            callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: Exception) {
            // The message may be null if the exception has none.
            callback?.onWriteFailed(e.message)
        }
    }
}
