// Stand-in for the ByteDance downloader (socialbase downloader), not the real one: a small working downloader.
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;

import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The tasks, by id: each downloads through the IDownloadHttpService that init was given, on the mix executor. */
public class Downloader {
    private static final Downloader INSTANCE = new Downloader();
    private final Map<Integer, DownloadJob> jobs = new ConcurrentHashMap<>();

    public static void init(DownloaderBuilder builder) {
        DownloadComponentManager.init(builder);
    }

    public static Downloader getInstance(Context context) {
        if (context != null && DownloadComponentManager.getAppContext() == null) {
            DownloadComponentManager.setAppContext(context);
        }
        return INSTANCE;
    }

    public static Task with(Context context) {
        return new Task(getInstance(context));
    }

    public int getDownloadId(String key, String savePath) {
        return DownloadUtils.md5Hex(key + File.separator + savePath).hashCode();
    }

    public DownloadInfo getDownloadInfo(int id) {
        DownloadJob job = jobs.get(id);
        return job == null ? null : job.info;
    }

    public boolean isDownloadSuccessAndFileNotExist(DownloadInfo info) {
        return info.getStatus() == -3 && !new File(info.getSavePath(), info.getName()).exists();
    }

    public boolean canResume(int id) {
        DownloadJob job = jobs.get(id);
        int status = job == null ? 0 : job.info.getStatus();
        return status == -1 || status == -2 || status == -4;
    }

    /** Goes on from the bytes already written. */
    public void resume(int id) {
        DownloadJob job = jobs.get(id);
        if (job != null) {
            job.submit(false);
        }
    }

    /** Starts again from the first byte. */
    public void restart(int id) {
        DownloadJob job = jobs.get(id);
        if (job != null) {
            job.submit(true);
        }
    }

    public boolean isDownloading(int id) {
        DownloadJob job = jobs.get(id);
        return job != null && job.isActive();
    }

    public void pause(int id) {
        DownloadJob job = jobs.get(id);
        if (job != null) {
            job.stop(false, false);
        }
    }

    public void cancel(int id, boolean deleteFile) {
        DownloadJob job = jobs.get(id);
        if (job != null) {
            job.stop(true, deleteFile);
        }
    }

    public void setThrottleNetSpeed(int id, long throttleNetSpeed) {
        DownloadJob job = jobs.get(id);
        if (job != null) {
            job.setThrottleNetSpeed(throttleNetSpeed);
        }
    }

    public void setMainThreadListener(int id, AbsDownloadListener listener, boolean add) {
        DownloadJob job = jobs.get(id);
        if (job != null) {
            job.listener = listener;
        }
    }

    int download(Task task) {
        String key = task.taskKey == null || task.taskKey.isEmpty() ? task.url : task.taskKey;
        int id = getDownloadId(key, task.savePath);
        DownloadJob running = jobs.get(id);
        if (running != null && running.isActive()) {
            running.listener = task.listener;
            return id;
        }
        DownloadSetting.addTaskDownloadSetting(id, task.downloadSetting);
        DownloadJob job = new DownloadJob(new DownloadInfo(id, task.url, task.savePath, task.name, task.onlyWifi), task);
        jobs.put(id, job);
        job.submit(true);
        return id;
    }

    /** One download's parameters; download() starts it and returns its id. */
    public static class Task {
        private final Downloader downloader;
        String url;
        String taskKey;
        List<String> backUpUrls;
        String name;
        String savePath;
        String md5;
        long minProgressTimeMsInterval;
        int retryCount;
        AbsDownloadListener listener;
        String monitorScene;
        boolean needSDKMonitor;
        long expectFileLength;
        boolean onlyWifi;
        long throttleNetSpeed;
        JSONObject downloadSetting;

        Task(Downloader downloader) {
            this.downloader = downloader;
        }

        public Task url(String url) {
            this.url = url;
            return this;
        }

        public Task taskKey(String taskKey) {
            this.taskKey = taskKey;
            return this;
        }

        public Task backUpUrls(List<String> backUpUrls) {
            this.backUpUrls = backUpUrls;
            return this;
        }

        public Task name(String name) {
            this.name = name;
            return this;
        }

        public Task savePath(String savePath) {
            this.savePath = savePath;
            return this;
        }

        public Task md5(String md5) {
            this.md5 = md5;
            return this;
        }

        public Task minProgressTimeMsInterval(long interval) {
            this.minProgressTimeMsInterval = interval;
            return this;
        }

        public Task retryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Task mainThreadListener(AbsDownloadListener listener) {
            this.listener = listener;
            return this;
        }

        public Task monitorScene(String monitorScene) {
            this.monitorScene = monitorScene;
            return this;
        }

        public Task needSDKMonitor(boolean needSDKMonitor) {
            this.needSDKMonitor = needSDKMonitor;
            return this;
        }

        public Task expectFileLength(long expectFileLength) {
            this.expectFileLength = expectFileLength;
            return this;
        }

        public Task onlyWifi(boolean onlyWifi) {
            this.onlyWifi = onlyWifi;
            return this;
        }

        public Task throttleNetSpeed(long throttleNetSpeed) {
            this.throttleNetSpeed = throttleNetSpeed;
            return this;
        }

        public Task downloadSetting(JSONObject downloadSetting) {
            this.downloadSetting = downloadSetting;
            return this;
        }

        public int download() {
            return downloader.download(this);
        }
    }
}
