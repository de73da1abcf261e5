/*
 * Polls a notice service on a 15-minute WorkManager schedule using the stored device token, and
 * posts one notification per new notice id. schedule stores the token and enqueues unique periodic
 * work. When the token changes, schedule first wipes the earlier state and its notifications.
 * clear undoes all of this and cancels the work. doWork fetches the id list, then showNew holds
 * the shared companion lock while it reconciles the list with three preference entries: shown ids,
 * delivered ids with timestamps, and a seen set. Every notification uses the same number with the
 * notice id as its tag, so each cancel must pass both.
 */
package br.com.zenlarel.fitagil_mobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * Tarefa periódica que consulta os comunicados novos do aparelho e os exibe
 * como notificações.
 */
class NoticeWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    /**
     * Returns success without retrying when no token is stored or notifications are disabled, so
     * the job just waits for its next period; network, HTTP and parse failures return retry
     * instead.
     */
    override fun doWork(): Result {
        val preferences = preferences(applicationContext)
        val token = preferences.getString(KEY_TOKEN, null) ?: return Result.success()
        if (!NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()) {
            return Result.success()
        }

        val endpoint = URL("https://notices.example/api/v1/notices/device/new")
        var connection: HttpsURLConnection? = null
        return try {
            connection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 the request goes through the Network that WorkManager assigned to
                // this run, which is the one satisfying the CONNECTED constraint.
                val network = network ?: run {
                    // Sem rede atribuída à tarefa, a consulta é retentada depois.
                    Log.i(TAG, "Aguardando uma rede atribuída à tarefa.")
                    return Result.retry()
                }
                network.openConnection(endpoint) as HttpsURLConnection
            } else {
                endpoint.openConnection() as HttpsURLConnection
            }

            // Both timeouts are in milliseconds, so connecting or reading gives up after 8 seconds
            // with an IOException, which becomes a retry below.
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.useCaches = false
            // Redirects are not followed, so any 3xx response falls into the else branch and is
            // retried.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Notice $token")

            // Reading responseCode sends the request; 401 or 403 ends the run as success, keeping
            // the token for the next period.
            when (connection.responseCode) {
                HttpsURLConnection.HTTP_OK -> {
                    val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use {
                        it.readText()
                    }
                    // The body must be an object with an ids array, e.g. {"ids":["a","b"]} yields
                    // ["a","b"]; a missing key or malformed body throws JSONException, handled
                    // below as retry.
                    val array = JSONObject(body).getJSONArray("ids")
                    val ids = (0 until array.length()).map { index -> array.getString(index) }
                    // Same lock as schedule, clear and dismiss, so a token change cannot
                    // interleave with the preference rewrite in showNew.
                    synchronized(lock) {
                        showNew(NotificationManagerCompat.from(applicationContext), token, ids)
                    }
                    Result.success()
                }
                HttpsURLConnection.HTTP_UNAUTHORIZED,
                HttpsURLConnection.HTTP_FORBIDDEN -> Result.success()
                else -> {
                    Log.w(TAG, "Consulta de comunicados adiada (HTTP ${connection.responseCode}).")
                    Result.retry()
                }
            }
        } catch (error: IOException) {
            Log.w(TAG, "Consulta de comunicados adiada (${error.javaClass.simpleName}).")
            Result.retry()
        } catch (error: JSONException) {
            Log.w(TAG, "Consulta de comunicados adiada (resposta inválida).")
            Result.retry()
        } catch (error: SecurityException) {
            Result.success()
        } finally {
            // Runs on every exit path; connection is still null when the run returns early for
            // lack of a network.
            connection?.disconnect()
        }
    }

    private fun showNew(
        manager: NotificationManagerCompat,
        token: String,
        ids: List<String>,
    ) {
        val preferences = preferences(applicationContext)
        // Checking the token again under the lock discards results fetched for a token that
        // schedule or clear replaced during the request.
        if (preferences.getString(KEY_TOKEN, null) != token || isStopped) return

        val activeIds = ids.toSet()
        val shownIds = preferences.getStringSet(KEY_SHOWN, emptySet()).orEmpty().toMutableSet()
        (shownIds - activeIds).forEach { manager.cancel(it, NOTIFICATION) }
        shownIds.retainAll(activeIds)

        val now = System.currentTimeMillis()
        val stored = JSONObject(preferences.getString(KEY_DELIVERED, "{}") ?: "{}")
        // Ids entregues ficam registrados por 8 dias, para que um aviso que saia
        // da lista e depois reapareça não seja entregue novamente.
        val expired = stored.keys()
            .asSequence()
            .filter { now - stored.optLong(it) > DELIVERED_RETENTION_MS }
            .toList()
        // optLong returns 0 for a missing or non-numeric value, so such an entry always counts as
        // expired.
        expired.forEach(stored::remove)
        // Ids in the seen set are stamped as delivered now, so they are never posted; the set
        // itself is removed in the final edit.
        preferences.getStringSet(KEY_SEEN, emptySet()).orEmpty().forEach { stored.put(it, now) }

        ensureChannel()
        // The last id in the list is posted first; already delivered ids are skipped, and once the
        // work is stopped or notifications are disabled, every remaining id is skipped.
        for (id in ids.asReversed()) {
            if (stored.has(id) || isStopped || !manager.areNotificationsEnabled()) continue

            // The action embeds the id, so intents for different notices are not equal; otherwise,
            // with the same request code and FLAG_UPDATE_CURRENT, they would share one
            // PendingIntent and the last id's extras.
            val intent = Intent(applicationContext, MainActivity::class.java)
                .setAction("${applicationContext.packageName}.notice.$id")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("openNotices", true)
                .putExtra("noticeId", id)
            val pendingIntent = PendingIntent.getActivity(
                applicationContext,
                NOTIFICATION,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            val notification = NotificationCompat.Builder(applicationContext, CHANNEL)
                .setSmallIcon(R.drawable.fitagil_monochrome)
                .setContentTitle(applicationContext.getString(R.string.app_name))
                .setContentText("Novo comunicado da academia. Toque para ler.")
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build()
            manager.notify(id, NOTIFICATION, notification)

            stored.put(id, now)
            shownIds.add(id)
        }

        // All three entries are saved in one edit, so the delivered times and the shown set match
        // what was just posted.
        preferences.edit()
            .remove(KEY_SEEN)
            .putString(KEY_DELIVERED, stored.toString())
            .putStringSet(KEY_SHOWN, shownIds)
            .apply()
    }

    private fun ensureChannel() {
        // Channels exist only from API 26; recreating an existing channel keeps the user's
        // settings, so calling this on each run is harmless.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL,
            "Comunicados da academia",
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        manager.createNotificationChannel(channel)
    }

    companion object {
        private const val TAG = "FitAgilNotices"
        private const val WORK = "fitagil-announcements"
        private const val CHANNEL = "fitagil_announcements"
        private const val NOTIFICATION = 203
        private const val KEY_TOKEN = "token"
        private const val KEY_SEEN = "seen"
        private const val KEY_SHOWN = "shown"
        private const val KEY_DELIVERED = "deliveredAt"
        private val DELIVERED_RETENTION_MS = TimeUnit.DAYS.toMillis(8)
        private const val PERIOD_MINUTES = 15L
        /**
         * One process-wide monitor shared by the companion functions and the notification step of
         * doWork.
         */
        private val lock = Any()

        private fun preferences(context: Context) =
            context.getSharedPreferences("fitagil-announcements", Context.MODE_PRIVATE)

        /**
         * KEEP leaves an already enqueued job untouched, so calling this on each launch does not
         * reset its period.
         */
        fun schedule(context: Context, token: String) = synchronized(lock) {
            val preferences = preferences(context)
            if (token != preferences.getString(KEY_TOKEN, null)) {
                cancelShown(context)
                preferences.edit().clear().putString(KEY_TOKEN, token).apply()
            }
            val request = PeriodicWorkRequestBuilder<NoticeWorker>(
                PERIOD_MINUTES,
                TimeUnit.MINUTES,
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        /**
         * Notifications are cancelled before the preferences are cleared, because the shown set
         * supplies the tags to cancel.
         */
        fun clear(context: Context) = synchronized(lock) {
            cancelShown(context)
            preferences(context).edit().clear().apply()
            WorkManager.getInstance(context).cancelUniqueWork(WORK)
        }

        private fun cancelShown(context: Context) {
            val manager = NotificationManagerCompat.from(context)
            preferences(context).getStringSet(KEY_SHOWN, emptySet()).orEmpty().forEach {
                manager.cancel(it, NOTIFICATION)
            }
            // Also cancels any notification posted with this number and no tag.
            NotificationManagerCompat.from(context).cancel(NOTIFICATION)
        }

        /**
         * Only the posted notifications go away; the ids stay in the delivered record, so they are
         * not posted again.
         */
        fun dismiss(context: Context, ids: List<String>) = synchronized(lock) {
            val manager = NotificationManagerCompat.from(context)
            ids.forEach { manager.cancel(it, NOTIFICATION) }
        }
    }
}
