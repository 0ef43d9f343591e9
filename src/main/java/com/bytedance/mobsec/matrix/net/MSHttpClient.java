/*
 * Routes calls from the native bridge to HTTP work. invoke first requires the INTERNET permission,
 * then picks post, get or download by opcode, taking the URL from data and the other arguments
 * from extra. Subclasses supply the three transfers, and both close helpers release streams
 * without throwing.
 */
package com.bytedance.mobsec.matrix.net;

import android.Manifest;

import com.bytedance.mobsec.matrix.MSJavaCppBridge;
import com.bytedance.mobsec.matrix.utils.PermissionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class MSHttpClient extends MSJavaCppBridge.AbsJavaInvoker {

    @Override
    public Object invoke(int opcode, int type, long delay, String data, Object extra) throws Throwable {
        // Without INTERNET permission every opcode returns null, including ones that would have
        // gone to the base invoker.
        if (!PermissionUtils.checkPermissions(Manifest.permission.INTERNET)) {
            return null;
        }
        switch (opcode) {
            case 196609: { // POST request
                // extra must be an Object[] with the body bytes at index 0 and the session id at
                // index 1. A different type makes the cast throw out of invoke.
                Object[] argList = (Object[])extra;
                String url = data;
                byte[] dataBuffer = (byte[])argList[0];
                String sessionId = (String)argList[1];
                return post(url, dataBuffer, sessionId);
            }
            case 196610: { // GET request
                String url = data;
                String sessionId = (String)extra;
                return get(url, sessionId);
            }
            case 196611: { // download to file
                String url = data;
                String path = (String)extra;
                return download(url, path);
            }
            default:
                // Opcodes other than the three handled here go to the base invoker's own handling.
                return super.invoke(opcode, type, delay, data, extra);
        }

    }
    public abstract Object[] post(String url, byte[] dataBuffer, String sessionId);
    public abstract Object[] get(String url, String sessionId);
    public abstract Object[] download(String url, String path);


    /**
     * Null streams are ignored, and a failing close is only printed, so these are safe to call
     * from finally blocks.
     */
    protected void close(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e)  {
                e.printStackTrace();
            }
        }
    }

    protected void close(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
