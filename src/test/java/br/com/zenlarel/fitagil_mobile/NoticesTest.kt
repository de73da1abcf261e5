/*
 * Runs NoticeWorker against NoticesServer after the activity's scheduleNotices has stored a token,
 * and checks what it posts. Notices appear as notifications with id 203, tagged with their notice
 * id, so shown maps ids to notifications. Each fetch builds and runs one worker directly, so
 * successive fetches trace state across runs. The server's list decides what stays shown, while
 * the stored "deliveredAt" record keeps an id from being posted twice.
 */
package br.com.zenlarel.fitagil_mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.NoticesServer

/** NoticeWorker against the notices stand-in, with the token that scheduleNotices stored. */
@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Forty plus 13 characters: the 53-character shape that scheduleNotices accepts.
     */
    private val token = "T".repeat(40) + "_notice-12345"
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var server: NoticesServer
    private lateinit var activity: MainActivity

    @Before
    fun scheduleNotices() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        activity = launch()
        activity.call("scheduleNotices", mapOf("token" to token))
        // Started after scheduling, with the device listing n2 as newest and n1 as oldest.
        server = NoticesServer()
        server.devices[token] = listOf("n2", "n1")
    }

    @After
    fun stopServer() = server.close()

    /** Runs the worker as WorkManager builds it, on the network it assigned. */
    private fun fetch(network: Boolean = true) = TestListenableWorkerBuilder.from(app, NoticeWorker::class.java)
        .apply { if (network) setNetwork((app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetwork!!) }
        .build()
        .doWork()

    private fun shown() = notifications.activeNotifications.filter { it.id == 203 }.associate { it.tag to it.notification }

    @Test
    fun postsEachNewNoticeThatATapOpens() {
        assertEquals(Result.success(), fetch())
        assertEquals(setOf("n1", "n2"), shown().keys)
        // Oldest first: the record of delivered ids keeps their order.
        val delivered = app.getSharedPreferences("fitagil-announcements", 0).getString("deliveredAt", null)
        assertEquals(listOf("n1", "n2"), JSONObject(delivered!!).keys().asSequence().toList())
        val notice = shown().getValue("n1")
        assertEquals("fitagil_announcements", notice.channelId)
        assertEquals(app.getString(R.string.app_name), notice.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.fitagil_monochrome, notice.smallIcon.resId)
        // Launching the tap's saved intent opens the app with the notice's id.
        val tapped = launch(shadowOf(notice.contentIntent).savedIntent)
        assertEquals(opened(notice = true, noticeId = "n1"), tapped.call("openingIntent").answers.single())
    }

    @Test
    fun deliveredNoticesAreNotPostedAgain() {
        fetch()
        // Dismissing n2 cancels its notification; with no ids, nothing more goes.
        assertEquals(listOf(null), activity.call("dismissNotices", mapOf("ids" to listOf("n2"))).answers)
        assertEquals(listOf(null), activity.call("dismissNotices").answers)
        assertEquals(setOf("n1"), shown().keys)
        fetch()
        // n2 is delivered already, so the second fetch leaves it dismissed.
        assertEquals(setOf("n1"), shown().keys)
        // A dropped notice is cancelled, and coming back within 8 days it is not posted again.
        server.devices[token] = listOf("n3", "n2")
        fetch()
        // n1, no longer listed, is cancelled; n3 is new; n2 stays delivered.
        assertEquals(setOf("n3"), shown().keys)
        server.devices[token] = listOf("n1", "n3", "n2")
        fetch()
        assertEquals(setOf("n3"), shown().keys)
    }

    @Test
    fun aNewTokenOrClearNoticesEndsTheAccount() {
        fetch()
        activity.call("scheduleNotices", mapOf("token" to token))
        // The same token again keeps what is shown.
        assertEquals(setOf("n1", "n2"), shown().keys)
        val other = token.replace('T', 'U')
        activity.call("scheduleNotices", mapOf("token" to other))
        // A different token cancels all of the old account's notices.
        assertEquals(emptySet<String>(), shown().keys)
        // The new account starts with no delivered ids.
        server.devices[other] = listOf("n1")
        fetch()
        assertEquals(setOf("n1"), shown().keys)
        assertEquals(listOf(null), activity.call("clearNotices").answers)
        assertEquals(emptySet<String>(), shown().keys)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("fitagil-announcements").get()
        // clearNotices also cancels the unique periodic work.
        assertEquals(WorkInfo.State.CANCELLED, work.single().state)
        // No stored token: success without a request, which the stopped server would have failed.
        server.close()
        assertEquals(Result.success(), fetch())
    }

    @Test
    fun fetchFailuresAndRefusals() {
        // With no network assigned, the worker asks to retry.
        assertEquals(Result.retry(), fetch(network = false))
        notifications.setNotificationsEnabled(false)
        // With notifications off, the run succeeds and posts nothing.
        assertEquals(Result.success(), fetch())
        assertEquals(emptySet<String>(), shown().keys)
        notifications.setNotificationsEnabled(true)
        server.devices.clear()
        // An unlisted token gets 401 from the server, which ends the run as success with nothing
        // shown.
        assertEquals(Result.success(), fetch())
        assertEquals(emptySet<String>(), shown().keys)
        server.close()
        // An unreachable server makes the worker ask to retry.
        assertEquals(Result.retry(), fetch())
    }
}
