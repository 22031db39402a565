// Stand-in for TTNet (ByteDance network library), not the real one: HTTP through the JDK's HttpURLConnection.
package g.wrapper.baselib.ttnet;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One GET call: a() executes it, c() cancels it, f() tells whether it was cancelled. With a body type the body is
 * JSON parsed into it and an HTTP error throws; without one the body is streamed as an fs, throttled to the
 * speed that setThrottleNetSpeed gives, also while it is read.
 */
public class cw<T> {
    private final String url;
    private final List<dx> headers;
    private final Type bodyType;
    private volatile long throttleNetSpeed;
    private volatile boolean canceled;
    private volatile HttpURLConnection connection;

    public cw(String url, List<dx> headers, Type bodyType, long throttleNetSpeed) {
        this.url = url;
        this.headers = headers;
        this.bodyType = bodyType;
        this.throttleNetSpeed = throttleNetSpeed;
    }

    public dt a() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        connection = conn;
        if (canceled) {
            throw new IOException("Canceled");
        }
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        for (dx header : headers) {
            conn.setRequestProperty(header.a(), header.b());
        }
        int code = conn.getResponseCode();
        List<dx> responseHeaders = new ArrayList<>();
        for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
            for (String value : field.getKey() == null ? new ArrayList<String>() : field.getValue()) {
                responseHeaders.add(new dx(field.getKey(), value));
            }
        }
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            in = new ByteArrayInputStream(new byte[0]);
        }
        if (bodyType == null) {
            return new dt(code, responseHeaders, new fs(new Throttled(in)));
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            return new dt(code, responseHeaders, new Gson().fromJson(reader, bodyType));
        }
    }

    public void c() {
        canceled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    public boolean f() {
        return canceled;
    }

    public void setThrottleNetSpeed(long throttleNetSpeed) {
        this.throttleNetSpeed = throttleNetSpeed;
    }

    /** Reads no faster than throttleNetSpeed bytes a second, measured since the speed last changed. */
    private class Throttled extends FilterInputStream {
        private long windowSpeed = -1;
        private long windowStart;
        private long windowBytes;

        Throttled(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            long speed = throttleNetSpeed;
            if (speed > 0) {
                len = (int) Math.max(1, Math.min(len, speed / 10));
            }
            int n = super.read(b, off, len);
            if (n > 0 && speed > 0) {
                pace(n, speed);
            }
            return n;
        }

        private void pace(int n, long speed) throws IOException {
            long now = System.nanoTime();
            if (speed != windowSpeed) {
                windowSpeed = speed;
                windowStart = now;
                windowBytes = 0;
            }
            windowBytes += n;
            long waitMs = (windowStart + windowBytes * 1_000_000_000L / speed - now) / 1_000_000L;
            if (waitMs > 0) {
                try {
                    Thread.sleep(waitMs);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        }
    }
}
