/*
 * Performs the three transfers with HttpURLConnection through one shared httpRequest. It opens the
 * connection and, for HTTPS, installs a TLS socket factory built on first use. It then sets fixed
 * headers, writes the body for POST, reads the status and, on 200 only, copies the body into
 * memory or a file. Each request is logged through MSNetInfoResult as begin, then success or fail,
 * and always yields {status as string, body or null}.
 */
package com.bytedance.mobsec.matrix.net;

import com.bytedance.mobsec.matrix.eventlog.MSEventLogManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public final class SystemHttpClient extends MSHttpClient {
    /**
     * Built on the first HTTPS request and reused by later requests on this instance.
     */
    private SSLSocketFactory mSSLSocketFactory = null;

    public SystemHttpClient() {

    }

    private Object[] httpRequest(String url_, byte[] dataBuffer,
                                String sessionId, String path, boolean isPost) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream os = null, oos = null;
        byte[] buffer = new byte[256];
        byte[] respone = null;
        // Stays -1 when no status is read, for example if the URL is malformed or the connect
        // fails, and is set back to -1 when the request fails later, so callers get "-1".
        int rc = -1;
        MSEventLogManager.MSNetInfoResult event = new MSEventLogManager.MSNetInfoResult();

        try {
            URL url = new URL(url_);
            conn = (HttpURLConnection) url.openConnection();
            if (conn instanceof HttpsURLConnection) {
                if (null == mSSLSocketFactory) {
                    synchronized (SystemHttpClient.class) {
                        if (null == mSSLSocketFactory) {
                            SSLContext sc = SSLContext.getInstance("TLS");
                            // Null arguments make the context use the default key managers, trust
                            // managers and random source.
                            sc.init(null, null, null);
                            mSSLSocketFactory = sc.getSocketFactory();
                        }
                    }
                }
                HttpsURLConnection https_conn = (HttpsURLConnection) conn;
                https_conn.setSSLSocketFactory(mSSLSocketFactory);
            }
            // Waits up to 10 s to connect and 5 s for each read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(5000);

            conn.setRequestProperty("Accept", "*/*");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("User-Agent", "ByteDance-MSSDK");
            conn.setRequestProperty("Content-Type", "application/octet-stream");

            // The Cookie header is sent only when the session id has non-blank text. A null or "
            // " id sends none.
            if (sessionId != null && sessionId.trim().length() > 0)
                conn.setRequestProperty("Cookie", String.format("sessionid=%s", sessionId));

            // begin is logged before any POST body is written, so a failed write is reported
            // through fail.
            event.begin(url_);
            if (isPost) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                os = new DataOutputStream(conn.getOutputStream());
                os.write(dataBuffer);
                os.flush();
            }
            // For GET this call is what actually sends the request and blocks until the status
            // line arrives.
            rc = conn.getResponseCode();
            String logId = conn.getHeaderField("x-tt-logid");
            event.success(logId, rc);

            // Only status 200 reads a body. Any other code returns that code with a null body, and
            // download writes no file.
            if (rc == 200) {
                in = new BufferedInputStream(conn.getInputStream());
                // With a path the bytes are streamed to the file and respone stays null. Without
                // one they are gathered in memory.
                oos = (path != null) ? new FileOutputStream(path) : new ByteArrayOutputStream();
                int len = 0;
                // Copies 256-byte chunks until read returns -1 at end of stream.
                while ((len = in.read(buffer)) > 0) {
                    oos.write(buffer, 0, len);
                }
                oos.flush();
                if (oos instanceof ByteArrayOutputStream) {
                    respone = ((ByteArrayOutputStream)oos).toByteArray();
                }
                oos.close();
            }
        }  catch (Exception e) {
            // The status already read is logged, but a 200 whose body read fails returns {"-1",
            // null}.
            e.printStackTrace();
            // The log id is read from the connection when one was opened, even though the request
            // failed.
            String logId = (conn != null) ? conn.getHeaderField("x-tt-logid") : null;
            event.fail(logId, rc);
            rc = -1;
            respone = null;
        }
        finally {
            close(in);
            close(os);
            close(oos);
            try {
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // For example {"200", bytes} for a GET, {"200", null} for a download, or {"-1", null} on
        // a failure.
        return new Object[] {String.valueOf(rc), respone};
    }

    @Override
    public Object[] post(String url, byte[] dataBuffer, String sessionId) {
        return  httpRequest(url, dataBuffer, sessionId, null, true);
    }

    @Override
    public Object[] get(String url, String sessionId) {
        return httpRequest(url, null, sessionId, null, false);
    }

    @Override
    public Object[] download(String url, String path) {
        // No session id is passed, so the download request carries no Cookie header.
        return httpRequest(url, null, null, path, false);
    }
}
