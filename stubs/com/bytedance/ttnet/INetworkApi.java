// Stand-in for TTNet (ByteDance network library), not the real one: HTTP through the JDK's HttpURLConnection.
package com.bytedance.ttnet;

import java.util.List;
import java.util.Map;

import g.wrapper.baselib.ttnet.cw;
import g.wrapper.baselib.ttnet.dx;
import g.wrapper.baselib.ttnet.fs;
import g.wrapper.baselib.ttnet.go;

/** The download API: a streamed GET of path with its query, headers and extra info (the throttle). */
public interface INetworkApi {
    cw<fs> downloadFile(boolean addCommonParams, int maxLength, String path, Map<String, String> query,
                        List<dx> headers, go extraInfo);
}
