package br.com.zenlarel.fitagil_mobile

import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Launches the activity that the manifest routes [intent] to, as Android does; by default the launcher's. */
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val name = intent.component?.className
        ?: app.packageManager.resolveActivity(Intent(intent).setPackage(app.packageName), 0)!!.activityInfo.name
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(name) as Class<MainActivity>, intent).setup().get()
}

/** Plays Flutter's Dart side: sends [method] on [channel] through the engine's messenger. */
fun MainActivity.call(method: String, arguments: Map<String, Any?>? = null, channel: String = "fitagil/device") =
    Reply().also { flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), it) }

/** What openingIntent answers. */
fun opened(link: String? = null, verification: String? = null, notice: Boolean = false, noticeId: String? = null) =
    mapOf("link" to link, "verification" to verification, "notice" to notice, "noticeId" to noticeId)

/** What a call answered, in order: a value, "error:<code>" or "notImplemented". */
class Reply : MethodChannel.Result {
    val answers = mutableListOf<Any?>()

    override fun success(result: Any?) {
        answers += result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answers += "error:$errorCode"
    }

    override fun notImplemented() {
        answers += "notImplemented"
    }
}
