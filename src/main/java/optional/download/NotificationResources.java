/*
 * Hands out, through static methods, the resource ids of the module's download notification: one
 * layout, ids of views inside it, one drawable, two colours, plus a framework text appearance and
 * two framework attribute ids. Each method only returns a constant, so no state is shared and
 * calls can come in any order.
 */
package optional.download;

import com.bytedance.ttgame.module.download.R;

/** The module's resources behind the group download notification. */
public class NotificationResources {
    public static int notificationLayout() {
        return R.layout.gsdk_download_notification;
    }

    /**
     * The view ids from here to the action button name views inside notificationLayout;
     * NotificationTest looks up the same ids in the inflated notification, so renaming one in the
     * layout breaks both.
     */
    public static int contentRoot() {
        return R.id.gsdk_download_notification_root;
    }

    public static int appIcon() {
        return R.id.gsdk_download_notification_icon;
    }

    public static int titleText() {
        return R.id.gsdk_download_notification_title;
    }

    public static int progressGroup() {
        return R.id.gsdk_download_notification_progress_group;
    }

    public static int progressBar() {
        return R.id.gsdk_download_notification_progress_bar;
    }

    public static int sizeText() {
        return R.id.gsdk_download_notification_size;
    }

    public static int statusText() {
        return R.id.gsdk_download_notification_status;
    }

    public static int resultText() {
        return R.id.gsdk_download_notification_result;
    }

    public static int actionButton() {
        return R.id.gsdk_download_notification_action;
    }

    public static int buttonBackground() {
        return R.drawable.gsdk_download_notification_button;
    }

    public static int backgroundColor() {
        return R.color.gsdk_download_notification_background;
    }

    public static int referenceColor() {
        return R.color.gsdk_download_notification_reference;
    }

    /**
     * Taken from android.R rather than the module's R, so it is the platform's notification title
     * appearance.
     */
    public static int notificationStyle() {
        return android.R.style.TextAppearance_Material_Notification_Title;
    }

    public static int textColorAttr() {
        return android.R.attr.textColor;
    }

    public static int textSizeAttr() {
        return android.R.attr.textSize;
    }
}
