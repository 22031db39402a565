/*
 * Mirrors one download task's status callbacks onto the DownloadNotification that NotificationHub
 * keeps for the task id fixed at construction. Only the start callback registers a new
 * notification with the hub. Pause, success, failure and progress update the registered
 * notification, or a fresh unregistered one if none exists. Delete removes and cancels it. Each
 * update is skipped when the status info is null or does not ask for a notification.
 */
package optional.download;

import android.content.Context;

import com.bytedance.ttgame.module.download.api.DownloadMultiStatusInfo;
import com.bytedance.ttgame.module.download.api.IDownloadMultiListener;

import org.jetbrains.annotations.NotNull;

public class DownloadNotificationListener implements IDownloadMultiListener {
    private Context context;
    private int taskId;

    public DownloadNotificationListener(Context context, int taskId) {
        this.context = context;
        this.taskId = taskId;
    }

    @Override
    public void onMultiStart(@NotNull DownloadMultiStatusInfo downloadMultiStatusInfo) {
        // handleStart runs first, so the start status is applied to the notification it has just
        // registered.
        handleStart(downloadMultiStatusInfo);
        updateNotification(downloadMultiStatusInfo);
    }

    @Override
    public void onMultiPause(@NotNull DownloadMultiStatusInfo multiStatusInfo) {
        updateNotification(multiStatusInfo);
    }

    @Override
    public void onMultiDelete(@NotNull DownloadMultiStatusInfo status) {
        NotificationHub.getInstance().removeAndCancel(context, taskId);
    }

    @Override
    public void onMultiProgress(@NotNull DownloadMultiStatusInfo downloadMultiStatusInfo) {
        updateProgress(downloadMultiStatusInfo);
    }

    @Override
    public void onMultiSuccess(@NotNull DownloadMultiStatusInfo multiStatusInfo) {
        updateNotification(multiStatusInfo);
    }

    @Override
    public void onMultiFailed(@NotNull DownloadMultiStatusInfo downloadMultiStatusInfo) {
        updateNotification(downloadMultiStatusInfo);
    }

    private void handleStart(DownloadMultiStatusInfo status) {
        if (status == null || !status.getShowNotification()) {
            return;
        }
        DownloadNotification n = NotificationHub.getInstance().getNotification(taskId);
        if (n == null) {
            n = new DownloadNotification(context, taskId, status.getNotificationName());
            NotificationHub.getInstance().addNotification(taskId, n);
        }
    }

    private void updateNotification(DownloadMultiStatusInfo status) {
        if (status == null || !status.getShowNotification()) {
            return;
        }
        DownloadNotification n = NotificationHub.getInstance().getNotification(taskId);
        if (n == null) {
            // A notification created here is not added to the hub, so later callbacks will not
            // find it.
            n = new DownloadNotification(context, taskId, status.getNotificationName());
        }
        n.setTotalSize(status.getTotalSize());
        // For status 2 the downloaded size is set to the total size, so the notification shows the
        // download as complete whatever byte count was reported.
        if (status.getStatus() == 2) {
            n.setDownloadedSize(status.getTotalSize());
        } else {
            n.setDownloadedSize(status.getDownloadedSize());
        }
        n.setStatus(status.getStatus());
    }

    private void updateProgress(DownloadMultiStatusInfo status) {
        if (status == null || !status.getShowNotification()) {
            return;
        }
        DownloadNotification n = NotificationHub.getInstance().getNotification(taskId);
        if (n == null) {
            n = new DownloadNotification(context, taskId, status.getNotificationName());
        }
        // Progress callbacks only push the two sizes and leave the status unchanged.
        n.setProgress(status.getDownloadedSize(), status.getTotalSize());
    }
}
