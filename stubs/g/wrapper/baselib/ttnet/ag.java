// Stand-in for TTNet (ByteDance network library), not the real one: HTTP through the JDK's HttpURLConnection.
package g.wrapper.baselib.ttnet;

/** The network library's settings. */
public class ag {
    /** The user agent. */
    public static String e() {
        return System.getProperty("http.agent", "ttnet-stand-in");
    }
}
