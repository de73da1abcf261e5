/*
 * Drives the activity's "fitagil/assessment-report" channel as the Dart side would, using a PDF
 * that PDFBox builds in memory. "share" answers at once, so its replies are read straight from
 * Reply.answers. "page" replies from a rendering thread, so await is needed, and it idles the main
 * looper until the answer arrives.
 */
package br.com.zenlarel.fitagil_mobile

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssessmentReportTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Sends on the report channel instead of call's default device channel.
     */
    private fun MainActivity.report(method: String, arguments: Map<String, Any?>?) =
        call(method, arguments, "fitagil/assessment-report")

    /** A two-page 595 x 842 pt report with a black square 50 to 100 pt from the top left of its second page. */
    private fun pdf(): ByteArray = PDDocument().use { document ->
        repeat(2) { document.addPage(PDPage(PDRectangle(595f, 842f))) }
        // PDF y runs up from the bottom, so the square from y 742 to 792 lies 50 to 100 pt below
        // the top of the 842 pt page.
        PDPageContentStream(document, document.getPage(1)).use { it.addRect(50f, 742f, 50f, 50f); it.fill() }
        ByteArrayOutputStream().also(document::save).toByteArray()
    }

    /** Waits for the reply that the rendering thread posts to the main thread. */
    private fun Reply.await(): Any? {
        // Sixty seconds, in nanoseconds.
        val deadline = System.nanoTime() + 60_000_000_000
        while (answers.isEmpty() && System.nanoTime() < deadline) {
            Thread.sleep(10)
            // The main looper runs posted work here only when idled, so without this the reply
            // would never reach answers.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // single() throws if nothing came by the deadline or if more than one answer came.
        return answers.single()
    }

    private fun image(answer: Any?) = ImageIO.read(ByteArrayInputStream((answer as Map<*, *>)["image"] as ByteArray))

    @Test
    fun shareSendsTheReportThroughTheFileProviderInAChooser() {
        val shared = File(app.cacheDir, "assessment-share").apply { mkdirs() }
        val old = File(shared, "old.pdf").apply { writeText("old") }
        // Made 61 minutes old; the test expects launching to delete it and to keep fresh.pdf.
        old.setLastModified(System.currentTimeMillis() - 61 * 60 * 1000L)
        val fresh = File(shared, "fresh.pdf").apply { writeText("fresh") }
        val activity = launch()
        assertEquals(listOf(false, true), listOf(old.exists(), fresh.exists()))
        // Registers the FileProvider so the content resolver can open the shared uri below.
        Robolectric.setupContentProvider(FileProvider::class.java)
        val pdf = pdf()
        assertEquals(listOf(null), activity.report("share", mapOf("pdf" to pdf)).answers)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "application/pdf"), listOf(send.action, send.type))
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("br.com.zenlarel.fitagil_mobile.assessmentfiles", uri.authority)
        assertEquals(uri, send.clipData!!.getItemAt(0).uri)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(pdf, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        // Two files: fresh.pdf and the report just shared.
        assertEquals(2, shared.list()!!.size)
    }

    @Test
    fun pageRendersTheAskedPageOnWhite() {
        val answer = launch().report("page", mapOf("pdf" to pdf(), "index" to 1)).await()
        assertEquals(2, (answer as Map<*, *>)["pages"])
        val image = image(answer)
        // The page is rendered 1050 px wide, a scale of 1050 / 595; its 842 pt height gives
        // 1485.9, cut to 1485.
        assertEquals(listOf(1050, 1485), listOf(image.width, image.height))
        // Pixel 130 is about 73.7 pt at that scale, inside the square; pixel row 700 is about 397
        // pt down, below it.
        assertEquals(listOf(Color.BLACK, Color.WHITE), listOf(image.getRGB(130, 130), image.getRGB(130, 700)))
    }

    @Test
    fun pageRules() {
        val activity = launch()
        // A missing index renders the first page, which has no mark.
        assertEquals(Color.WHITE, image(activity.report("page", mapOf("pdf" to pdf())).await()).getRGB(130, 130))
        // Index 2 is past the last of two pages.
        assertEquals("error:pdf", activity.report("page", mapOf("pdf" to pdf(), "index" to 2)).await())
        // Share checks its input before answering: no arguments, or an empty pdf, gives invalid at
        // once.
        assertEquals(listOf("error:invalid"), activity.report("share", null).answers)
        assertEquals(listOf("error:invalid"), activity.report("share", mapOf("pdf" to ByteArray(0))).answers)
    }
}
