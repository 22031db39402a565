// Stand-in for the settings manager (news_common settings_manager_v2), not the real one.
package g.wrapper.news_common.settings_manager_v2;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.news.common.settings.LazyConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The settings manager of one settings id: fetches off the main thread and hands the result to its listeners. */
public class b {
    private static final Map<String, b> MANAGERS = new ConcurrentHashMap<>();

    private final String id;
    private final List<g_2> listeners = new CopyOnWriteArrayList<>();
    private final Map<g_2, Boolean> onMainThread = new ConcurrentHashMap<>();
    private volatile LazyConfig lazyConfig;

    private b(String id) {
        this.id = id;
    }

    public static b a(String id) {
        return MANAGERS.computeIfAbsent(id, b::new);
    }

    public void a(LazyConfig config) {
        lazyConfig = config;
    }

    /** Adds a listener; with mainThread it is called on the main looper. */
    public void a(g_2 listener, boolean mainThread) {
        onMainThread.put(listener, mainThread);
        listeners.add(listener);
    }

    public void a(g_2 listener) {
        listeners.remove(listener);
        onMainThread.remove(listener);
    }

    /** Fetches now, on a thread of its own. */
    public void a(boolean force) {
        LazyConfig config = lazyConfig;
        if (config == null) {
            return;
        }
        new Thread(() -> {
            m data = null;
            try {
                k result = config.create().request.a();
                data = result != null && result.a ? result.b : null;
            } catch (Throwable t) {
                t.printStackTrace();
            }
            for (g_2 listener : listeners) {
                m settings = data;
                if (Boolean.TRUE.equals(onMainThread.get(listener))) {
                    new Handler(Looper.getMainLooper()).post(() -> listener.a(settings));
                } else {
                    listener.a(settings);
                }
            }
        }, "settings-" + id).start();
    }
}
