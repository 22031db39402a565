// Stand-in for TTNet (ByteDance network library), not the real one: HTTP through the JDK's HttpURLConnection.
package g.wrapper.baselib.ttnet;

import com.bytedance.ttnet.INetworkApi;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A client for one base URL: create(api) gives the API interface, its calls made with cw. */
public class hc {
    private final String baseUrl;

    public hc(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public static Object a(String baseUrl, Class<?> api) {
        return new hc(baseUrl).create(api);
    }

    public <T> T create(Class<T> api) {
        if (api == INetworkApi.class) {
            return api.cast(new INetworkApi() {
                @Override
                public cw<fs> downloadFile(boolean addCommonParams, int maxLength, String path,
                                           Map<String, String> query, List<dx> headers, go extraInfo) {
                    return new cw<>(url(path, query), headers, null, extraInfo == null ? 0 : extraInfo.n);
                }
            });
        }
        return api.cast(Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            return call(method, args);
        }));
    }

    private cw<Object> call(Method method, Object[] args) {
        ei get = method.getAnnotation(ei.class);
        if (get == null) {
            throw new UnsupportedOperationException("not a GET: " + method);
        }
        Map<String, String> query = new LinkedHashMap<>();
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof fa && args[i] != null) {
                    query.put(((fa) annotation).a(), String.valueOf(args[i]));
                }
            }
        }
        ParameterizedType returnType = (ParameterizedType) method.getGenericReturnType();
        return new cw<>(url(get.a(), query), Collections.emptyList(), returnType.getActualTypeArguments()[0], 0);
    }

    private String url(String path, Map<String, String> query) {
        StringBuilder url = new StringBuilder(baseUrl).append(path == null ? "" : path);
        char separator = '?';
        try {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                url.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return url.toString();
    }
}
