/*
 * Runs as a foreground service that keeps an ongoing score notification under id 99, registers two
 * broadcast receivers and starts a reminder loop. The score notification is first built from the
 * DateUtils score LiveData value, or from a random 40–70 when that value is null. It is rebuilt
 * whenever a "daily_score" broadcast arrives. The loop posts a high-priority reminder with id 101
 * or 102, and the id also selects cleaner or battery content. Removing a package shows an
 * UninstallDialog, and onDestroy undoes each registration and cancels the loop and the score
 * notification.
 */
package cleaner.smart.secure.tool.data.manager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.ui.page.action.RequestActionActivity
import cleaner.smart.secure.tool.ui.page.battery.BatteryActivity
import cleaner.smart.secure.tool.ui.page.clean.CleanActivity
import cleaner.smart.secure.tool.ui.page.splash.SplashActivity

import dialog.UninstallDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.ads.DateUtils

class CleanService : Service() {
    /**
     * Assigned in initNotificationChannel during onCreate. Every notify call goes through ?., so
     * nothing is posted while this is null.
     */
    private var notificationManager: NotificationManager? = null
    /**
     * The receiver instances are kept so that onDestroy unregisters exactly the objects that
     * onCreate registered.
     */
    private var dailyScoreReceiver: DailyScoreReceiver? = null
    private var packageReceiver: PackageChangeReceiver? = null
    /**
     * Built on the first package removal and then reused, so repeated removals show this one
     * dialog rather than stacking new ones.
     */
    private var dialog: UninstallDialog? = null
    /**
     * The loop runs in GlobalScope, which is not tied to this service, so only cancelling this
     * handle in onDestroy stops it.
     */
    private var refreshJob: Job? = null


    /**
     * Each id serves as the notification id and as the reminder type. 102 selects battery content,
     * and any other value selects cleaner content, so a new reminder replaces an earlier one of
     * the same type.
     */
    private val notificationIds = arrayOf(101, 102)

