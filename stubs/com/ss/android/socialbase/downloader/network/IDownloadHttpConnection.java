// Stand-in for the ByteDance downloader (socialbase downloader), not the real one: a small working downloader.
package com.ss.android.socialbase.downloader.network;

import java.io.IOException;
import java.io.InputStream;

/** One HTTP response being read. */
public interface IDownloadHttpConnection {
    InputStream getInputStream() throws IOException;

    String getResponseHeaderField(String name);

    int getResponseCode() throws IOException;

    void cancel();

    void end();

    void setThrottleNetSpeedWhenRunning(long throttleNetSpeed);
}
