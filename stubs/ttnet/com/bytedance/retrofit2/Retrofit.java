/*
 * Stand-in for the TTNet network stack, which can't be had here: only the members the SDK calls.
 */
package com.bytedance.retrofit2;

import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.http.Body;
import com.bytedance.retrofit2.http.HeaderList;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.retrofit2.mime.TypedByteArray;
import com.bytedance.retrofit2.mime.TypedInput;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * create gives a proxy whose methods, marked @GET or @POST, make a Call that sends the request
 * built from the parameters' @Url, @HeaderList and @Body with HttpURLConnection. The response body
 * is streamed for any status.
 */
public final class Retrofit {
    private final String mBaseUrl;

    public Retrofit(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
                (proxy, method, args) -> (Call<TypedInput>) () -> execute(method, args));
    }

    @SuppressWarnings("unchecked")
    private SsResponse<TypedInput> execute(Method method, Object[] args) throws Exception {
        String url = mBaseUrl;
        List<Header> headers = new ArrayList<>();
        TypedByteArray body = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof Url) {
                    url = (String) args[i];
                } else if (annotation instanceof HeaderList) {
                    headers = (List<Header>) args[i];
                } else if (annotation instanceof Body) {
                    body = (TypedByteArray) args[i];
                }
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method.isAnnotationPresent(POST.class) ? "POST" : "GET");
        if (body != null) {
            conn.setRequestProperty("Content-Type", body.mimeType());
        }
        for (Header header : headers) {
            conn.setRequestProperty(header.getName(), header.getValue());
        }
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream(); InputStream in = body.in()) {
                in.transferTo(os);
            }
        }
        int code = conn.getResponseCode();
        List<Header> responseHeaders = new ArrayList<>();
        for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
            for (String value : field.getValue()) {
                if (field.getKey() != null) {
                    responseHeaders.add(new Header(field.getKey(), value));
                }
            }
        }
        InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        InputStream content = stream != null ? stream : InputStream.nullInputStream();
        TypedInput responseBody = () -> content;
        return new SsResponse<>(code, responseHeaders, responseBody);
    }
}