    companion object {
        fun Context.onServiceStopped() {
        }

        // On API 26 and later, ContextCompat uses startForegroundService, which requires the
        // service to call startForeground soon after starting; onCreate does this.
        fun startDaemon(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, CleanService::class.java))
        }
    }


    /**
     * Binding is not supported, so clients can only start the service.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        // The channel must exist before startForeground posts on API 26 and later, so it is
        // created first.
        initNotificationChannel()

        // For example, if the LiveData is empty and 63 is drawn, the score shows in orange with
        // the score_2 image.
        startForeground(
            99,
            buildScoreNotification(
                DateUtils.scoreLiveData().value ?: (40..70).random())
        )

        // register daily score receiver
        dailyScoreReceiver = DailyScoreReceiver().also { receiver ->
            val intentFilter = IntentFilter()
            // Senders are expected to put the score as an Int extra under the same "daily_score"
            // key.
            intentFilter.addAction("daily_score")
            registerReceiver(receiver, intentFilter)
        }
        // register package change receiver
        packageReceiver = PackageChangeReceiver().also {
            val intentFilter = IntentFilter()
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED)
            intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED)
            intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED)
            // Package broadcasts carry package: URI data, and a filter without this scheme would
            // not match them.
            intentFilter.addDataScheme("package")
            registerReceiver(it, intentFilter)
        }

        startRefreshLoop()
    }

    override fun onDestroy() {
        // Both receivers were registered in onCreate, so unregistering them here does not throw
        // for unknown receivers.
        unregisterReceiver(dailyScoreReceiver)
        unregisterReceiver(packageReceiver)
        refreshJob?.cancel()
        super.onDestroy()
        // Removes the ongoing score notification that startForeground and DailyScoreReceiver
        // posted under id 99.
        notificationManager?.cancel(99)
        onServiceStopped()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    /**
     * Scores of 80 and above show green with score_1, 50–79 show orange with score_2, and anything
     * lower shows red with score_3. For example, 85 is green and 49 is red.
     */
    private fun buildScoreNotification(score: Int): Notification {
        val notificationLayout = RemoteViews(packageName, R.layout.notice_actions)
        notificationLayout.setTextViewText(R.id.action_score, score.toString())
        notificationLayout.setTextColor(
            R.id.action_score,
            ContextCompat.getColor(
                this,
                when {
                    score >= 80 -> R.color.score_green
                    score >= 50 -> R.color.score_orange
                    else -> R.color.score_red
                }
            )
        )
        notificationLayout.setImageViewResource(
            R.id.img_score, when {
                score >= 80 -> R.mipmap.score_1
                score >= 50 -> R.mipmap.score_2
                else -> R.mipmap.score_3
            }
        )
        // The score and clean buttons both target CleanActivity, so they get the same
        // PendingIntent, whose request code comes from the class name hash.
        notificationLayout.setOnClickPendingIntent(
            R.id.action_score, createActivityIntent(CleanActivity::class.java)
        )
        notificationLayout.setOnClickPendingIntent(
            R.id.action_clean, createActivityIntent(CleanActivity::class.java)
        )
        notificationLayout.setOnClickPendingIntent(
            R.id.action_saver, createActivityIntent(BatteryActivity::class.java)
        )
        // This notification is ongoing and has minimum priority on older APIs. On API 26 and
        // later, the IMPORTANCE_HIGH channel sets its importance instead.
        val notification =
            NotificationCompat.Builder(this, "service_clean")
                .setOngoing(true)
                .setWhen(0)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setCustomContentView(notificationLayout)
                .setPriority(Notification.PRIORITY_MIN).apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        setChannelId("service_clean")
                    }
                }
                .build()

        return notification
    }


    /**
     * Builds a dismissable reminder whose text, icon and click target depend on whether type is
     * 102 (battery) or anything else (cleaner).
     */
    private fun buildReminderNotification(type: Int): Notification {

        val notificationLayout = RemoteViews(packageName, R.layout.notice_reminder)

        notificationLayout.setTextViewText(
            R.id.notice_title,
            getString(if (102 == type) R.string.battery_saver else R.string.phone_cleaner)
        )
        notificationLayout.setImageViewResource(
            R.id.notice_icon,
            if (102 == type) R.mipmap.battery_red else R.mipmap.rocket_red
        )
        notificationLayout.setTextViewText(
            R.id.notice_text,
            getString(if (102 == type) R.string.notice_battery_saver else R.string.notice_phone_booster)
        )
        notificationLayout.setTextViewText(
            R.id.notice_action,
            getString(if (102 == type) R.string.save_now else R.string.speed_up)
        )
        // A single PendingIntent is shared by the action, title and content views.
        createActivityIntent(if (102 == type) BatteryActivity::class.java else CleanActivity::class.java).also {
            notificationLayout.setOnClickPendingIntent(
                R.id.notice_action, it
            )
            notificationLayout.setOnClickPendingIntent(
                R.id.notice_title, it
            )
            notificationLayout.setOnClickPendingIntent(
                R.id.notice_content, it
            )
        }
        // Opens RequestActionActivity with ACTION_TYPE "TO_BATTERY" or "TO_CLEAN". Using type as
        // the request code keeps the two reminder intents distinct.
        val reminderIntent = PendingIntent.getActivity(
            this, type, Intent(this, RequestActionActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("ACTION_TYPE", if (102 == type) "TO_BATTERY" else "TO_CLEAN"), immutableFlag()
        )
        // The notification uses high priority, a full-screen intent and DEFAULT_ALL for sound,
        // vibration and lights, and it is dismissed when tapped.
        val notification =
            NotificationCompat.Builder(this, "service_clean")
                .setTicker(getString(R.string.app_name))
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setLargeIcon(
                    BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
                )
                .setCategory(Notification.CATEGORY_SERVICE)
                .setCustomContentView(notificationLayout)
                .setCustomBigContentView(notificationLayout)
                .setCustomHeadsUpContentView(notificationLayout)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setFullScreenIntent(reminderIntent, true)
                .setContentIntent(reminderIntent)
                .setAutoCancel(true)
                .setOngoing(false)
                .apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        setChannelId("service_clean")
                    }
                }
                .build()

        return notification
    }

    /**
     * The target class is not launched directly. SplashActivity always opens, with "PushMsg" set
     * to the class's simple name, for example "BatteryActivity". FLAG_UPDATE_CURRENT refreshes the
     * extras of an existing PendingIntent with the same hash-based request code.
     */
    private fun createActivityIntent(clazz: Class<*>): PendingIntent? {
        return PendingIntent.getActivity(
            this,
            clazz.name.hashCode(),
            Intent(this, SplashActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("PushMsg", clazz.simpleName),
            PendingIntent.FLAG_UPDATE_CURRENT or immutableFlag()
        )
    }

    /**
     * FLAG_IMMUTABLE exists only from API 23. Below that, 0 adds no flag.
     */
    private fun immutableFlag(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0

    /**
     * Caches the NotificationManager on every API level, but creates the "service_clean" channel
     * only on API 26 and later, where channels exist.
     */
    private fun initNotificationChannel() {
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel(
                "service_clean",
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = getString(R.string.app_name)
            }.also {
                notificationManager?.createNotificationChannel(it)
            }
        }
    }

    // Every four hours posts a randomly chosen reminder notification, until onDestroy cancels it.
    private fun startRefreshLoop() {
        refreshJob = GlobalScope.launch(Dispatchers.IO) {
            while (true) {
                // The delay is 14,400,000 ms, and it comes before the first post, so the first
                // reminder appears four hours after the service starts.
                delay(4 * 60 * 60 * 1000L)
                // The notification is built and posted on the main thread, while the coroutine
                // waits on IO.
                withContext(Dispatchers.Main) {
                    notificationIds.random().also { id ->
                        notificationManager?.notify(id, buildReminderNotification(id))
                    }
                }
            }
        }
    }

    /**
     * Replaces notification 99 in place. If the intent is null or lacks the extra, the score
     * becomes 0 and shows in red.
     */
    inner class DailyScoreReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            notificationManager?.notify(
                99,
                buildScoreNotification(intent?.getIntExtra("daily_score", 0) ?: 0)
            )
        }
    }


    inner class PackageChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // ADDED and REPLACED broadcasts also reach this receiver but are ignored here.
            if (intent?.action == Intent.ACTION_PACKAGE_REMOVED) {
                if (dialog == null && context != null) {
                    dialog = UninstallDialog(context)
                }
                // This comparison is false when the dialog is null, for example when context was
                // null, so nothing is shown then.
                if (dialog?.isShowing == false) {
                    dialog?.show()
                }
            }
        }
    }
}
