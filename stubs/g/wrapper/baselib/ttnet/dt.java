// Stand-in for TTNet (ByteDance network library), not the real one: HTTP through the JDK's HttpURLConnection.
package g.wrapper.baselib.ttnet;

import java.util.List;

/** A response: c() the status code, d() the headers, f() the body. */
public class dt {
    private final int code;
    private final List<dx> headers;
    private final Object body;

    public dt(int code, List<dx> headers, Object body) {
        this.code = code;
        this.headers = headers;
        this.body = body;
    }

    public int c() {
        return code;
    }

    public List<dx> d() {
        return headers;
    }

    public Object f() {
        return body;
    }
}
