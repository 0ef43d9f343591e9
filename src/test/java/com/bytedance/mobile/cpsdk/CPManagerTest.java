/*
 * Robolectric tests for the content manager and the GIF decoder. Before each test the manager is
 * initialised with app id 7 and the two general chat scenes. Configuration, native init and text
 * verdicts are checked, and vectorize output is checked as ASCII text of size and colour per
 * sampled frame. The GIF cases use small files built by the gif helper below, plus one encoded by
 * ImageIO.
 */
package com.bytedance.mobile.cpsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import com.bytedance.mobile.cpsdk.CPConfig.CPScenes;
import com.bytedance.mobile.cpsdk.CPConfig.CPVerrificationResult;
import com.bytedance.mobile.cpsdk.CPConfig.ContentType;
import com.bytedance.mobsec.matrix.MSContextHolder;
import com.bytedance.mobsec.matrix.MSJavaCppBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CPManagerTest {
    /**
     * These are indices into the helper GIF's global table, not colours.
     */
    private static final int RED = 0, GREEN = 1, BLUE = 2;
    private CPManager manager;
    private File dir;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        CPManager.init(new CPConfig.Builder().setAppID("7")
                .addScene(CPScenes.kCPSceneTypeGeneralPublicChat)
                .addScene(CPScenes.kCPSceneTypeGeneralPrivateChat).build(), app);
        manager = CPManager.get();
        dir = app.getCacheDir();
    }

    @Test
    public void configBuilderFlattensForNative() {
        CPConfig config = new CPConfig.Builder().setAppID(" 7 ").setChannel("store").setDeviceID(null)
                .setSecssionID("s").addScene(CPScenes.kCPSceneTypeRoleName).build();
        // The expected array shows the order: trimmed app id, channel, device id with null as "",
        // session, then the role-name scene as "4".
        assertArrayEquals(new String[] {"7", "store", "", "s", "4"}, config.toNativeValue());
        // A null app id is rejected at build time.
        assertThrows(IllegalArgumentException.class, () -> new CPConfig.Builder().setAppID(null).build());
    }

    @Test
    public void initLoadsNativeAndHoldsContext() {
        assertSame(manager.getContext(), MSContextHolder.get().getContext());
        String[] config = new CPConfig.Builder().setAppID("7").build().toNativeValue();
        assertEquals(true, MSJavaCppBridge.invokeCppFun(CPManagerUtils.CPManagerAPI.init, config));
        config[0] = "";
        // Blanking the app id makes the native init call return false.
        assertEquals(false, MSJavaCppBridge.invokeCppFun(CPManagerUtils.CPManagerAPI.init, config));
    }

    @Test
    public void verifyContentMapsTextVerdicts() {
        CPScenes scene = CPScenes.kCPSceneTypeGeneralPublicChat;
        assertEquals(CPVerrificationResult.CPVerificationResultReject,
                manager.verifyContent("this is a scam", ContentType.kCPContentTypeText, scene));
        assertEquals(CPVerrificationResult.CPVerificationResultSelf,
                manager.verifyContent("add me on WeChat", ContentType.kCPContentTypeText, scene));
        // "scampi" passes, so "scam" is not matched inside a longer word.
        assertEquals(CPVerrificationResult.CPVerificationResultPass,
                manager.verifyContent("scampi for dinner", ContentType.kCPContentTypeText, scene));
    }

    @Test
    public void verifyContentPassesWithoutAsking() {
        // Empty text, a scene not given in setUp and image content all pass verifyContent.
        // vectorizeContent returns null for a scene not given in setUp.
        assertEquals(CPVerrificationResult.CPVerificationResultPass,
                manager.verifyContent("", ContentType.kCPContentTypeText, CPScenes.kCPSceneTypeGeneralPublicChat));
        assertEquals(CPVerrificationResult.CPVerificationResultPass,
                manager.verifyContent("scam", ContentType.kCPContentTypeText, CPScenes.kCPSceneTypeRoleName));
        assertEquals(CPVerrificationResult.CPVerificationResultPass,
                manager.verifyContent("scam", ContentType.kCPContentTypeImage, CPScenes.kCPSceneTypeGeneralPublicChat));
        assertNull(manager.vectorizeContent("x.png", ContentType.kCPContentTypeImage, CPScenes.kCPSceneTypeRoleName));
    }

    @Test
    public void vectorizeImageSamplesFrames() throws IOException {
        File png = new File(dir, "a.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(new int[] {Color.RED, Color.BLUE}, 2, 1, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Red and blue average to 127 = 0x7F in red and blue, with green 0. A missing file gives
        // an empty string.
        assertEquals("2x1 #7F007F", vectorize(png, ContentType.kCPContentTypeImage));
        assertEquals("", vectorize(new File(dir, "missing.png"), ContentType.kCPContentTypeImage));

        File gif = new File(dir, "a.gif");
        // The second frame paints one green pixel over the red canvas. Its average of 8 pixels is
        // red 7 * 255 / 8 = 223 = 0xDF and green 255 / 8 = 31 = 0x1F, both truncated.
        Files.write(gif.toPath(), gif(4, 2, frame(0, 0, 4, 2, 0, -1, RED, RED, RED, RED, RED, RED, RED, RED),
                frame(0, 0, 1, 1, 0, -1, GREEN), frame(0, 0, 4, 2, 0, -1, BLUE, BLUE, BLUE, BLUE, BLUE, BLUE, BLUE, BLUE)));
        assertEquals("4x2 #FF0000;4x2 #DF1F00;4x2 #0000FF", vectorize(gif, ContentType.kCPContentTypeImage));

        // processOnImage also takes a bitmap directly and returns the same text as bytes.
        byte[] one = CPManagerUtils.processOnImage(Bitmap.createBitmap(new int[] {Color.GREEN}, 1, 1,
                Bitmap.Config.ARGB_8888), ContentType.kCPContentTypeImage, CPScenes.kCPSceneTypeGeneralPublicChat);
        assertEquals("1x1 #00FF00", new String(one, StandardCharsets.US_ASCII));
    }

    @Test
    public void vectorizeVideoSamplesTenTimes() {
        String path = new File(dir, "a.mp4").getPath();
        // The duration is 1000 ms; frame times are in microseconds, so 900000 is 900 ms. A path
        // with no registered metadata gives an empty string.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(new int[] {Color.RED}, 1, 1, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addFrame(path, 900000, Bitmap.createBitmap(new int[] {Color.BLUE}, 1, 1, Bitmap.Config.ARGB_8888));
        assertEquals("1x1 #FF0000;1x1 #0000FF", vectorize(new File(path), ContentType.kCPContentTypeVideo));
        assertEquals("", vectorize(new File(dir, "silent.mp4"), ContentType.kCPContentTypeVideo));
    }

    @Test
    public void gifFramesComposite() throws IOException {
        // Frame 1 has transparent index BLUE, so pixel 0 keeps RED and pixel 1 turns GREEN. Its
        // disposal 2 fills with 0 because a transparent index is set, and frame 2 repaints all of
        // it. Frame 3 has no transparent index, so its disposal fills white, and frame 4 paints
        // only x = 1.
        GifImageHelper helper = new GifImageHelper();
        // a transparent pixel keeps the previous frame's, disposal 2 restores the background (white)
        helper.read(new ByteArrayInputStream(gif(2, 1, frame(0, 0, 2, 1, 0, -1, RED, RED),
                frame(0, 0, 2, 1, 2, BLUE, BLUE, GREEN), frame(0, 0, 2, 1, 0, -1, BLUE, BLUE),
                frame(0, 0, 2, 1, 2, -1, GREEN, GREEN), frame(1, 0, 1, 1, 0, -1, BLUE))));
        assertEquals(5, helper.getFrameCount());
        assertEquals(Color.RED, helper.getFrame(1).getPixel(0, 0));
        assertEquals(Color.GREEN, helper.getFrame(1).getPixel(1, 0));
        assertEquals(Color.WHITE, helper.getFrame(4).getPixel(0, 0));
        assertEquals(Color.BLUE, helper.getFrame(4).getPixel(1, 0));

        // Three bytes are too few for the six-byte signature.
        assertThrows(IOException.class, () -> new GifImageHelper().read(new ByteArrayInputStream("PNG".getBytes())));
        byte[] cut = gif(2, 1, frame(0, 0, 2, 1, 0, -1, RED, RED));
        // The last four bytes are the two data bytes, the zero terminator and the trailer, so the
        // read ends inside the frame's only sub-block.
        assertThrows(IOException.class, () -> new GifImageHelper().read(new ByteArrayInputStream(cut, 0, cut.length - 4)));
    }

    @Test
    public void gifDecodesGrowingLzwCodesAndInterlace() throws IOException {
        // A 37x23 image with many colours makes the LZW code size grow. The check compares against
        // ImageIO's own decoding of the same bytes, so colour reduction by the writer does not
        // matter.
        BufferedImage image = new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 23; y++) {
            for (int x = 0; x < 37; x++) {
                image.setRGB(x, y, ((x * 7) % 255) << 16 | ((y * 11) % 255) << 8 | ((x * y) % 3) * 100);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        GifImageHelper helper = new GifImageHelper();
        helper.read(new ByteArrayInputStream(out.toByteArray()));
        BufferedImage expected = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        for (int y = 0; y < 23; y++) {
            for (int x = 0; x < 37; x++) {
                assertEquals(expected.getRGB(x, y), helper.getFrame(0).getPixel(x, y));
            }
        }
    }

    private String vectorize(File file, ContentType type) {
        return new String(manager.vectorizeContent(file.getPath(), type, CPScenes.kCPSceneTypeGeneralPrivateChat),
                StandardCharsets.US_ASCII);
    }

    /**
     * The varargs only make frame specs read as one list.
     */
    private static int[] frame(int... spec) {
        return spec;
    }

    /**
     * A GIF whose global table is red, green, blue, white (background); each frame is left, top,
     * width, height, disposal, transparent index or -1, then its pixels, each coded after a clear
     * code so that the code size stays 3.
     */
    private static byte[] gif(int width, int height, int[]... frames) {
        // Width and height keep their low byte only, so they must stay below 256.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("GIF89a".getBytes(StandardCharsets.US_ASCII));
        // 0x81 flags a global table of 2 << 1 = 4 entries, with background index 3 and aspect 0;
        // twelve colour bytes follow.
        out.writeBytes(new byte[] {(byte) width, 0, (byte) height, 0, (byte) 0x81, 3, 0,
                (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255});
        for (int[] f : frames) {
            // Each frame gets a graphic control extension (size 4, disposal << 2 plus transparent
            // flag, zero delay, index, terminator). It is followed by an image descriptor with no
            // local table, no interlace, and LZW minimum code size 2, so clear is 4 and end is 5.
            out.writeBytes(new byte[] {0x21, (byte) 0xf9, 4, (byte) (f[4] << 2 | (f[5] >= 0 ? 1 : 0)), 0, 0, (byte) f[5], 0,
                    0x2c, (byte) f[0], 0, (byte) f[1], 0, (byte) f[2], 0, (byte) f[3], 0, 0, 2});
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int bits = 0, count = 0;
            for (int i = 6; i <= f.length; i++) {
                // Each pixel is a clear code then its index, both 3 bits: RED gives 4 and BLUE
                // gives 4 | 2 << 3 = 20. Clearing before each literal keeps next at 6, so the code
                // size never grows. End code 5 follows the last pixel.
                int codes = i < f.length ? 4 | f[i] << 3 : 5;
                bits |= codes << count;
                // Whole bytes are written low bits first, matching the decoder's packing.
                for (count += i < f.length ? 6 : 3; count >= 8; count -= 8, bits >>>= 8) {
                    data.write(bits);
                }
            }
            // The partial last byte is flushed. The length goes out as one byte, so the coded data
            // must stay within 255 bytes.
            data.write(bits);
            out.write(data.size());
            out.writeBytes(data.toByteArray());
            out.write(0);
        }
        out.write(0x3b);
        return out.toByteArray();
    }
}
