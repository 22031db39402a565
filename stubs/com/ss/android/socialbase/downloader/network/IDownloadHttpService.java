// Stand-in for the ByteDance downloader (socialbase downloader), not the real one: a small working downloader.
package com.ss.android.socialbase.downloader.network;

import com.ss.android.socialbase.downloader.model.HttpHeader;

import java.io.IOException;
import java.util.List;

/** The HTTP layer the downloader reads through; null when there is no response, the I/O error when the request fails. */
public interface IDownloadHttpService {
    IDownloadHttpConnection downloadWithConnection(int maxBytes, String url, List<HttpHeader> headers) throws IOException;
}
