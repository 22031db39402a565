// Stand-in for the ByteDance downloader (socialbase downloader), not the real one: a small working downloader.
package com.ss.android.socialbase.downloader.depend;

import org.json.JSONObject;

/** The downloader's global settings. */
public interface IDownloadSettings {
    JSONObject get();
}
