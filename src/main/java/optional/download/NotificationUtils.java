/*
 * Static helpers behind the download notifications: a builder bound to a notification channel on
 * API 26 and above, a check whether a reference color equals the text color of a notification
 * style, readable byte sizes, and the app's launcher icon as a Bitmap. The channel is kept in a
 * static field and registered with NotificationManager on the first builder request from API 26
 * on. Most helpers catch errors and fall back to a plain builder, false or null rather than
 * throwing.
 */
package optional.download;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import java.text.DecimalFormat;

public class NotificationUtils {
    private static NotificationChannel channel = null;

    public static NotificationCompat.Builder createBuilder(Context context) {
        NotificationCompat.Builder builder;
        // Channels do not exist before API 26, so the single-argument constructor is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context);
        } else {
            String channelId = ensureChannel(context);
            try {
                builder = new NotificationCompat.Builder(context, channelId);
            } catch (NoSuchMethodError error) {
                builder = new NotificationCompat.Builder(context);
            }
        }
        return builder;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static String ensureChannel(@NonNull Context context) {
        try {
            // Registered once per process, with no sound and no badge; the fixed id is returned
            // even if creation threw.
            if (channel == null) {
                channel = new NotificationChannel("111111", "channel_gsdk_download", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setSound(null, null);
                channel.setShowBadge(false);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "111111";
    }

    /**
     * Reads the text color from the notification style and compares it with the reference color;
     * DownloadNotification uses a match to paint its own background. A null context, API 20 or
     * below, or any failure gives false.
     */
    public static boolean hasMatchingThemeColor(Context context) {
        if (Build.VERSION.SDK_INT <= 20) {
            return false;
        }
        if (context == null) {
            return false;
        }
        TypedArray typedArray = null;
        try {
            int primaryColor = context.getResources().getColor(NotificationResources.referenceColor());
            int textColorAttr = NotificationResources.textColorAttr();
            int textSizeAttr = NotificationResources.textSizeAttr();
            typedArray = context.obtainStyledAttributes(NotificationResources.notificationStyle(), new int[]{textColorAttr, textSizeAttr});
            if (primaryColor == typedArray.getColor(0, 0)) {
                return true;
            }
            return false;
        } catch (Throwable t) {
        } finally {
            try {
                if (typedArray != null) {
                    // Recycling in finally returns the TypedArray on every path, including after
                    // an exception.
                    typedArray.recycle();
                }
            } catch (Throwable t) {
            }
        }
        return false;
    }

    public static String formatSize(long size) {
        return formatSizeWithOptions(size, true);
    }

    /**
     * Uses the largest binary unit the size reaches: 1536 bytes passes TB, GB and MB, stops at KB
     * and gives an amount of 1.5. Sizes below 1 give "0 B", and any positive size stops at B at
     * the latest, so the result is never null.
     */
    public static String formatSizeWithOptions(long size, boolean formatAll) {
        long TB = 1099511627776L;
        long GB = 1073741824;
        long MB = 1048576;
        long KB = 1024;
        long B = 1;
        long[] UNIT_INTERVALS = new long[]{TB, GB, MB, KB, B};
        String[] UNITS = new String[]{"TB", "GB", "MB", "KB", "B"};
        if (size < 1) {
            return "0 " + UNITS[UNITS.length - 1];
        }
        String result = null;
        for (int i = 0; i < UNIT_INTERVALS.length; i++) {
            long interval = UNIT_INTERVALS[i];
            if (size >= interval) {
                result = formatSizeUnit(size, interval, UNITS[i], formatAll);
                break;
            }
        }
        return result;
    }

    private static String formatSizeUnit(long size, long unitInterval, String unit, boolean formatAll) {
        double amount;
        if (unitInterval > 1) {
            amount = size / (double) unitInterval;
        } else {
            amount = size;
        }
        // Without formatAll only GB and TB keep decimals
        boolean fullFormat = formatAll;
        if (!formatAll) {
            fullFormat = "GB".equals(unit) || "TB".equals(unit);
        }
        String pattern;
        if (!fullFormat) {
            // "#" rounds to a whole number with DecimalFormat's default half-even mode, so 1.5 KB
            // becomes "2 KB". "#.##" keeps up to two decimals and drops trailing zeros, as in "1.5
            // KB". Separators follow the default locale.
            pattern = "#";
        } else {
            pattern = "#.##";
        }
        DecimalFormat format = new DecimalFormat(pattern);
        return format.format(amount) + " " + unit;
    }

    public static Bitmap getAppIcon(Context context) {
        if (context == null) {
            return null;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            ApplicationInfo applicationInfo = null;
            if (packageManager != null) {
                applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            }
            if (applicationInfo == null) {
                return null;
            }
            // loadIcon falls back to the system default icon; any exception, such as a missing
            // package, gives null.
            return drawableToBitmap(applicationInfo.loadIcon(packageManager));
        } catch (Throwable t) {
            return null;
        }
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        // Non-opaque drawables get ARGB_8888 to keep transparency and opaque ones get the smaller
        // RGB_565. A drawable with no intrinsic size reports -1, which makes createBitmap throw;
        // getAppIcon catches that and returns null.
        Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }
}
