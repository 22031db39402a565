/*
 * Checks the notification shown for a group download: its text and views while downloading,
 * paused, complete and failed, the foreground service, the action button that resumes, and the
 * content tap that opens the launcher activity. group() throttles each file to 40 000 bytes a
 * second so each intermediate state lasts long enough to observe, and shown() finds the
 * notification by the task's id.
 */
package com.bytedance.ttgame.module.download

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiConfig
import com.bytedance.ttgame.module.download.api.IDownloadMultiTask
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.module.download.notification.NotificationService
import com.ss.android.socialbase.downloader.impls.DownloadProxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import support.MultiRecorder
import support.TestHost
import support.TestHost.app
import support.TestHost.server
import support.TestHost.waitFor

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private lateinit var service: IDownloadService
    private val multi = MultiRecorder()
    private val manager get() = app.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() {
        service = TestHost.start(mapOf("a.bin" to TestHost.bytes(200_000), "b.bin" to TestHost.bytes(150_000)))
    }

    private fun group(vararg names: String): IDownloadMultiTask {
        val configs = names.map { name ->
            DownloadConfig.Builder(app, server.url(name)).build().apply { throttleNetSpeed = 40_000; retryCount = 0 }
        }
        return service.obtainDownloadMultiTask(DownloadMultiConfig(configs, showNotification = true, notificationName = "Game pack"))
            .apply { subscribeMulti(multi); start() }
    }

    private fun shown(task: IDownloadMultiTask) =
        manager.activeNotifications.firstOrNull { it.id == task.getId().toInt() }?.notification

    /**
     * Applies the RemoteViews to a fresh parent, giving real views whose text can be read; null
     * while no notification is shown.
     */
    private fun view(task: IDownloadMultiTask): View? = shown(task)?.contentView?.apply(app, FrameLayout(app))

    private fun text(view: View?, id: Int) = view?.findViewById<TextView>(id)?.text?.toString()

    private fun waitForText(task: IDownloadMultiTask, id: Int, text: String): View {
        // Inflates again on every poll because each update posts new content; the returned view is
        // one more inflation taken after the match.
        waitFor { text(view(task), id) == text }
        return view(task)!!
    }

    @Test
    fun theNotificationFollowsTheGroup() {
        val task = group("a.bin", "b.bin")
        val downloading = waitForText(task, R.id.gsdk_download_notification_status, "Downloading")
        assertEquals("Game pack", text(downloading, R.id.gsdk_download_notification_title))
        // Size reads as downloaded/total: digits and dots, a space, an optional K or M, then B, on
        // each side of the slash.
        assertTrue(text(downloading, R.id.gsdk_download_notification_size)!!.matches(Regex("[\\d.]+ [KM]?B/[\\d.]+ [KM]?B")))
        assertEquals(View.VISIBLE, downloading.findViewById<View>(R.id.gsdk_download_notification_progress_bar).visibility)
        assertTrue(DownloadProxy.get(false).isServiceForeground())

        task.pause()
        val paused = waitForText(task, R.id.gsdk_download_notification_status, "Paused")
        assertEquals("Resume", text(paused, R.id.gsdk_download_notification_action))
        assertEquals(View.VISIBLE, paused.findViewById<View>(R.id.gsdk_download_notification_action).visibility)

        task.setThrottleNetSpeed(100_000_000)
        task.start()
        waitForText(task, R.id.gsdk_download_notification_result, "Download complete")
        task.delete(true)
        // Deleting the group removes its notification.
        waitFor { shown(task) == null }

        // retryCount 0 makes missing.bin fail on its first 404, so this group ends in the failed
        // state.
        val failing = group("a.bin", "missing.bin")
        waitForText(failing, R.id.gsdk_download_notification_result, "Download failed")
    }

    @Test
    fun theButtonResumesThePausedGroupAndTheContentOpensTheApp() {
        val task = group("a.bin")
        waitFor { multi.has("progress") }
        task.pause()
        val paused = waitForText(task, R.id.gsdk_download_notification_status, "Paused")
        task.setThrottleNetSpeed(100_000_000)

        // The click only starts a service; its intent carries status 4, the paused state, and the
        // test has to run NotificationService with it for the group to resume.
        paused.findViewById<View>(R.id.gsdk_download_notification_action).performClick()
        val click = shadowOf(app).nextStartedService
        assertEquals(4, click.getIntExtra("extra_notification_click_status", 0))
        Robolectric.buildService(NotificationService::class.java, click).create().startCommand(0, 1)
        waitFor { multi.has("success") }

        val launcher = ComponentName(app, "com.example.game.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        // Registers a launcher activity so the content intent has an entry point to open.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        shown(task)!!.contentIntent.send()
        // The content intent also goes through NotificationService, which starts the launcher
        // activity; after that the notification is removed.
        Robolectric.buildService(NotificationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 2)
        assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
        waitFor { shown(task) == null }
    }
}
