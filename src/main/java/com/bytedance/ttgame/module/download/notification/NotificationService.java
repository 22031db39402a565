/*
 * Handles taps on download notifications, which arrive as intents at a short-lived service. Each
 * start command reads the action and the task id and status extras, acts on them, then stops the
 * service. A button tap restarts the matching multi-task through the download module's service,
 * which is looked up once in onCreate. A content tap opens the app's launch activity and removes
 * the task's notification through NotificationHub.
 */
package com.bytedance.ttgame.module.download.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.module.download.DownloadService;
import com.bytedance.ttgame.module.download.api.IDownloadMultiTask;
import com.bytedance.ttgame.module.download.api.IDownloadService;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;

import optional.download.NotificationHub;

public class NotificationService extends Service {
    private DownloadService downloadService;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DownloadComponentManager.setAppContext(this);
        // The result is cast to DownloadService. If the lookup returns null, the field stays null
        // and button taps do nothing.
        downloadService = (DownloadService) ModuleManager.INSTANCE.getService(IDownloadService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        handleIntent(intent);
        // The service stops after every command and returns START_NOT_STICKY, so the system does
        // not recreate it with a null intent after killing it.
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        // A missing extra reads as 0. A status of 0 never passes the resume check below.
        int id = intent.getIntExtra("extra_notification_click_task_id", 0);
        int status = intent.getIntExtra("extra_notification_click_status", 0);
        if ("com.bytedance.ttgame.module.download.CLICK_BTN".equals(action)) {
            // The button only resumes a paused task
            if (status == 4) {
                IDownloadMultiTask task = null;
                if (downloadService != null) {
                    task = downloadService.getDownloadMultiTask(id);
                }
                if (task != null) {
                    task.start();
                }
            }
        } else if ("com.bytedance.ttgame.module.download.CLICK_CONTENT".equals(action)) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(launchIntent);
            // The notification is removed after the launch, so tapping its content also dismisses
            // it.
            NotificationHub.getInstance().removeAndCancel(this, id);
        }
    }
}
