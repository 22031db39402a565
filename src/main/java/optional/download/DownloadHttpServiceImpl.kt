/*
 * Adapts the downloader's IDownloadHttpService to an INetworkApi download call. It builds request
 * headers, gets a host, a path and a query map from the URL, calls downloadFile, and wraps the
 * returned result in an AbsDownloadHttpConnection. That wrapper reads its stream, status code and
 * headers from the result and closes the response on cancel or end. Missing pieces give null, and
 * the response is closed first when one was obtained. An exception from response.a() goes to the
 * caller.
 */
package optional.download

import android.text.TextUtils
import android.util.Pair
import com.bytedance.ttnet.INetworkApi
import com.ss.android.socialbase.downloader.model.HttpHeader
import com.ss.android.socialbase.downloader.network.AbsDownloadHttpConnection
import com.ss.android.socialbase.downloader.network.IDownloadHttpConnection
import com.ss.android.socialbase.downloader.network.IDownloadHttpService
import g.wrapper.baselib.ttnet.ag
import g.wrapper.baselib.ttnet.cs
import g.wrapper.baselib.ttnet.dt
import g.wrapper.baselib.ttnet.dx
import g.wrapper.baselib.ttnet.fs
import g.wrapper.baselib.ttnet.go
import g.wrapper.baselib.ttnet.hc
import g.wrapper.baselib.utility.bd
import g.wrapper.baselib.utility.z
import java.io.InputStream

class DownloadHttpServiceImpl : IDownloadHttpService {

    /**
     * Returns b() of the first header whose a() equals name, ignoring case; a null list, an empty
     * name or no match gives null.
     */
    private fun readHeaderValue(headers: List<dx>?, name: String): String? {
        if (headers != null && !TextUtils.isEmpty(name)) {
            for (header in headers) {
                if (name.equals(header.a(), ignoreCase = true)) {
                    return header.b()
                }
            }
        }
        return null
    }

    override fun downloadWithConnection(
        maxBytes: Int,
        url: String?,
        extraHeaders: List<HttpHeader>?
    ): IDownloadHttpConnection? {
        if (z.a(url)) {
            return null
        }
        // Header order is fixed: User-Agent first, then each extra header as given, then
        // Accept-Encoding last.
        val headers = mutableListOf<dx>()
        var userAgent = ag.e()
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = System.getProperty("http.agent")
        }
        headers.add(dx("User-Agent", userAgent))

        // Stays 0 when no extra header carries a throttle value.
        var extraThrottleNetSpeed = 0L
        extraHeaders?.apply {
            forEach {
                // This header is parsed into the throttle value and is still forwarded as a
                // header; if it appears more than once, the last one wins.
                if ("extra_throttle_net_speed" == it.name && it.value != null) {
                    extraThrottleNetSpeed = it.value.toLong()
                }
                headers.add(dx(it.name, it.value))
            }
        }
        // Asks the server for an unencoded body, so the stream yields the raw bytes.
        headers.add(dx("Accept-Encoding", "identity"))

        // Passed to cs.a with the URL and then sent to downloadFile as the query map.
        val queryMap = mutableMapOf<String, String>()
        val pair: Pair<String, String> = cs.a(url, queryMap)
        val host: String? = pair.first
        val path: String? = pair.second

        val networkApi = hc.a(host, INetworkApi::class.java) as INetworkApi?

        val extraInfo = go()
        // Carries the throttle value parsed above into the download request.
        extraInfo.n = extraThrottleNetSpeed


        if (networkApi != null) {
            val response = networkApi.downloadFile(false, maxBytes, path, queryMap, headers, extraInfo)
            if (response == null) {
                return null
            }

            var result: dt? = null
            try {
                // A failure here is logged and rethrown, not turned into null.
                result = response.a()
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            }

            // With no result, the response is closed before null is returned.
            if (result == null) {
                response.c()
                return null
            }

            val body = result.f() as fs?
            if (body != null) {
                // Taken once, so each getInputStream call returns this same stream.
                val inputStream = body.a_()
                return object : AbsDownloadHttpConnection() {


                    // The call only exposes the throttle setter reflectively.
                    override fun setThrottleNetSpeedWhenRunning(throttleNetSpeed: Long) {
                        bd.a(response).a(
                            "setThrottleNetSpeed",
                            arrayOf<Class<*>>(java.lang.Long.TYPE),
                            arrayOf<Any>(throttleNetSpeed)
                        )
                    }


                    override fun getInputStream(): InputStream {
                        return inputStream
                    }

                    override fun getResponseHeaderField(name: String): String? {
                        // Searches the headers of result.d() anew on each lookup.
                        return readHeaderValue(result.d(), name)
                    }

                    override fun getResponseCode(): Int {
                        return result.c()
                    }

                    // Closes the response and logs any throwable instead of throwing it.
                    override fun cancel() {
                        try {
                            response.c()
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }

                    }

                    // Each close step has its own try, so the stream is still closed if closing
                    // the response throws; the response is closed only when response.f() is false.
                    override fun end() {
                        try {
                            if (!response.f()) {
                                response.c()
                            }
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }

                        try {
                            inputStream?.close()
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }

                    }
                }
            }
            // A result without a body also closes the response before returning null.
            response.c()
            return null
        } else {
            return null
        }
    }

}
