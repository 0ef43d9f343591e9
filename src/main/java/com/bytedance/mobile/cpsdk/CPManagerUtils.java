/*
 * Prepares media and calls the native models through MSJavaCppBridge. It loads video and image
 * files into lists of bitmaps, sampling about ten frames from videos and animated GIFs. It then
 * packs each bitmap's size and pixel data into a flat argument array for a native call, or passes
 * text straight through. Native integer results are turned back into verdict enum values. The
 * native functions are chosen by the integer IDs declared in CPManagerAPI.
 */
package com.bytedance.mobile.cpsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.bytedance.mobsec.matrix.MSJavaCppBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CPManagerUtils {
    private static String TAG = "METASEC";

    /**
     * The target number of sampled frames; it sets the sampling step for both video and GIF input.
     */
    private static int maxImageNum = 10;

    public static List<Bitmap> extractVideo(String videoPath) {
        long durationMs = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoPath);
        // Reads the duration metadata in milliseconds.
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        Log.e("TAG", String.format("frameCount :: %s",  duration));

        if (duration == null) {
            release(retriever);
            return new ArrayList<>();
        }
        else
            durationMs = Long.parseLong(duration);

        // duration in milliseconds, converted to microseconds for getFrameAtTime
        long total = durationMs * 1000L;

        List<Bitmap> ret = new ArrayList<>();
        // The step is a tenth of the duration. Example: 5000 ms gives total 5,000,000 µs and step
        // 500,000, so frames are taken at 0 through 4.5 s, ten requests in all, and each null
        // frame is skipped.
        for (long ix = 0; ix < total; ix = ix + total/maxImageNum) {
            Bitmap b = retriever.getFrameAtTime(ix, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (b!=null) {
                ret.add(b);
            }
        }

        release(retriever);
        return ret;
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decoding the file also fills outMimeType, which decides whether GIF frame sampling is used.
     * A file that can't be decoded gives an empty list.
     */
    public static List<Bitmap> extractImages(String imagePath) {
        List<Bitmap> ret = new ArrayList<>();
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        String mimeType = options.outMimeType;
        Log.d("METASEC","图片类型1：" + mimeType);
        if (mimeType == null) {
            return ret;
        }

        if (mimeType.contains("gif")) {    //gif类型
            GifImageHelper gifhelper = new GifImageHelper();
            InputStream is = null;
            try {
                is = new FileInputStream(new File(imagePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            try {
                gifhelper.read(is);

                int count = gifhelper.getFrameCount();
                // Caps the sample target at maxImageNum, but the step is count/num, so the count
                // can go over ten. Example: 25 frames gives num 10 and step 2, so frames 0, 2, …
                // 24 are taken, 13 in all.
                int num = count > maxImageNum ? maxImageNum : count;

                for (int ix = 0; ix < count; ix = ix + count/num) {
                    Bitmap temp = gifhelper.getFrame(ix);
                    ret.add(temp);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else {  //其他类型
            // A non-GIF image yields a single-element list holding the decoded bitmap.
            ret.add(bitmap);
        }

        return ret;
    }

    private static final int JAVA_LSHIFT = 28;
    private static final int CPP_LSHIFT = 24;
    /**
     * Sends one bitmap to the native image model as a six-element array: height, width, rowSize,
     * orient, pixelFormat and pixels.
     */
    public static byte[] processOnImage(Bitmap bitmap, CPConfig.ContentType contentType, CPConfig.CPScenes scene) {
        byte[] ba;
        long height;
        long width;
        long orient;
        long pixelFormat;
        long rowSize;

        height = bitmap.getHeight();
        width = bitmap.getWidth();
        int[] pixels = new int[(int) (width * height)];
        // getPixels fills packed ARGB ints, one per pixel, row by row, with stride equal to the
        // width.
        bitmap.getPixels(pixels, 0, (int) width, 0, 0, (int) width, (int) height);
        pixelFormat = 0;// kPixelFormat_RGBA8888
        // Example: a width of 100 gives a rowSize of 400.
        rowSize = width * 4;// 4 bytes per RGBA8888 pixel
        orient = 0;

        List<Object> parametersByte = new ArrayList<>();

        parametersByte.add(height);
        parametersByte.add(width);
        parametersByte.add(rowSize);
        parametersByte.add(orient);
        parametersByte.add(pixelFormat);
        parametersByte.add(pixels);

        ba = (byte[]) MSJavaCppBridge.invokeCppFun(
                CPManagerAPI.ModelOnImage,
                (int)contentType.getContentType(),
                scene.getScene(),
                null,
                parametersByte.toArray());


        Log.d(TAG, "runModelOnImage ret:" + ba);
        return ba;
    }

    /**
     * Flattens all frames into one array of six entries per frame, in frame order. Example: three
     * frames give 18 elements, which are sent in a single native call.
     */
    public static byte[] processFrames(List<Bitmap> frames, CPConfig.ContentType contentType, CPConfig.CPScenes scene) {
        byte[] ret;
        long height;
        long width;
        long orient;
        long pixelFormat;
        long rowSize;

        List<Object> parametersByte = new ArrayList<>();

        for (Bitmap frame : frames) {
            height = frame.getHeight();
            width = frame.getWidth();
            int[] pixels = new int[(int)(width * height)];
            frame.getPixels(pixels, 0, (int) width, 0, 0,(int) width,(int)  height);
            pixelFormat = 0;// kPixelFormat_RGBA8888
            rowSize = width * 4;// 4 bytes per RGBA8888 pixel
            orient = 0;

            parametersByte.add(height);
            parametersByte.add(width);
            parametersByte.add(rowSize);
            parametersByte.add(orient);
            parametersByte.add(pixelFormat);
            parametersByte.add(pixels);
        }

        ret = (byte[]) MSJavaCppBridge.invokeCppFun(
                CPManagerAPI.processFrames,
                (int)contentType.getContentType(),
                scene.getScene(),
                null,
                parametersByte.toArray());

        Log.d(TAG, "runModelOnImage ret:" + ret);
        return ret;
    }

    /**
     * Maps the native integer 0, 1 or 2 to Pass, Reject or Self; any other value also yields Pass.
     */
    public static CPConfig.CPVerrificationResult processText(String content, CPConfig.ContentType contentType, CPConfig.CPScenes scene) {
        int ret = (int) MSJavaCppBridge.invokeCppFun(
                CPManagerAPI.ModelOnText,
                (int)contentType.getContentType(),
                scene.getScene(),
                content,
                null);

        if (ret == CPConfig.CPVerrificationResult.CPVerificationResultPass.getResult()) {
            return CPConfig.CPVerrificationResult.CPVerificationResultPass;
        }
        else if (ret == CPConfig.CPVerrificationResult.CPVerificationResultReject.getResult()) {
            return CPConfig.CPVerrificationResult.CPVerificationResultReject;
        }
        else if (ret == CPConfig.CPVerrificationResult.CPVerificationResultSelf.getResult()) {
            return CPConfig.CPVerrificationResult.CPVerificationResultSelf;
        }

        return CPConfig.CPVerrificationResult.CPVerificationResultPass;
    }


    interface CPManagerJavaInvoker {
        /**
         * Call IDs are a base plus a small offset; copyAssertFile is 0x10000001.
         */
        int ID = 0x10000000;
        int copyAssertFile = ID + 1;
    }

    interface CPManagerAPI {
        /**
         * A different base from CPManagerJavaInvoker: init is 0x1000001, then 0x1000002 to
         * 0x1000004 for image, frames and text.
         */
        int ID = 0x1000000;
        int init        = ID + 1;
        int ModelOnImage = ID + 2;
        int processFrames = ID + 3;
        int ModelOnText = ID + 4;
    }
}
