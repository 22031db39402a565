// Stand-in for the ByteDance downloader (socialbase downloader), not the real one: a small working downloader.
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.DownloadHttpException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.ss.android.socialbase.downloader.network.IDownloadHttpConnection;
import com.ss.android.socialbase.downloader.network.IDownloadHttpService;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * One task's runs on the mix executor: reads the URL through the IDownloadHttpService into savePath/name, going on
 * from the bytes already written; retries retryCount times, then tries each backup URL; checks md5 and only-wifi.
 * Its callbacks go to the listener on the main looper.
 */
class DownloadJob {
    private static final int BUFFER_SIZE = 8192;

    final DownloadInfo info;
    private final Downloader.Task task;
    volatile AbsDownloadListener listener;
    private volatile long throttleNetSpeed;
    private volatile boolean paused;
    private volatile boolean canceled;
    private boolean deleteFile;
    private boolean queued;
    private boolean running;
    private int generation;
    private IDownloadHttpConnection connection;
    private long lastProgressTime;

    DownloadJob(DownloadInfo info, Downloader.Task task) {
        this.info = info;
        this.task = task;
        this.listener = task.listener;
        this.throttleNetSpeed = task.throttleNetSpeed;
    }

    synchronized boolean isActive() {
        return queued || running;
    }

    void submit(boolean fromStart) {
        int run;
        synchronized (this) {
            if (queued || running) {
                return;
            }
            if (fromStart) {
                file().delete();
                info.setCurBytes(0);
            }
            paused = false;
            canceled = false;
            queued = true;
            run = ++generation;
            info.setFailedException(null);
            info.setStatus(1);
        }
        DownloadComponentManager.getMixDefaultThreadExecutor().execute(() -> run(run));
    }

    /** Pauses, or cancels and deletes the file when asked: at once when the task is not running, else from its run. */
    void stop(boolean cancel, boolean delete) {
        synchronized (this) {
            if (cancel) {
                canceled = true;
                deleteFile = delete;
            } else if (queued || running) {
                paused = true;
            } else {
                return;
            }
            if (running) {
                if (connection != null) {
                    connection.cancel();
                }
                return;
            }
            queued = false;
        }
        finishStopped();
    }

    void setThrottleNetSpeed(long speed) {
        throttleNetSpeed = speed;
        synchronized (this) {
            if (connection != null) {
                connection.setThrottleNetSpeedWhenRunning(speed);
            }
        }
    }

    private void run(int run) {
        synchronized (this) {
            if (run != generation || !queued) {
                return;
            }
            queued = false;
            running = true;
        }
        info.setStatus(2);
        post(l -> l.onStart(info));
        BaseException failure = null;
        boolean complete = false;
        try {
            complete = transfer();
        } catch (BaseException e) {
            failure = e;
        } catch (RuntimeException e) {
            failure = new BaseException(1000, String.valueOf(e), e);
        }
        boolean stopped;
        synchronized (this) {
            running = false;
            stopped = canceled || (!complete && paused);
        }
        if (stopped) {
            finishStopped();
        } else if (complete) {
            info.setStatus(-3);
            post(l -> l.onSuccessed(info));
            monitor(null);
        } else {
            BaseException e = failure;
            info.setFailedException(e);
            info.setStatus(-1);
            post(l -> l.onFailed(info, e));
            monitor(e);
        }
    }

    private void finishStopped() {
        if (canceled) {
            info.setStatus(-4);
            if (deleteFile) {
                file().delete();
                info.setCurBytes(0);
            }
            post(l -> l.onCanceled(info));
        } else {
            info.setStatus(-2);
            post(l -> l.onPause(info));
        }
    }

    /** True when the file is complete, false when paused or cancelled. */
    private boolean transfer() throws BaseException {
        List<String> urls = new ArrayList<>();
        urls.add(task.url);
        if (task.backUpUrls != null) {
            urls.addAll(task.backUpUrls);
        }
        long retryDelay = DownloadSetting.getGlobalSettings().optLong("retry_delay_time", 200);
        BaseException last = null;
        for (String url : urls) {
            for (int attempt = 0; attempt <= Math.max(0, task.retryCount); attempt++) {
                if (last != null) {
                    try {
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException e) {
                        throw last;
                    }
                }
                if (paused || canceled) {
                    return false;
                }
                try {
                    return connect(url);
                } catch (BaseException e) {
                    if (paused || canceled) {
                        return false;
                    }
                    if (e.getErrorCode() == 1013 || e.getErrorCode() == 1034 || e.getErrorCode() == 1070) {
                        throw e;
                    }
                    last = e;
                }
            }
        }
        throw last;
    }

