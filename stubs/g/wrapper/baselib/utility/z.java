// Stand-in for TTNet's utility classes (ByteDance network library), not the real one.
package g.wrapper.baselib.utility;

/** String helpers. */
public class z {
    public static boolean a(String s) {
        return s == null || s.length() == 0;
    }
}
