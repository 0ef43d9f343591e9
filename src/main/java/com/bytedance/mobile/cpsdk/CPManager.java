/*
 * Acts as the process-wide entry point for checking user content against the configured scenes.
 * The static init loads the native library, prepares the bridge helper and creates the single
 * instance, which then sends the flattened config to native code. After that, get returns the
 * instance: verifyContent sends text to a native model for a pass or reject verdict, and
 * vectorizeContent turns images or video frames into a native byte result. Both return early,
 * without calling native code, when the content is empty or the scene was never added to the
 * config.
 */
package com.bytedance.mobile.cpsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bytedance.mobsec.matrix.MSContextHolder;
import com.bytedance.mobsec.matrix.MSJavaCppBridge;
import com.bytedance.mobsec.matrix.MSMatrixJavaInvokerHelper;
import com.bytedance.mobsec.matrix.relinker.ReLinker;

import java.util.List;

public class CPManager {
    private static String libname = "cpsdk";
    private CPConfig mConfig;
    private Context mContext;

    Context getContext() {
        return mContext;
    }

    private CPManager(CPConfig config, Context context) {
        if (config == null) {
            throw new NullPointerException("config could not be null");
        }
        if (context == null) {
            throw new NullPointerException("context could not be null");
        }
        // Keeps the application context rather than the caller's, so an activity passed in is not
        // retained.
        this.mContext = context.getApplicationContext();
        this.mConfig = config;
    }

    /**
     * Registers the context with the native holder before the bridge call, then passes the config
     * as a string array.
     */
    private boolean init() {
        MSContextHolder.get().setContext(mContext);

        Log.i("METASEC", "" + CPManagerUtils.CPManagerAPI.init);
        // The bridge result is unboxed to boolean, so a null return would throw
        // NullPointerException.
        final boolean isOK = (Boolean) MSJavaCppBridge.invokeCppFun(
                CPManagerUtils.CPManagerAPI.init,
                mConfig.toNativeValue());

        Log.d("METASEC", "CPManagerAPI.init:" + isOK);
        return isOK;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Volatile so the double-checked locking in init publishes a fully constructed instance to
     * other threads.
     */
    private static volatile CPManager sInstance = null;

    /**
     * Only the first call has any effect; later calls, even with a different config, leave the
     * existing instance and config unchanged.
     */
    public static void init(CPConfig config, Context context) {
        Context appCtx = context.getApplicationContext();
        if (sInstance == null) {
            synchronized (CPManager.class) {
                if (sInstance == null) {
                    // The native library and helper must be ready before the instance's init calls
                    // into native code.
                    ReLinker.loadLibrary(appCtx, libname);

                    MSMatrixJavaInvokerHelper.init();

                    Log.d("METASEC", "init...");

                    sInstance = new CPManager(config, appCtx);
                    sInstance.init();
                }
            }
        }
    }

    /**
     * Returns null until init has run.
     */
    public static CPManager get() {
        return sInstance;
    }

    /**
     * Returns Pass, not a rejection, for empty content, a scene not added to the config, and every
     * content type except text.
     */
    public CPConfig.CPVerrificationResult verifyContent(String content, CPConfig.ContentType contentType, CPConfig.CPScenes scene) {
        Log.d("METASEC", "verifyContent contentType:" + (null==contentType ? null : contentType.getContentType()));
        if ((null==content) || (content.isEmpty()) || (null==contentType)) {
            return CPConfig.CPVerrificationResult.CPVerificationResultPass;
        }

        boolean isFindScene = false;
        // Each Long is unboxed and compared with the long by value, so this is a numeric match,
        // not an identity test.
        for(Long mscene : mConfig.mScenes) {
            if (mscene == scene.getScene()) {
                isFindScene = true;
            }
        }

        if(!isFindScene) {
            return CPConfig.CPVerrificationResult.CPVerificationResultPass;
        }

        if ( (contentType == CPConfig.ContentType.kCPContentTypeImage) ||
         (contentType == CPConfig.ContentType.kCPContentTypeVideo)) {
            // images and videos are not verified here
        }
        else if (contentType == CPConfig.ContentType.kCPContentTypeText) {
            return runModelOnText(content, contentType, scene);
        }
        else if (contentType == CPConfig.ContentType.kCPContentTypeAudio) {
        }

        return CPConfig.CPVerrificationResult.CPVerificationResultPass;
    }

    /**
     * Only image and video produce a result; text, audio, empty content and unregistered scenes
     * all return null.
     */
    public byte[] vectorizeContent(String content, CPConfig.ContentType contentType, CPConfig.CPScenes scene) {
        Log.d("METASEC", "vectorizeContent contentType:" + (null==contentType ? null : contentType.getContentType()));
        if ((null==content) || (content.isEmpty()) || (null==contentType)) {
            return null;
        }

        boolean isFindScene = false;
        for(Long mscene : mConfig.mScenes) {
            if (mscene == scene.getScene()) {
                isFindScene = true;
            }
        }
        if(isFindScene == false) {
            return null;
        }

        if (contentType == CPConfig.ContentType.kCPContentTypeImage) {
            return runModelOnImage(content, contentType, scene);
        }
        else if (contentType == CPConfig.ContentType.kCPContentTypeVideo) {
            return runModelOnVideo(content, contentType, scene);
        }
        else if (contentType == CPConfig.ContentType.kCPContentTypeText) {
        }
        else if (contentType == CPConfig.ContentType.kCPContentTypeAudio) {
        }

        return null;
    }

    /**
     * Decodes the file at the given path into one or more bitmaps, then sends them to native code
     * in a single call.
     */
    private byte[] runModelOnImage(String content, CPConfig.ContentType contentType, CPConfig.CPScenes scene) {
        List<Bitmap> frames = CPManagerUtils.extractImages(content);
        byte[] ret = CPManagerUtils.processFrames(
                                    frames,
                                    contentType,
                                    scene
                                    );
        // Logs the returned bytes decoded as a string in the platform default charset.
        Log.d("METASEC", "runModelOnImage ret:" + new String(ret));

        return ret;
    }

    private byte[] runModelOnVideo(String content, CPConfig.ContentType contentType, CPConfig.CPScenes scene) {
        // Samples up to about ten frames from the video file at the given path, then hands them to
        // the same frame pipeline that images use.
        List<Bitmap> frames = CPManagerUtils.extractVideo(content);
        byte[] ret = CPManagerUtils.processFrames(
                frames,
                contentType,
                scene
        );
        Log.d("METASEC", "runModelOnVideo ret:" + new String(ret));

        return ret;
    }

    /**
     * Text is passed straight to native code; no frames or pixel data are involved.
     */
    private CPConfig.CPVerrificationResult runModelOnText(String content, CPConfig.ContentType contentType, CPConfig.CPScenes scene) {
        return CPManagerUtils.processText(
                                    content,
                                    contentType,
                                    scene
                                    );
    }

}
