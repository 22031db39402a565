// Stand-in for the ByteDance downloader (socialbase downloader), not the real one: a small working downloader.
package com.ss.android.socialbase.downloader.setting;

import com.ss.android.socialbase.downloader.depend.IDownloadSettings;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Settings read from the current global IDownloadSettings, or from a task's own settings. */
public class DownloadSetting {
    private static final Map<Integer, JSONObject> TASK_SETTINGS = new ConcurrentHashMap<>();
    private final JSONObject settings;
    private final DownloadSetting fallback;

    private DownloadSetting(JSONObject settings, DownloadSetting fallback) {
        this.settings = settings == null ? new JSONObject() : settings;
        this.fallback = fallback;
    }

    public static DownloadSetting getGlobalSettings() {
        IDownloadSettings global = DownloadComponentManager.getDownloadSetting();
        return new DownloadSetting(global == null ? null : global.get(), null);
    }

    /** A task's settings, falling back to the global ones. */
    public static DownloadSetting obtain(int id) {
        return new DownloadSetting(TASK_SETTINGS.get(id), getGlobalSettings());
    }

    public static void addTaskDownloadSetting(int id, JSONObject settings) {
        if (settings != null) {
            TASK_SETTINGS.put(id, settings);
        }
    }

    public int optInt(String key, int defaultValue) {
        return settings.has(key) || fallback == null ? settings.optInt(key, defaultValue) : fallback.optInt(key, defaultValue);
    }

    public long optLong(String key, long defaultValue) {
        return settings.has(key) || fallback == null ? settings.optLong(key, defaultValue) : fallback.optLong(key, defaultValue);
    }
}