    private boolean connect(String url) throws BaseException {
        info.setConnectionUrl(url);
        checkWifi();
        File file = file();
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new BaseException(1030, "cannot create " + dir);
        }
        long offset = file.length();
        List<HttpHeader> headers = new ArrayList<>();
        if (offset > 0) {
            headers.add(new HttpHeader("Range", "bytes=" + offset + "-"));
        }
        long speed = throttleNetSpeed;
        if (speed > 0) {
            headers.add(new HttpHeader("extra_throttle_net_speed", String.valueOf(speed)));
        }
        IDownloadHttpService http = DownloadComponentManager.getHttpService();
        IDownloadHttpConnection conn;
        try {
            conn = http == null ? null : http.downloadWithConnection(BUFFER_SIZE, url, headers);
        } catch (IOException e) {
            throw networkFailure(e);
        }
        if (conn == null) {
            throw new BaseException(1022, "no response from " + url);
        }
        synchronized (this) {
            connection = conn;
        }
        try {
            return !paused && !canceled && read(conn, file, offset);
        } catch (IOException e) {
            throw networkFailure(e);
        } finally {
            synchronized (this) {
                connection = null;
            }
            conn.end();
        }
    }

    private static BaseException networkFailure(IOException e) {
        return new BaseException(e instanceof SocketTimeoutException ? 1048 : 1057, String.valueOf(e), e);
    }

    private boolean read(IDownloadHttpConnection conn, File file, long offset) throws IOException, BaseException {
        int code = conn.getResponseCode();
        if (code >= 400) {
            throw new DownloadHttpException(1004, code, "HTTP " + code + " from " + info.getConnectionUrl());
        }
        if (code != 206) {
            offset = 0;
        }
        long total = totalBytes(conn, offset);
        if (task.expectFileLength > 0 && total != task.expectFileLength
                && DownloadSetting.obtain(info.getId()).optInt("force_check_file_length", 0) == 1) {
            throw new BaseException(1070, "length " + total + ", expected " + task.expectFileLength);
        }
        info.setTotalBytes(total);
        info.setCurBytes(offset);
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream in = conn.getInputStream(); OutputStream out = open(file, offset > 0)) {
            for (int n; (n = in.read(buffer)) >= 0; ) {
                if (paused || canceled) {
                    return false;
                }
                checkWifi();
                try {
                    out.write(buffer, 0, n);
                } catch (IOException e) {
                    throw new BaseException(1001, "cannot write " + file);
                }
                info.setCurBytes(info.getCurBytes() + n);
                info.setStatus(4);
                long now = System.currentTimeMillis();
                if (now - lastProgressTime >= task.minProgressTimeMsInterval) {
                    lastProgressTime = now;
                    post(l -> l.onProgress(info));
                }
            }
        }
        if (total > 0 && info.getCurBytes() != total) {
            throw new BaseException(1027, "got " + info.getCurBytes() + " of " + total + " bytes");
        }
        if (task.md5 != null && !task.md5.isEmpty() && !task.md5.equalsIgnoreCase(DownloadUtils.md5Hex(file))) {
            file.delete();
            info.setCurBytes(0);
            throw new BaseException(1034, "md5 of " + file + " is not " + task.md5);
        }
        return true;
    }

    private static OutputStream open(File file, boolean append) throws BaseException {
        try {
            return new FileOutputStream(file, append);
        } catch (IOException e) {
            throw new BaseException(1036, "cannot write " + file);
        }
    }

    private long totalBytes(IDownloadHttpConnection conn, long offset) {
        try {
            String range = conn.getResponseHeaderField("Content-Range");
            if (range != null && range.lastIndexOf('/') >= 0) {
                return Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
            }
            String length = conn.getResponseHeaderField("Content-Length");
            if (length != null) {
                return offset + Long.parseLong(length.trim());
            }
        } catch (NumberFormatException ignored) {
        }
        return task.expectFileLength;
    }

    private void checkWifi() throws BaseException {
        if (!info.isOnlyWifi()) {
            return;
        }
        Context context = DownloadComponentManager.getAppContext();
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected() || network.getType() != ConnectivityManager.TYPE_WIFI) {
            throw new BaseException(1013, "only wifi, and the network is not wifi");
        }
    }

    private void monitor(BaseException failure) {
        IDownloadMonitorListener monitor = DownloadComponentManager.getMonitorListener();
        if (!task.needSDKMonitor || monitor == null) {
            return;
        }
        try {
            JSONObject event = new JSONObject()
                    .put("monitor_scene", task.monitorScene)
                    .put("url", info.getUrl())
                    .put("status", failure == null ? "success" : "failed")
                    .put("cur_bytes", info.getCurBytes())
                    .put("total_bytes", info.getTotalBytes());
            if (failure != null) {
                event.put("error_code", failure.getErrorCode()).put("error_msg", failure.getErrorMessage());
            }
            monitor.monitorEvent("download_monitor", event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private File file() {
        return new File(info.getSavePath(), info.getName());
    }

    private void post(Consumer<AbsDownloadListener> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AbsDownloadListener current = listener;
            if (current != null) {
                callback.accept(current);
            }
        });
    }
}
