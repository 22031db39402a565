/*
 * Holds the state of one download (title, byte counts and a status code) and turns it into a
 * system notification built on a custom RemoteViews layout. setProgress and setStatus store their
 * values and then call update, which rebuilds the whole notification and hands it to the
 * NotificationHub singleton, where progress posts may be throttled. setDownloadedSize and
 * setTotalSize only store their values, which appear on the next update. Taps on the body or on
 * the action button are sent as service intents to NotificationService, carrying this
 * notification's id and its status at build time.
 */
package optional.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.bytedance.ttgame.module.download.R;
import com.bytedance.ttgame.module.download.notification.NotificationService;

public class DownloadNotification {
    private Context context;
    private int notificationId;
    private String title;
    private long downloadedSize;
    private long totalSize;
    /**
     * Picks the layout in buildNotification: 1 shows the downloading text and sizes, 4 shows
     * paused with a resume button, and 2 (complete) and 3 (failed) show only a result line. Any
     * other value leaves every text empty.
     */
    private int status;

    public DownloadNotification(Context context, int notificationId, String title) {
        this.context = context;
        this.notificationId = notificationId;
        this.title = title;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setStatus(int status) {
        this.status = status;
        update();
    }

    /**
     * Always sets status 1, so calling this after a pause or failure switches the view back to the
     * downloading layout.
     */
    public void setProgress(long downloadedSize, long totalSize) {
        this.downloadedSize = downloadedSize;
        this.totalSize = totalSize;
        status = 1;
        update();
    }

    public int getId() {
        return notificationId;
    }

    /**
     * Rebuilds everything from the current fields on every call; nothing from an earlier build is
     * reused.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = NotificationUtils.createBuilder(context);
        builder.setWhen(System.currentTimeMillis());
        // Group keys exist from API 24 on; all download notifications share one group and none is
        // its summary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroup("com.bytedance.ttgame.module.download.GSDK_DOWNLOAD");
            builder.setGroupSummary(false);
        }
        builder.setSmallIcon(getSmallIcon());
        // Only complete (2) and failed (3) notifications can be swiped away; every other status
        // stays ongoing.
        builder.setOngoing(status != 2 && status != 3);
        // The body tap and the button tap use separate actions, so they resolve to two distinct
        // PendingIntents even though both use the same request code.
        builder.setContentIntent(createPendingIntent("com.bytedance.ttgame.module.download.CLICK_CONTENT"));
        RemoteViews contentView = createRemoteViews();
        int btnId = NotificationResources.actionButton();
        contentView.setOnClickPendingIntent(btnId, createPendingIntent("com.bytedance.ttgame.module.download.CLICK_BTN"));
        contentView.setInt(btnId, "setBackgroundResource", NotificationResources.buttonBackground());
        contentView.setTextColor(btnId, Color.WHITE);
        contentView.setTextViewText(NotificationResources.titleText(), title);
        int progressBarId = NotificationResources.progressBar();
        contentView.setViewVisibility(progressBarId, View.VISIBLE);
        int progress = 0;
        // A zero or unknown total leaves the bar at 0 and avoids dividing by zero; otherwise, for
        // example, 512 of 2048 bytes gives 512*100/2048 = 25.
        if (totalSize > 0) {
            progress = (int) (downloadedSize * 100 / totalSize);
        }
        contentView.setProgressBar(progressBarId, 100, progress, false);
        contentView.setImageViewBitmap(NotificationResources.appIcon(), NotificationUtils.getAppIcon(context));
        String progressText = "";
        String txtStatus = "";
        String btnText = "";
        String result = "";
        // Each branch sets the visibility of the progress group, bar, button and result line
        // together, so switching status never leaves views from the previous state showing.
        if (status == 1) {
            progressText = NotificationUtils.formatSize(downloadedSize) + "/" + NotificationUtils.formatSize(totalSize);
            txtStatus = getString(R.string.gsdk_download_notification_downloading);
            contentView.setViewVisibility(NotificationResources.progressBar(), View.VISIBLE);
            contentView.setViewVisibility(NotificationResources.progressGroup(), View.VISIBLE);
            contentView.setViewVisibility(NotificationResources.actionButton(), View.GONE);
            contentView.setViewVisibility(NotificationResources.resultText(), View.GONE);
        } else if (status == 4) {
            // The paused line drops decimals below GB, so 1,572,864 bytes shows as "2 MB" here but
            // as "1.5 MB" while downloading.
            progressText = NotificationUtils.formatSizeWithOptions(downloadedSize, false) + "/" + NotificationUtils.formatSizeWithOptions(totalSize, false);
            txtStatus = getString(R.string.gsdk_download_notification_paused);
            btnText = getString(R.string.gsdk_download_notification_resume);
            contentView.setViewVisibility(NotificationResources.progressGroup(), View.VISIBLE);
            contentView.setViewVisibility(NotificationResources.progressBar(), View.VISIBLE);
            contentView.setViewVisibility(NotificationResources.actionButton(), View.VISIBLE);
            contentView.setViewVisibility(NotificationResources.resultText(), View.GONE);
        } else if (status == 2) {
            result = getString(R.string.gsdk_download_notification_complete);
            contentView.setViewVisibility(NotificationResources.actionButton(), View.GONE);
            contentView.setViewVisibility(NotificationResources.progressBar(), View.GONE);
            contentView.setViewVisibility(NotificationResources.progressGroup(), View.GONE);
            contentView.setViewVisibility(NotificationResources.resultText(), View.VISIBLE);
        } else if (status == 3) {
            result = getString(R.string.gsdk_download_notification_failed);
            contentView.setViewVisibility(NotificationResources.actionButton(), View.GONE);
            contentView.setViewVisibility(NotificationResources.progressBar(), View.GONE);
            contentView.setViewVisibility(NotificationResources.progressGroup(), View.GONE);
            contentView.setViewVisibility(NotificationResources.resultText(), View.VISIBLE);
        }
        contentView.setTextViewText(NotificationResources.sizeText(), progressText);
        contentView.setTextViewText(NotificationResources.statusText(), txtStatus);
        contentView.setTextViewText(NotificationResources.resultText(), result);
        // Only the paused branch sets button text, so for every other status the button ends up
        // hidden here.
        btnId = NotificationResources.actionButton();
        if (TextUtils.isEmpty(btnText)) {
            contentView.setViewVisibility(btnId, View.GONE);
        } else {
            contentView.setTextViewText(btnId, btnText);
        }
        Notification notification = builder.build();
        // Assigning contentView after build makes the custom layout replace the standard one the
        // builder produced.
        notification.contentView = contentView;
        return notification;
    }

    /**
     * Does nothing without a context, and any exception while building or posting is printed
     * rather than thrown, so callers of the setters never see a failure.
     */
    public void update() {
        if (context == null) {
            return;
        }
        try {
            notify(buildNotification());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void notify(Notification notification) {
        if (notification == null) {
            return;
        }
        NotificationHub.getInstance().postNotification(context, notificationId, status, notification);
    }

    /**
     * Using notificationId as the request code with FLAG_UPDATE_CURRENT makes a newer build
     * overwrite the extras of the existing intent with the same action, so the service reads the
     * latest status.
     */
    private PendingIntent createPendingIntent(String action) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(action);
        intent.putExtra("extra_notification_click_task_id", notificationId);
        intent.putExtra("extra_notification_click_status", status);
        return PendingIntent.getService(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private String getString(int id) {
        return context.getResources().getString(id);
    }

    /**
     * From API 21 on, the root background color is set only when the theme check in
     * NotificationUtils reports a match; any error there keeps the layout's default background.
     */
    private RemoteViews createRemoteViews() {
        int res = NotificationResources.notificationLayout();
        RemoteViews contentView = new RemoteViews(context.getPackageName(), res);
        if (Build.VERSION.SDK_INT > 20) {
            try {
                if (NotificationUtils.hasMatchingThemeColor(context)) {
                    int rootId = NotificationResources.contentRoot();
                    int backgroundColorId = NotificationResources.backgroundColor();
                    contentView.setInt(rootId, "setBackgroundColor", context.getResources().getColor(backgroundColorId));
                }
            } catch (Throwable t) {
            }
        }
        return contentView;
    }

    private int getSmallIcon() {
        return android.R.drawable.stat_sys_download_done;
    }
}
