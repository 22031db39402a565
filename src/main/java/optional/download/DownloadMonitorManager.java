/*
 * Forwards download monitor events to the SDK monitor log service after stamping them with app and
 * SDK details. A single lazily created instance holds the environment source. Callers must set
 * that source first, because until then, or while the log service is unavailable, events are
 * dropped. The source is read once per event, so a concurrent setEnvInfoSource call cannot mix two
 * sources within one event.
 */
package optional.download;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService;
import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadMonitorManager implements IDownloadMonitorListener {
    private static volatile DownloadMonitorManager instance = null;
    private volatile DownloadEnvInfoSource envInfoSource;

    private DownloadMonitorManager() {
    }

    public static DownloadMonitorManager getInstance() {
        // Double-checked locking: the volatile field makes the fully built instance visible to
        // other threads.
        if (instance == null) {
            synchronized (DownloadMonitorManager.class) {
                if (instance == null) {
                    instance = new DownloadMonitorManager();
                }
            }
        }
        return instance;
    }

    public DownloadEnvInfoSource getEnvInfoSource() {
        return envInfoSource;
    }

    public void setEnvInfoSource(DownloadEnvInfoSource envInfoSource) {
        this.envInfoSource = envInfoSource;
    }

    @Override
    public void monitorEvent(String eventName, JSONObject event) {
        DownloadEnvInfoSource source = envInfoSource;
        ISdkMonitorLogService monitor = ModuleManager.INSTANCE.getService(ISdkMonitorLogService.class);
        if (source == null || monitor == null || event == null) {
            return;
        }
        try {
            event.put("app_id", source.getAppId());
            event.put("device_id", source.getDeviceId());
            event.put("app_version", source.getAppVersionName());
            event.put("update_version_code", source.getAppVersionCode());
            event.put("package_name", source.getPackageName());
            event.put("sdk_name", source.getSdkName());
            String[] domains = source.getDomains();
            // A null or empty domain list adds no domains key.
            if (domains != null && domains.length > 0) {
                event.put("domains", new JSONArray(domains));
            }
        } catch (Throwable t) {
            // A failure while stamping, including one from a source getter, is only printed, and
            // the event is still sent with the fields added so far.
            t.printStackTrace();
        }
        monitor.monitorEvent(eventName, event, null, null);
    }
}
