/*
 * Posts and cancels download notifications on a background DelayedRunner thread. It throttles
 * updates and lets one ongoing notification keep the download service in the foreground. In
 * postNotification, progress-type updates inside the interval are dropped, while other updates are
 * merged per id in pendingNotifications and flushed after a delay. showNotification can promote a
 * notification to foreground, and cancelNotification hands the foreground slot to another
 * notification from NotificationHub. The foreground and timing fields are static, so every
 * instance shares them.
 */
package optional.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.downloader.IDownloadProxy;
import com.ss.android.socialbase.downloader.impls.DownloadProxy;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

public class NotificationDispatcher {
    /**
     * -1 means foreground use was never set up, 0 means it is enabled but unclaimed, and any other
     * value is the id of the notification that holds the foreground slot.
     */
    private static int foregroundNotificationId = -1;
    /**
     * Cleared when cancelling the foreground notification finds the service not foreground.
     * Nothing here sets it back to true, so promotion and hand-off stay off from then on.
     */
    private static boolean foregroundAllowed = true;
    /**
     * The time a scheduled update is planned to show. A status-1 update that arrives no more than
     * notifyIntervalMs after this time is dropped.
     */
    private static volatile long nextNotifyTime;
    private static long notifyIntervalMs = 900;
    /**
     * The latest time a notification was shown or scheduled. Scheduled updates are spaced
     * notifyIntervalMs apart from it.
     */
    private static volatile long lastNotifyTime;

    private DelayedRunner notifyThread;
    /**
     * Holds the newest notification per id that is waiting for a delayed flush. Access is guarded
     * by synchronizing on the array itself.
     */
    private final SparseArray<Notification> pendingNotifications = new SparseArray<>(2);

    public NotificationDispatcher() {
        ensureThread();
        // Foreground use is set up only when the global setting is 1 (its default) and no earlier
        // instance has already set it up.
        if (DownloadSetting.getGlobalSettings().optInt("download_service_foreground", 1) == 1 && foregroundNotificationId == -1) {
            foregroundNotificationId = 0;
        }
    }

    private void ensureThread() {
        if (notifyThread == null) {
            notifyThread = new DelayedRunner("DownloaderNotifyThread");
            notifyThread.start();
        }
    }

    public void postNotification(Context context, String action, int notificationId, Notification notification, int status) {
        if (notifyThread != null) {
            // Every action runs on the notify thread, as do the delayed flushes, so showing,
            // scheduling and cancelling never overlap.
            notifyThread.post(() -> {
                if (context == null) {
                    return;
                }
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if ("com.bytedance.ttgame.module.download.NOTIFICATION_NOTIFY".equals(action)) {
                    // Id 0 is never shown or cancelled, so it cannot be confused with the 0 that
                    // marks an unclaimed foreground slot.
                    if (notificationId != 0 && notification != null && notificationManager != null) {
                        if (status == 1) {
                            // Progress updates are dropped while inside the notify interval
                            if (System.currentTimeMillis() - nextNotifyTime > notifyIntervalMs) {
                                showNotification(notificationManager, notificationId, notification);
                            }
                        } else {
                            if (status == 2 || status == 4) {
                                scheduleNotification(notificationManager, notificationId, notification);
                            } else {
                                scheduleNotification(notificationManager, notificationId, notification);
                            }
                        }
                    }
                } else if ("com.bytedance.ttgame.module.download.NOTIFICATION_CANCEL".equals(action)) {
                    if (notificationId != 0) {
                        cancelNotification(notificationManager, notificationId);
                    }
                }
            });
        }
    }

