/*
 * Receives PDF bytes from Dart over a Flutter method channel and either passes them to another app
 * through the system share sheet or renders one page as a PNG preview. Sharing writes the bytes to
 * a uniquely named cache file and exposes it through a FileProvider content URI. Previewing writes
 * a temporary copy, renders it on a background thread and posts the reply back on the UI thread.
 * Registration also prunes old share files.
 */
package br.com.zenlarel.fitagil_mobile

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

object AssessmentPdf {
    fun register(activity: Activity, messenger: BinaryMessenger) {
        // Shared files must outlive the call because the receiving app reads them later, so stale
        // ones are pruned only here, at registration. The cutoff is 60 * 60 * 1000 = 3,600,000 ms
        // before now, and listFiles returns null while the folder does not exist, which skips
        // pruning.
        val shareDir = File(activity.cacheDir, "assessment-share")
        // Drop shared reports older than an hour.
        shareDir
            .listFiles()
            ?.filter { it.isFile && it.lastModified() < System.currentTimeMillis() - 60 * 60 * 1000L }
            ?.forEach(File::delete)
        MethodChannel(messenger, "fitagil/assessment-report").setMethodCallHandler { call, result ->
            val pdf = call.argument<ByteArray>("pdf")
            // Both methods need the PDF, so a missing or zero-length array is rejected before the
            // method name is checked. An unknown method without a pdf argument therefore gets this
            // error rather than notImplemented.
            if (pdf == null || pdf.isEmpty()) {
                result.error("invalid", "Relatório indisponível.", null)
                return@setMethodCallHandler
            }
            try {
                when (call.method) {
                    "share" -> {
                        shareDir.mkdirs()
                        val file = File(shareDir, "FitAgil-avaliacao-${UUID.randomUUID()}.pdf").apply {
                            writeBytes(pdf)
                        }
                        // The authority must match the FileProvider declared for the app;
                        // otherwise getUriForFile throws and the outer catch reports an error.
                        val uri = FileProvider.getUriForFile(
                            activity,
                            "${activity.packageName}.assessmentfiles",
                            file,
                        )
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "application/pdf"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            putExtra(Intent.EXTRA_SUBJECT, "FitÁgil · Avaliação física")
                            // Setting clipData lets the read-URI grant flag reach the chosen app,
                            // which has no other access to this cache file.
                            clipData = ClipData.newRawUri("Avaliação física", uri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        activity.startActivity(Intent.createChooser(intent, "Compartilhar avaliação"))
                        result.success(null)
                    }
                    "page" -> {
                        val index = call.argument<Int>("index") ?: 0
                        // Rendering runs off the UI thread, so the outer catch only covers
                        // starting the thread. A missing index means page 0, and an index outside
                        // the document makes openPage throw into the inner catch.
                        Thread {
                            val temp = File.createTempFile("report-preview", ".pdf", activity.cacheDir)
                            try {
                                temp.writeBytes(pdf)
                                val preview = ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                                    PdfRenderer(descriptor).use { renderer ->
                                        renderer.openPage(index).use { page ->
                                            val width = 1050
                                            // The height keeps the page's aspect ratio at a fixed
                                            // width of 1050 pixels, using integer math. For
                                            // example, a 595 x 842 page gives 1050 * 842 / 595 =
                                            // 1485.
                                            val height = width * page.height / page.width
                                            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                                            try {
                                                bitmap.eraseColor(Color.WHITE)
                                                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                                val bytes = ByteArrayOutputStream()
                                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
                                                mapOf(
                                                    "pages" to renderer.pageCount,
                                                    "image" to bytes.toByteArray(),
                                                )
                                            } finally {
                                                bitmap.recycle()
                                            }
                                        }
                                    }
                                }
                                // Flutter replies must be sent on the platform main thread, so
                                // both outcomes go through runOnUiThread.
                                activity.runOnUiThread {
                                    result.success(preview)
                                }
                            } catch (_: Exception) {
                                activity.runOnUiThread {
                                    result.error("pdf", "Não foi possível mostrar a página.", null)
                                }
                            } finally {
                                // The temporary copy exists only so PdfRenderer can open a file
                                // descriptor. It is removed whether rendering succeeded or not.
                                temp.delete()
                            }
                        }.start()
                    }
                    else -> result.notImplemented()
                }
            } catch (_: Exception) {
                result.error("pdf", "Não foi possível abrir o compartilhamento.", null)
            }
        }
    }
}
