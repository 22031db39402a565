// Stand-in for TTNet (ByteDance network library), not the real one: HTTP through the JDK's HttpURLConnection.
package g.wrapper.baselib.ttnet;

import java.io.InputStream;

/** A streamed response body. */
public class fs {
    private final InputStream in;

    public fs(InputStream in) {
        this.in = in;
    }

    public InputStream a_() {
        return in;
    }
}
