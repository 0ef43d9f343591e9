/*
 * Runs the SDK from end to end under Robolectric: it writes a small PNG into the app cache,
 * initializes CPManager with a config for two scenes, checks two text strings in the public-chat
 * scene and vectorizes the image in the role-name scene, printing each result.
 */
package com.bytedance.mobile.cpsdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bytedance.mobile.cpsdk.CPConfig.CPScenes;
import com.bytedance.mobile.cpsdk.CPConfig.ContentType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's example: an app that embeds the SDK. The host's part is the application context,
 * an image file and the INTERNET permission; the rest is the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's shadow grants INTERNET at runtime, as the host's manifest would on a
        // device.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        File image = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // The bitmap is 2x2 ARGB_8888 with four pixels given row by row; PNG is lossless, so
            // compress ignores the quality value of 100.
            Bitmap.createBitmap(new int[] {Color.RED, Color.RED, Color.YELLOW, Color.BLUE}, 2, 2, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        CPConfig config = new CPConfig.Builder().setAppID("10001").setChannel("example")
                .addScene(CPScenes.kCPSceneTypeGeneralPublicChat)
                .addScene(CPScenes.kCPSceneTypeRoleName).build();
        CPManager.init(config, app);
        CPManager manager = CPManager.get();
        // Each string is sent to verifyContent as text in the public-chat scene, one of the two
        // scenes the config adds.
        for (String text : new String[] {"hello everyone", "cheap scam offer"}) {
            System.out.println("verifyContent(\"" + text + "\"): "
                    + manager.verifyContent(text, ContentType.kCPContentTypeText, CPScenes.kCPSceneTypeGeneralPublicChat));
        }
        // The image is passed by its file path, not as bytes, and is vectorized under the
        // role-name scene, the config's other scene.
        byte[] vector = manager.vectorizeContent(image.getPath(), ContentType.kCPContentTypeImage, CPScenes.kCPSceneTypeRoleName);
        // The vector is decoded as US-ASCII, so any byte above 127 prints as the replacement
        // character.
        System.out.println("vectorizeContent(photo.png): " + new String(vector, "US-ASCII"));
    }
}
