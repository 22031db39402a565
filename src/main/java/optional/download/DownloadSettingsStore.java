/*
 * Keeps one JSON object of download settings per process, both in memory and in private
 * SharedPreferences. An object passed to setSettings takes priority over anything read from disk.
 * Disk is read at most once, lazily, on the first getSettings call that finds no in-memory object.
 */
package optional.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;

import org.json.JSONObject;

public class DownloadSettingsStore {
    private static volatile DownloadSettingsStore instance = null;
    private JSONObject storedSettings;
    private Context appContext;
    private JSONObject settingsCache;

    /**
     * Without the main service the context stays null, so settings live in memory only and loads
     * return an empty object.
     */
    private DownloadSettingsStore() {
        IMainInternalService service = ModuleManager.INSTANCE.getService(IMainInternalService.class);
        if (service != null) {
            appContext = service.getAppContext().getApplicationContext();
        }
    }

    public static DownloadSettingsStore getInstance() {
        if (instance == null) {
            synchronized (DownloadSettingsStore.class) {
                if (instance == null) {
                    instance = new DownloadSettingsStore();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the held object itself, so changes a caller makes to it show in later reads.
     */
    public JSONObject getSettings() {
        if (settingsCache != null) {
            return settingsCache;
        }
        if (storedSettings != null) {
            return storedSettings;
        }
        storedSettings = loadSettings();
        return storedSettings;
    }

    public void setSettings(JSONObject object) {
        if (object == null) {
            return;
        }
        settingsCache = object;
        if (appContext == null) {
            return;
        }
        // apply writes asynchronously, but the in-memory field already holds the new object, so
        // reads right after this see it.
        appContext.getSharedPreferences("sp_gsdk_download_config", Context.MODE_PRIVATE)
                .edit()
                .putString("download_settings", object.toString())
                .apply();
    }

    private JSONObject loadSettings() {
        if (appContext == null) {
            return new JSONObject();
        }
        try {
            SharedPreferences sp = appContext.getSharedPreferences("sp_gsdk_download_config", Context.MODE_PRIVATE);
            String json = sp.getString("download_settings", "");
            // A missing or unparsable stored value ends in an empty object, never null.
            if (json == null) {
                return new JSONObject();
            }
            return new JSONObject(json);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return new JSONObject();
    }
}