    private void scheduleNotification(NotificationManager manager, final int notificationId, Notification notification) {
        synchronized (pendingNotifications) {
            // If an update for this id is already waiting, only its notification is replaced and
            // no new timer is posted. The timer already pending then shows the newest
            // notification.
            int index = pendingNotifications.indexOfKey(notificationId);
            if (index >= 0 && index < pendingNotifications.size()) {
                pendingNotifications.setValueAt(index, notification);
                return;
            }
        }
        // Example: a lastNotifyTime 400 ms ago gives a delay of 900 - 400 = 500 ms. One 1200 ms
        // ago gives -300, which is clamped to 0 and shown at once. The 20 s cap bounds the wait
        // when lastNotifyTime lies in the future.
        long delay = notifyIntervalMs - (System.currentTimeMillis() - lastNotifyTime);
        if (delay <= 0) {
            delay = 0;
        }
        if (delay > 20000) {
            delay = 20000;
        }
        // Both timestamps move to the planned show time. The next scheduled update then waits
        // another interval after it, and progress updates are held back until notifyIntervalMs
        // past it.
        lastNotifyTime = nextNotifyTime = System.currentTimeMillis() + delay;
        if (delay <= 0) {
            showNotification(manager, notificationId, notification);
        } else {
            if (notifyThread != null) {
                synchronized (pendingNotifications) {
                    pendingNotifications.put(notificationId, notification);
                }
                notifyThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        flushPending(manager, notificationId);
                    }
                }, delay);
            }
        }
    }

    private void flushPending(NotificationManager manager, int notificationId) {
        Notification notification = null;
        synchronized (pendingNotifications) {
            // Removing the entry lets the next update for this id start a new timer. If the entry
            // is already gone, nothing is shown.
            notification = pendingNotifications.get(notificationId);
            pendingNotifications.remove(notificationId);
        }
        if (notification != null) {
            showNotification(manager, notificationId, notification);
        }
    }

    private void showNotification(NotificationManager notificationManager, int notificationId, Notification notification) {
        // Promotion also needs a live service that is not yet foreground. The id is recorded
        // before startForeground is called, and a thrown error is only logged, so the notification
        // is still posted below.
        if (shouldStartForeground(notificationId, notification)) {
            try {
                if (foregroundNotificationId == 0) {
                    IDownloadProxy downloadProxy = DownloadProxy.get(false);
                    if (downloadProxy.isServiceAlive() && !downloadProxy.isServiceForeground()) {
                        foregroundNotificationId = notificationId;
                        downloadProxy.startForeground(notificationId, notification);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else if (foregroundNotificationId == notificationId && (notification.flags & Notification.FLAG_ONGOING_EVENT) == 0) {
            cancelNotification(notificationManager, notificationId);
        }
        try {
            long now = System.currentTimeMillis();
            // lastNotifyTime only moves forward, so a planned time in the future is kept.
            if (lastNotifyTime < now) {
                lastNotifyTime = now;
            }
            notificationManager.notify(notificationId, notification);
        } catch (Throwable t) {
        }
    }

    private void cancelNotification(NotificationManager notificationManager, int notificationId) {
        if (foregroundNotificationId == notificationId) {
            // The slot is freed first, so shouldStartForeground can accept a new owner.
            foregroundNotificationId = 0;
            try {
                IDownloadProxy downloadProxy = DownloadProxy.get(false);
                if (downloadProxy.isServiceForeground()) {
                } else {
                    foregroundAllowed = false;
                }
                downloadProxy.stopForeground(false, true);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                notificationManager.cancel(notificationId);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Hand-off is skipped once foreground use has been disabled.
            if (!foregroundAllowed) {
                return;
            }
            // Re-post another notification so it can take over the foreground slot
            try {
                DownloadNotification candidate = null;
                SparseArray<DownloadNotification> notificationList = NotificationHub.getInstance().getNotifications();
                if (notificationList != null) {
                    // The hub list is walked from its end, and the first notification that is
                    // neither the cancelled one nor the current owner is picked. That notification
                    // is cancelled and then refreshed with update().
                    for (int i = notificationList.size() - 1; i >= 0; i--) {
                        DownloadNotification item = notificationList.valueAt(i);
                        if (item != null) {
                            int currentId = item.getId();
                            if (currentId != notificationId && currentId != NotificationDispatcher.foregroundNotificationId) {
                                candidate = item;
                                break;
                            }
                        }
                    }
                }
                if (candidate != null) {
                    int cancelledId = candidate.getId();
                    try {
                        notificationManager.cancel(cancelledId);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    candidate.update();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            try {
                notificationManager.cancel(notificationId);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Returns true only when foreground use is allowed, the slot is unclaimed (0) and not already
     * this id, the notification is ongoing, and either the device is below Android O or the
     * notification has a channel id.
     */
    private boolean shouldStartForeground(int notificationId, Notification notification) {
        if (!foregroundAllowed) {
            return false;
        }
        if (foregroundNotificationId == notificationId) {
            return false;
        }
        if (foregroundNotificationId != 0) {
            return false;
        }
        if ((notification.flags & Notification.FLAG_ONGOING_EVENT) == 0) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !TextUtils.isEmpty(notification.getChannelId())) {
            return true;
        }
        return false;
    }
}
