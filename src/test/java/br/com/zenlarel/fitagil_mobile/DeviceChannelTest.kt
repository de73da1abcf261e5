/*
 * Checks MainActivity's "fitagil/device" channel from the Dart side: version answers, notice
 * scheduling in WorkManager, the notification permission request and the links an opening intent
 * carries. Each test launches through launch, so link intents reach the activity only as the
 * manifest routes them. Replies are read right after call, except while a permission request waits
 * on the user.
 */
package br.com.zenlarel.fitagil_mobile

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceChannelTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A view intent for the url in the browsable category, as a browser sends one.
     */
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)

    /**
     * Launches a new activity for each intent, so nothing from an earlier call carries over.
     */
    private fun openedBy(intent: Intent) = launch(intent).call("openingIntent").answers.single()

    @Test
    fun bothChannelsAnswerThroughTheMessenger() {
        val activity = launch()
        assertEquals(listOf(1L), activity.call("versionCode").answers)
        assertEquals(listOf(mapOf("version" to "1.0.0", "build" to 1L)), activity.call("supportVersion").answers)
        // A method the device channel doesn't handle answers notImplemented.
        assertEquals(listOf("notImplemented"), activity.call("restart").answers)
        // The report channel answers on the same messenger, so both handlers are registered.
        val report = activity.call("page", mapOf("pdf" to ByteArray(0)), "fitagil/assessment-report")
        assertEquals(listOf("error:invalid"), report.answers)
    }

    @Test
    fun scheduleNoticesTakesOnlyWellFormedTokens() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val activity = launch()
        // The 11-character alphabet repeated five times is 55 characters; taking 53 gives the
        // accepted token. The loop tries 52 characters and a 53-character token ending in '!'.
        val token = "abcXYZ019_-".repeat(5).take(53)
        for (arguments in listOf(null, mapOf("token" to token.drop(1)), mapOf("token" to token.dropLast(1) + "!"))) {
            assertEquals(listOf("error:token"), activity.call("scheduleNotices", arguments).answers)
        }
        fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("fitagil-announcements").get()
        assertEquals(emptyList<WorkInfo>(), work())
        assertEquals(listOf(null), activity.call("scheduleNotices", mapOf("token" to token)).answers)
        val info = work().single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(NetworkType.CONNECTED, info.constraints.requiredNetworkType)
        // Periodic every 15 minutes, only on a connected network.
        assertEquals(TimeUnit.MINUTES.toMillis(15), info.periodicityInfo!!.repeatIntervalMillis)
        // Scheduling again keeps the enqueued work.
        activity.call("scheduleNotices", mapOf("token" to token))
        assertEquals(info.id, work().single().id)
    }

    @Test
    fun notificationPermissionWaitsForTheUsersAnswer() {
        val activity = launch()
        val first = activity.call("notificationPermission")
        // The first call starts a system request with code 341 and waits for its result.
        assertEquals(341, shadowOf(activity).lastRequestedPermission.requestCode)
        // A second call while that request is pending answers false at once.
        assertEquals(listOf(false), activity.call("notificationPermission").answers)
        assertEquals(emptyList<Any?>(), first.answers)
        // The result for code 341 answers the waiting first call.
        activity.onRequestPermissionsResult(341, arrayOf(POST_NOTIFICATIONS), intArrayOf(PERMISSION_GRANTED))
        assertEquals(listOf(true), first.answers)
        // An interrupted request comes back empty and answers false.
        val second = activity.call("notificationPermission")
        activity.onRequestPermissionsResult(341, emptyArray(), IntArray(0))
        assertEquals(listOf(false), second.answers)
    }

    @Test
    fun grantedNotificationPermissionAnswersWhetherNotificationsAreEnabled() {
        // Granted already, so no request is made and the answer follows whether notifications are
        // enabled.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val activity = launch()
        assertEquals(listOf(true), activity.call("notificationPermission").answers)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals(listOf(false), activity.call("notificationPermission").answers)
    }

    @Test
    fun openingIntentAnswersTheLinkOnceAndANewIntentIsToldToDart() {
        val activity = launch(link("https://app.example/m/A2B3C4"))
        assertEquals(listOf(opened(link = "https://app.example/m/A2B3C4")), activity.call("openingIntent").answers)
        // The link is handed out once; asking again gives an empty opening.
        assertEquals(listOf(opened()), activity.call("openingIntent").answers)
        val told = mutableListOf<String>()
        // Captures what the activity invokes on the Dart side.
        activity.flutterEngine.dartExecutor.binaryMessenger.dart = { channel, call -> told += "$channel ${call.method}" }
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, link("https://app.example/m/ab12cd34ef"))
        // The new intent is announced by invokeMethod, and its link is then the one answered.
        assertEquals(listOf("fitagil/device openingIntentChanged"), told)
        assertEquals(listOf(opened(link = "https://app.example/m/ab12cd34ef")), activity.call("openingIntent").answers)
    }

    @Test
    fun openingIntentTakesOnlyShareCodesAndConfirmations() {
        // Each is refused: A1B2C3 differs from the accepted A2B3C4 only in its 1, I2B3C4 only in
        // its I, and ABCDEFGHIJK has 11 characters against the accepted 6 and 10.
        for (code in listOf("A1B2C3", "ABCDEFGHIJK", "I2B3C4")) {
            assertEquals(opened(), openedBy(link("https://app.example/m/$code")))
        }
        // Another host is not routed here; delivered all the same, it answers nothing.
        assertEquals(opened(), openedBy(link("https://other.example/m/A2B3C4").setClass(app, MainActivity::class.java)))
        // A confirmation fragment passes only from 90 to 359 characters: 89 and 360 are refused,
        // so both bounds are inclusive.
        for ((length, accepted) in mapOf(89 to false, 90 to true, 359 to true, 360 to false)) {
            val fragment = "k".repeat(length)
            val verification = fragment.takeIf { accepted }
            assertEquals(opened(verification = verification), openedBy(link("https://app.example/confirmar-email#$fragment")))
        }
    }
}
