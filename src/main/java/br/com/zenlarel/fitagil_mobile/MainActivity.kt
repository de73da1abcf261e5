/*
 * Hosts the Flutter UI on a device method channel that schedules and dismisses notices, reports
 * the app version and asks for notification permission. It also hands Dart the link or notice
 * flags the activity was opened with. A pending permission reply is parked in a field until the
 * system calls back. The channel is kept so that a new launch intent can prompt Dart to ask again,
 * and the opening intent is consumed on read.
 */
package br.com.zenlarel.fitagil_mobile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.pm.PackageInfoCompat
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterFragmentActivity() {
    /**
     * Stays null until configureFlutterEngine runs, so an onNewIntent before then notifies nobody.
     */
    private var channel: MethodChannel? = null
    /**
     * Holds the one permission request awaiting onRequestPermissionsResult. At most one is
     * outstanding at a time.
     */
    private var permissionReply: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        AssessmentPdf.register(this, flutterEngine.dartExecutor.binaryMessenger)
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "fitagil/device").apply {
            setMethodCallHandler { call, reply ->
                when (call.method) {
                    "scheduleNotices" -> {
                        val token = call.argument<String>("token")
                        // The token must be exactly 53 letters, digits, underscores or hyphens.
                        // Anything else, including null, is refused before scheduling.
                        if (token == null || !Regex("[A-Za-z0-9_-]{53}").matches(token)) {
                            reply.error("token", "Dispositivo indisponível.", null)
                            return@setMethodCallHandler
                        }
                        NoticeWorker.schedule(this@MainActivity, token)
                        reply.success(null)
                    }
                    "clearNotices" -> {
                        NoticeWorker.clear(this@MainActivity)
                        reply.success(null)
                    }
                    "dismissNotices" -> {
                        NoticeWorker.dismiss(this@MainActivity, call.argument<List<String>>("ids") ?: emptyList())
                        reply.success(null)
                    }
                    "versionCode" -> {
                        val info = packageManager.getPackageInfo(packageName, 0)
                        reply.success(PackageInfoCompat.getLongVersionCode(info))
                    }
                    "supportVersion" -> {
                        val info = packageManager.getPackageInfo(packageName, 0)
                        reply.success(
                            mapOf(
                                "version" to info.versionName,
                                "build" to PackageInfoCompat.getLongVersionCode(info),
                            ),
                        )
                    }
                    "notificationPermission" -> {
                        if (
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            // A second request while one is pending is answered false at once.
                            // Replacing the stored reply instead would leave the first Dart call
                            // unanswered.
                            if (permissionReply != null) {
                                reply.success(false)
                                return@setMethodCallHandler
                            }
                            permissionReply = reply
                            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 341)
                        } else {
                            // Below Android 13, or once the permission is granted, the answer is
                            // whether notifications are enabled in system settings.
                            reply.success(NotificationManagerCompat.from(this@MainActivity).areNotificationsEnabled())
                        }
                    }
                    "openingIntent" -> {
                        val data = intent?.data
                        val path = data?.path.orEmpty()
                        // Links are accepted only over https from the expected host. Any other URI
                        // leaves both link and verification null.
                        val share = data?.takeIf { it.scheme == "https" && it.host == "app.example" }
                        // Matches /m/ followed by three letter-digit pairs that skip I, L, O and
                        // the digits 0 and 1, such as /m/A2B3C4. It also matches /m/ followed by
                        // any ten letters and digits. Case is ignored.
                        val isSharePath =
                            Regex("/m/(?:(?:[A-HJKMNP-Z][2-9]){3}|[A-Z0-9]{10})", RegexOption.IGNORE_CASE)
                                .matches(path)
                        val link =
                            share
                                ?.takeIf {
                                    isSharePath
                                }?.toString()
                        // The verification payload is the URI fragment, taken only on the
                        // confirmation path and only when it is 90 to 359 characters long,
                        // inclusive.
                        val verification =
                            share
                                ?.takeIf { verificationUri ->
                                    path == "/confirmar-email" &&
                                        verificationUri.fragment.orEmpty().length in 90..359
                                }?.fragment
                        val notice = intent?.getBooleanExtra("openNotices", false) ?: false
                        val noticeId = intent?.getStringExtra("noticeId")
                        // Clearing the data and extras makes later calls return empty results, so
                        // the same link or notice is not acted on twice.
                        intent?.data = null
                        intent?.removeExtra("openNotices")
                        intent?.removeExtra("noticeId")
                        reply.success(
                            mapOf(
                                "link" to link,
                                "verification" to verification,
                                "notice" to notice,
                                "noticeId" to noticeId,
                            ),
                        )
                    }
                    else -> reply.notImplemented()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets the next openingIntent call read the new data. Dart is
        // only told to ask again and is not sent the values.
        setIntent(intent)
        channel?.invokeMethod("openingIntentChanged", null)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 341) {
            // An empty grantResults, as when the dialog is cancelled, gives null and so false. The
            // field is cleared so a later request can proceed.
            permissionReply?.success(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            permissionReply = null
        }
    }
}
