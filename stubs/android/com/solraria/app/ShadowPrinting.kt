// Stand-in for Android's print spooler and PDF writer, parts of the host that Robolectric lacks:
// used by the tests and registered by the start command.
package com.solraria.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import java.io.File
import java.io.OutputStream
import org.junit.Assert.assertNull
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The print manager keeps each job it is handed, as the system print dialog would get it. */
@Implements(PrintManager::class)
class ShadowPrinting {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs += PrintRequest(printJobName, documentAdapter, attributes)
        return null
    }

    class PrintRequest(val name: String, val adapter: PrintDocumentAdapter, val attributes: PrintAttributes?)

    companion object {
        val jobs = mutableListOf<PrintRequest>()

        /** Lays the job out and writes it as the spooler does, and returns its one page as drawn. */
        fun render(job: PrintRequest): Bitmap {
            val file = File.createTempFile("page", ".png")
            var failure: CharSequence? = null
            job.adapter.onLayout(null, job.attributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {}, null)
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE).use { destination ->
                job.adapter.onWrite(arrayOf(PageRange.ALL_PAGES), destination, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFailed(error: CharSequence?) {
                        failure = error
                    }
                })
            }
            assertNull(failure)
            return BitmapFactory.decodeFile(file.path)
        }
    }
}

/**
 * A PDF page drawn into a bitmap, PIXELS_PER_POINT pixels to the point, and written out as PNG.
 */
@Implements(PdfDocument::class)
class ShadowPdfPages {
    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        page = Bitmap.createBitmap(info.pageWidth * PIXELS_PER_POINT, info.pageHeight * PIXELS_PER_POINT, Bitmap.Config.ARGB_8888)
        canvas = Canvas(page!!).apply { scale(PIXELS_PER_POINT.toFloat(), PIXELS_PER_POINT.toFloat()) }
        val constructor = PdfDocument.Page::class.java.declaredConstructors.first { it.parameterCount == 2 }.apply { isAccessible = true }
        return constructor.newInstance(null, info) as PdfDocument.Page
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) = Unit

    @Implementation
    fun writeTo(out: OutputStream) {
        page!!.compress(Bitmap.CompressFormat.PNG, 100, out)
    }

    @Implementation
    fun close() = Unit

    @Implements(PdfDocument.Page::class)
    class ShadowPage {
        @Implementation
        fun getCanvas(): Canvas = canvas!!
    }

    companion object {
        const val PIXELS_PER_POINT = 4
        private var page: Bitmap? = null
        private var canvas: Canvas? = null
    }
}
