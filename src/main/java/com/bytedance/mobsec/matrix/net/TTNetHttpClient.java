/*
 * Performs the same three transfers through the TTNet Retrofit stack instead of HttpURLConnection.
 * httpRequest builds a header list and gets a Retrofit for the URL. It then creates a
 * TTNetInterface proxy and runs the call synchronously. It copies the streamed body into memory or
 * a file and returns {status as string, body or null}. Begin, success and fail events are logged
 * around the call, and getLogId pulls the log id from the response headers for both outcomes.
 */
package com.bytedance.mobsec.matrix.net;

import com.bytedance.mobsec.matrix.eventlog.MSEventLogManager;
import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.Retrofit;
import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.http.Body;
import com.bytedance.retrofit2.http.GET;
import com.bytedance.retrofit2.http.HeaderList;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.Streaming;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.retrofit2.mime.TypedByteArray;
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.ttnet.utils.RetrofitUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class TTNetHttpClient extends MSHttpClient {

    public interface TTNetInterface {
        @Streaming
        @POST
        Call<TypedInput> post(@Url String url, @HeaderList List<Header> headerList, @Body TypedByteArray typedArray);

        @Streaming
        @GET
        Call<TypedInput> get(@Url String url, @HeaderList List<Header> headerList);
    }


    public TTNetHttpClient() {

    }

    /**
     * Size of each chunk copied from the response stream.
     */
    private static final int READ_BUFFER_LEN = 1024;

    private Object[] httpRequest(String url_, byte[] dataBuffer,
                                String sessionId, String path, boolean isPost) {
        InputStream in = null;
        OutputStream os = null;
        byte[] respone = null;
        int rc = -1;
        SsResponse<TypedInput> response = null;
        MSEventLogManager.MSNetInfoResult event = new MSEventLogManager.MSNetInfoResult();

        try {
            List<Header> headerList = new ArrayList<>();

            // Added on every request; a null session id, as download passes, becomes the text
            // "sessionid=null" by string concatenation.
            Header sessionIdHead = new Header("Cookie", "sessionid=" + sessionId);
            headerList.add(sessionIdHead);

            Header accept = new Header("Accept", "*/*");
            headerList.add(accept);

            Header userAgent = new Header("User-Agent", "ByteDance-MSSDK");
            headerList.add(userAgent);

            Header contentType = new Header("Content-Type", "application/octet-stream");
            headerList.add(contentType);

            // The Retrofit instance is looked up from the request URL, and the proxy below is
            // created from it for each call.
            Retrofit retrofit = RetrofitUtils.getSsRetrofit(url_);

            TTNetInterface ttNetInf = retrofit.create(TTNetInterface.class);
            Call<TypedInput> call = null;
            if (isPost) {
                // The body is also labelled octet-stream at the Retrofit level, matching the
                // Content-Type header above.
                TypedByteArray tba = new TypedByteArray("application/octet-stream", dataBuffer);
                call = ttNetInf.post(url_, headerList, tba);
            } else {
                call = ttNetInf.get(url_, headerList);
            }

            // Failures while building headers or the call reach fail without a begin having been
            // logged.
            event.begin(url_);
            // execute runs synchronously and blocks the calling thread until the response arrives
            // or fails.
            response = call.execute();
            rc = response.code();
            String logId = getLogId(response.headers());
            event.success(logId, rc);

            // The body is copied for any status code, not only 200, so a download writes the error
            // body to the file.
            os = (path != null) ? new FileOutputStream(path) : new ByteArrayOutputStream();
            in = response.body().in();
            byte[] buff = new byte[READ_BUFFER_LEN];
            int rc_;
            // Reads up to 1024 bytes at a time and stops at -1 or 0.
            while ((rc_ = in.read(buff, 0, READ_BUFFER_LEN)) > 0) {
                os.write(buff, 0, rc_);
            }
            os.flush();
            if (os instanceof ByteArrayOutputStream) {
                respone = ((ByteArrayOutputStream)os).toByteArray();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            String logId = (response != null) ? getLogId(response.headers()) : null;
            event.fail(logId, rc);
            // A failure after the status, such as a body cut short, returns "-1".
            rc = -1;
            respone = null;
        } finally {
            close(in);
            close(os);
        }
        return new Object[] {String.valueOf(rc), respone};
    }

    @Override
    public Object[] post(String url, byte[] dataBuffer, String sessionId) {
        return httpRequest(url, dataBuffer, sessionId, null, true);
    }

    @Override
    public Object[] get(String url, String sessionId) {
        return httpRequest(url, null, sessionId, null, false);
    }

    @Override
    public Object[] download(String url, String path) {
        return  httpRequest(url, null, null, path, false);
    }


    /**
     * Returns the value of the first header named x-tt-logid, ignoring case, so "X-TT-LogId"
     * matches. Returns null for a null or empty list or when no header matches, and skips null
     * entries.
     */
    private String getLogId(List<Header> headers) {
        if (headers == null || headers.size() <= 0)
            return null;
        for (Header header:headers) {
            if (header != null && "x-tt-logid".equalsIgnoreCase(header.getName())) {
                return header.getValue();
            }
        }
        return null;
    }
}
