// Stand-in for the ByteDance downloader (socialbase downloader), not the real one: a small working downloader.
package com.ss.android.socialbase.downloader.depend;

import org.json.JSONObject;

/** Receives one event when a task that asked for SDK monitoring ends in success or failure. */
public interface IDownloadMonitorListener {
    void monitorEvent(String eventName, JSONObject event);
}
