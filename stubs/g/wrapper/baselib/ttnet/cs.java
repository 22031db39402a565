// Stand-in for TTNet (ByteDance network library), not the real one: HTTP through the JDK's HttpURLConnection.
package g.wrapper.baselib.ttnet;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;

/** URL helpers. */
public class cs {
    /** Splits url into (scheme://authority, path) and puts its query parameters into query. */
    public static Pair<String, String> a(String url, Map<String, String> query) {
        URI uri = URI.create(url);
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return new Pair<>(uri.getScheme() + "://" + uri.getRawAuthority(), path);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
