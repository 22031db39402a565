// Stand-in for TTNet (ByteDance network library), not the real one: HTTP through the JDK's HttpURLConnection.
package g.wrapper.baselib.ttnet;

/** Extra information for a request: n, the throttle in bytes per second (0: none). */
public class go {
    public long n;
}
