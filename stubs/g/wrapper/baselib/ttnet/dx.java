// Stand-in for TTNet (ByteDance network library), not the real one: HTTP through the JDK's HttpURLConnection.
package g.wrapper.baselib.ttnet;

/** An HTTP header: a() its name, b() its value. */
public class dx {
    private final String name;
    private final String value;

    public dx(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String a() {
        return name;
    }

    public String b() {
        return value;
    }
}
