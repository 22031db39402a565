// Stand-in for TTNet's utility classes (ByteDance network library), not the real one.
package g.wrapper.baselib.utility;

import java.lang.reflect.Method;

/** Calls a public method of an object by reflection. */
public class bd {
    private final Object target;

    private bd(Object target) {
        this.target = target;
    }

    public static bd a(Object target) {
        return new bd(target);
    }

    public Object a(String name, Class<?>[] types, Object[] args) {
        try {
            Method method = target.getClass().getMethod(name, types);
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + name + " on " + target, e);
        }
    }
}
