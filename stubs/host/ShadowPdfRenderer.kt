// Stand-in for Android's PDF renderer, whose native part (pdfium) Robolectric lacks at sdk 35: shadows of
// PdfRenderer and PdfRenderer.Page that hand the work to Apache PDFBox.
package stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var renderer: PdfRenderer
    lateinit var document: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // The stream is left open: the descriptor stays its caller's to close.
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readAllBytes())
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        from(PdfRenderer::class.java, renderer),
        from(Int::class.javaPrimitiveType, index),
    )

    @Implementation
    fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var document: PDDocument
    private var index = 0
    private lateinit var size: PDRectangle

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
        size = document.getPage(index).cropBox
    }

    /** The page's width in points. */
    @Implementation
    fun getWidth(): Int = size.width.toInt()

    /** The page's height in points. */
    @Implementation
    fun getHeight(): Int = size.height.toInt()

    /** Draws the page, scaled to the whole bitmap, over what the bitmap holds. */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val width = destination.width
        val height = destination.height
        val pixels = IntArray(width * height)
        destination.getPixels(pixels, 0, width, 0, 0, width, height)
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, width, height, pixels, 0, width)
        // PDFBox renders the page on a transparent image, which is then drawn over the bitmap's pixels.
        val page = PDFRenderer(document).renderImage(index, width / size.width, ImageType.ARGB)
        val graphics = image.createGraphics()
        graphics.drawImage(page, 0, 0, width, height, null)
        graphics.dispose()
        image.getRGB(0, 0, width, height, pixels, 0, width)
        destination.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    @Implementation
    fun close() {}
}
