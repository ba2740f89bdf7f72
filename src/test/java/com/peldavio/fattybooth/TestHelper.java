package com.peldavio.fattybooth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;

/** Waits for the app's worker threads, and makes the pictures the tests hand in. */
final class TestHelper {
    private TestHelper() {
    }

    /** Runs the main looper until the condition holds (worker threads post back to it). */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** The test photo with a face (cut from a photo in Debian's opencv-doc). */
    static File facePhoto(File dir) throws Exception {
        File f = new File(dir, "face.jpg");
        try (InputStream in = TestHelper.class.getResourceAsStream("/face.jpg")) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    /** A plain picture of one colour, with no face in it. */
    static File plainPicture(File dir, int width, int height, int color) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        File f = new File(dir, "plain_" + width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Starts the replacement server and points the app's HTTP proxy at it. */
    static ReplacementServer startServer() throws Exception {
        ReplacementServer server = new ReplacementServer(0, Map.of("tester", "secret"));
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }
}
