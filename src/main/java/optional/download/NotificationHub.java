/*
 * Central point through which download notifications are posted and cancelled, plus a thread-safe
 * registry of DownloadNotification objects keyed by id. Posting throttles status 1 (progress) to
 * at most one post per second per id. Every other status passes straight through, so a final
 * complete or failed post is not dropped. Every method that takes an id treats id 0 as invalid,
 * and the actual posting and cancelling go to the dispatcher as a notify or cancel action.
 */
package optional.download;

import android.app.Notification;
import android.content.Context;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public class NotificationHub {

    private final SparseArray<DownloadNotification> notificationsById;
    private final NotificationDispatcher dispatcher;
    private static volatile NotificationHub instance = null;
    /**
     * Time of the last progress post that got through, per id.
     */
    private final Map<Integer, Long> lastProgressTimes = new HashMap<>();

    private NotificationHub() {
        notificationsById = new SparseArray<>();
        dispatcher = new NotificationDispatcher();
    }

    public static NotificationHub getInstance() {
        if (instance == null) {
            synchronized (NotificationHub.class) {
                if (instance == null) {
                    instance = new NotificationHub();
                }
            }
        }
        return instance;
    }

    public void postNotification(Context context, int notificationId, int status, Notification notification) {
        if (context == null || notificationId == 0 || notification == null) {
            return;
        }
        // Progress notifications are posted at most once per second per id
        if (status == 1) {
            synchronized (lastProgressTimes) {
                Long time = lastProgressTimes.get(notificationId);
                long now = System.currentTimeMillis();
                // Math.abs also blocks a post when the clock moved back by less than a second. For
                // example, with posts at 10,000 and 10,400 ms the second is dropped and the stored
                // time stays 10,000.
                if (time != null && Math.abs(now - time) < 1000) {
                    return;
                }
                lastProgressTimes.put(notificationId, now);
            }
        }
        dispatcher.postNotification(context, "com.bytedance.ttgame.module.download.NOTIFICATION_NOTIFY", notificationId, notification, status);
    }

    public void cancelNotification(Context context, int notificationId) {
        if (context == null || notificationId == 0) {
            return;
        }
        // A cancel carries no notification and status -1.
        dispatcher.postNotification(context, "com.bytedance.ttgame.module.download.NOTIFICATION_CANCEL", notificationId, null, -1);
    }

    public void addNotification(int notificationId, DownloadNotification item) {
        if (notificationId == 0 || item == null) {
            return;
        }
        synchronized (notificationsById) {
            notificationsById.put(notificationId, item);
        }
    }

    public DownloadNotification removeNotification(int notificationId) {
        if (notificationId == 0) {
            return null;
        }
        synchronized (notificationsById) {
            DownloadNotification item = notificationsById.get(notificationId);
            if (item != null) {
                notificationsById.remove(notificationId);
                return item;
            }
            return null;
        }
    }

    public DownloadNotification getNotification(int notificationId) {
        if (notificationId == 0) {
            return null;
        }
        synchronized (notificationsById) {
            return notificationsById.get(notificationId);
        }
    }

    /**
     * Returns a shallow copy so callers can iterate without holding the lock; the
     * DownloadNotification objects themselves are shared.
     */
    public SparseArray<DownloadNotification> getNotifications() {
        synchronized (notificationsById) {
            return notificationsById.clone();
        }
    }

    /**
     * The registry entry is removed even when the cancel is skipped for a null context.
     */
    public void removeAndCancel(Context context, int notificationId) {
        removeNotification(notificationId);
        cancelNotification(context, notificationId);
    }
}
