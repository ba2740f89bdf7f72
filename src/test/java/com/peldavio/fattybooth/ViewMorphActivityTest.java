/*
 * Checks ViewMorphActivity, the before/after viewer, together with the file store it writes
 * through FileManager and the main screen grid that lists saved pairs. setUp registers an
 * accelerometer and writes a blue before picture and a red after picture under the names the
 * picking activities use. Tests then open the viewer with those names in the intent, either as a
 * new result or as an already saved pair. They cover saving and numbering pairs, the shake
 * prompt's timing and the shake swap, the control bars, the save, mail and share buttons and their
 * results, and dropping the oldest pair once the store is full.
 */
package com.peldavio.fattybooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewMorphActivityTest {
    /**
     * The application context; files written through it land in the app's private files directory,
     * which fileList() and getFileStreamPath read.
     */
    Context mContext;

    /**
     * A 32 x 48 single-colour bitmap, so reading one pixel tells which picture is shown.
     */
    static Bitmap plain(int color) {
        Bitmap bmp = Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // the device's accelerometer
        shadowOf((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Test two counts exactly these two files, so setUp writes nothing else into the store.
        Utils.writeImage(mContext, PickPictureActivity.FEATURE_SELECTION_IMAGE, plain(Color.BLUE));
        Utils.writeImage(mContext, PickFeaturePointsActivity.MORPHED_IMAGE, plain(Color.RED));
    }

    /** Opened as PickFeaturePointsActivity opens it. */
    ViewMorphActivity openNewResult() {
        // With no KEY_VIEW_BITMAP and no KEY_BITMAP_ALREADY_SAVED, the viewer treats this as a
        // fresh result: it saves the pair and shows the after picture.
        Intent intent = new Intent(mContext, ViewMorphActivity.class)
                .putExtra(Utils.KEY_BEFORE_BITMAP, PickPictureActivity.FEATURE_SELECTION_IMAGE)
                .putExtra(Utils.KEY_AFTER_BITMAP, PickFeaturePointsActivity.MORPHED_IMAGE);
        return Robolectric.buildActivity(ViewMorphActivity.class, intent).setup().get();
    }

    static void shake(float x, float y, float z) {
        // Builds one event for the default accelerometer and hands it straight to the registered
        // listeners, so the assertion right after sees its effect without idling.
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        SensorEvent event = SensorEventBuilder.newBuilder(
                sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { x, y, z }).build();
        shadowOf(sm).sendSensorEventToListeners(event);
    }

    @Test
    public void newResultIsSavedAsTheNextPairShownAfterAndListedBackOnTheMainScreen() {
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        ViewMorphActivity viewer = openNewResult();
        // A new result opens on the after picture; the red pixel confirms it came from
        // MORPHED_IMAGE.
        assertSame(viewer.mBmpAfter, viewer.mCurrentlyShowing);
        assertEquals(Color.RED, viewer.mBmpAfter.getPixel(1, 1));
        // The fresh result is saved as pair 2 in the private files.
        assertTrue(viewer.getFileStreamPath("before_2.jpg").exists());
        assertTrue(viewer.getFileStreamPath("after_2.jpg").exists());

        // Back starts MainScreenActivity with FLAG_ACTIVITY_CLEAR_TOP instead of only finishing
        // the viewer.
        viewer.findViewById(R.id.btn_back).performClick();
        Intent back = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MainScreenActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        main = Robolectric.buildActivity(MainScreenActivity.class, back).setup().get();
        // Rebuilt from that intent, the grid lists six files, with the new pair last at positions
        // 4 and 5.
        assertEquals(6, ((GridView) main.findViewById(R.id.images_grid)).getAdapter().getCount());
        assertEquals("before_2.jpg", main.mFileManager.getFileName(4));
        assertEquals("after_2.jpg", main.mFileManager.getFileName(5));
    }

    @Test
    public void openedFromTheMainScreenSavesNothingAndShowsTheHintedImage() {
        Intent intent = new Intent(mContext, ViewMorphActivity.class)
                .putExtra(Utils.KEY_BEFORE_BITMAP, PickPictureActivity.FEATURE_SELECTION_IMAGE)
                .putExtra(Utils.KEY_AFTER_BITMAP, PickFeaturePointsActivity.MORPHED_IMAGE)
                .putExtra(Utils.KEY_VIEW_BITMAP, Utils.KEY_BEFORE_BITMAP)
                .putExtra(Utils.KEY_BITMAP_ALREADY_SAVED, true);
        // KEY_VIEW_BITMAP picks the before picture and the saved flag stops a save, so only
        // setUp's two files remain.
        ViewMorphActivity viewer = Robolectric.buildActivity(ViewMorphActivity.class, intent).setup().get();
        assertSame(viewer.mBmpBefore, viewer.mCurrentlyShowing);
        assertEquals(2, mContext.fileList().length);
    }

    /** Idles the app until the shake prompt next starts its animation; returns that time. */
    static long nextPrompt(ViewMorphActivity viewer, long limitMillis) {
        // Under Robolectric's looper, idleFor moves SystemClock.uptimeMillis forward 50 ms per
        // step, so the loop ends after limitMillis of virtual time; -1 means the start time never
        // changed.
        long since = viewer.mShakeAnimation.getStartTime();
        long end = SystemClock.uptimeMillis() + limitMillis;
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (viewer.mShakeAnimation.getStartTime() != since) {
                return viewer.mShakeAnimation.getStartTime();
            }
        }
        return -1;
    }

    @Test
    public void promptsComeBackWithGrowingDelayAndShakeSwapsOncePerSecond() throws Exception {
        ActivityController<ViewMorphActivity> controller = Robolectric.buildActivity(
                ViewMorphActivity.class, new Intent(mContext, ViewMorphActivity.class)
                        .putExtra(Utils.KEY_BEFORE_BITMAP, PickPictureActivity.FEATURE_SELECTION_IMAGE)
                        .putExtra(Utils.KEY_AFTER_BITMAP, PickFeaturePointsActivity.MORPHED_IMAGE)).create();
        // The first expected delay is counted from this time, taken right after create.
        long last = SystemClock.uptimeMillis();
        ViewMorphActivity viewer = controller.start().resume().visible().get();
        assertEquals(View.INVISIBLE, viewer.mShakePrompt.getVisibility());
        // Each wait is half again the one before, truncated and capped: 5000, 7500, 11250, 16875,
        // 25312 (from 25312.5), then 30000 twice; each must match within 40 ms.
        for (long delay : new long[] { 5000, 7500, 11250, 16875, 25312, 30000, 30000 }) {
            long shown = nextPrompt(viewer, 40000);
            assertEquals(delay, shown - last, 40);
            last = shown;
        }

        // 1.5 g on the z axis alone is not a shake, while 1.7 g is, so the threshold lies between
        // the two.
        shake(0, 0, 1.5f * SensorManager.STANDARD_GRAVITY);
        assertSame("a gentle move is no shake", viewer.mBmpAfter, viewer.mCurrentlyShowing);
        shake(0, 0, 1.7f * SensorManager.STANDARD_GRAVITY);
        assertSame(viewer.mBmpBefore, viewer.mCurrentlyShowing);
        // 20 m/s² along x, about 2 g, comes within the same second as the last swap and is
        // ignored.
        shake(20, 0, 0);
        assertSame("two shakes within a second swap once", viewer.mBmpBefore, viewer.mCurrentlyShowing);
        Thread.sleep(1100); // the listener reads the wall clock
        shake(20, 0, 0);
        assertSame(viewer.mBmpAfter, viewer.mCurrentlyShowing);

        // Once the viewer has been shaken, a full 60 s of virtual time passes with no new prompt.
        assertEquals("no prompt after the first shake", -1, nextPrompt(viewer, 60000));

        controller.pause().stop().restart().start().resume(); // back from a share screen
        // Shaking still works after the restart cycle: one second later, the next shake swaps back
        // to the before picture.
        Thread.sleep(1100);
        shake(20, 0, 0);
        assertSame("shaking still swaps", viewer.mBmpBefore, viewer.mCurrentlyShowing);
    }

    @Test
    public void controlsTapSaveMailAndShare() {
        ViewMorphActivity viewer = openNewResult();
        ShadowActivity shadow = shadowOf(viewer);
        long t = SystemClock.uptimeMillis();
        View image = viewer.findViewById(R.id.image_view);
        // The first tap hides the control bars and starts the top bar's slide-up; the second tap
        // shows them again with the bottom bar's slide-up.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(viewer.mShowingControlBars);
        assertSame(viewer.mTopSlideUp, viewer.mTopBar.getAnimation());
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(viewer.mShowingControlBars);
        assertSame(viewer.mBottomSlideUp, viewer.mBottomBar.getAnimation());

        // Save reports success with a toast.
        viewer.findViewById(R.id.btn_save).performClick();
        assertEquals(viewer.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());

        // With external storage removed, mail is refused with a toast and no activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        viewer.findViewById(R.id.btn_gmail).performClick();
        assertEquals(viewer.getString(R.string.need_sd_send_email), ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Once storage is mounted again, mail opens a chooser around a SEND of image/jpeg whose
        // stream points at a non-empty file.
        viewer.findViewById(R.id.btn_gmail).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(stream.getPath()).length() > 0);

        // Each row holds a button id, the expected request code and the success string; targets
        // holds the activity each button should open, at the same index.
        int[][] shares = { { R.id.btn_facebook, ViewMorphActivity.REQ_POST_FACEBOOK, R.string.post_fb_sucess },
                { R.id.btn_twitter, ViewMorphActivity.REQ_POST_TWITTER, R.string.post_twitter_success } };
        Class<?>[] targets = { PostFacebookActivity.class, PostTwitterActivity.class };
        for (int i = 0; i < shares.length; i++) {
            viewer.findViewById(shares[i][0]).performClick();
            ShadowActivity.IntentForResult post = shadow.getNextStartedActivityForResult();
            // ShadowActivity also lists the same start among plain started activities; popping it
            // keeps later getNextStartedActivity calls from returning it.
            shadow.getNextStartedActivity();
            assertEquals(targets[i].getName(), post.intent.getComponent().getClassName());
            assertEquals(shares[i][1], post.requestCode);
            assertEquals(PickFeaturePointsActivity.MORPHED_IMAGE, post.intent.getStringExtra(Utils.KEY_POST_BITMAP));
            ShadowToast.reset();
            // A cancelled result shows no toast; ShadowToast.reset clears the earlier toast so
            // that the null check counts.
            shadow.receiveResult(post.intent, Activity.RESULT_CANCELED, null);
            assertNull(ShadowToast.getLatestToast());
            viewer.findViewById(shares[i][0]).performClick();
            // A second click followed by an OK result shows that share's success toast.
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            shadow.getNextStartedActivity();
            assertEquals(viewer.getString(shares[i][2]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void saveResultTakesTheNextIndexAndDropsTheOldestPairPastTheLimit() {
        // Three pairs numbered 8 to 10 are written before FileManager reads the store.
        for (int i = 8; i <= 10; i++) {
            Utils.writeImage(mContext, "before_" + i + ".jpg", plain(Color.BLUE));
            Utils.writeImage(mContext, "after_" + i + ".jpg", plain(Color.RED));
        }
        FileManager files = new FileManager(mContext);
        files.refresh();
        List<String> sorted = new ArrayList<>();
        for (int i = 0; i < files.getBitmaps().size(); i++) {
            sorted.add(files.getFileName(i));
        }
        // Pairs come back in numeric order, before then after; 10 follows 9 even though, as
        // strings, before_10 would sort ahead of before_8.
        assertArrayEquals(new String[] { "before_8.jpg", "after_8.jpg", "before_9.jpg", "after_9.jpg",
                "before_10.jpg", "after_10.jpg" }, sorted.toArray());

        // The next index is one past the highest, 11; the store now holds four pairs and pair 8
        // stays.
        files.saveResult(plain(Color.BLUE), plain(Color.RED));
        assertTrue(mContext.getFileStreamPath("after_11.jpg").exists());
        assertTrue(mContext.getFileStreamPath("before_8.jpg").exists());
        // A fifth pair, 12, pushes out the oldest pair, 8; the four pairs left, eight files, match
        // LIMIT.
        files.saveResult(plain(Color.BLUE), plain(Color.RED));
        assertFalse("oldest pair dropped", mContext.getFileStreamPath("before_8.jpg").exists());
        assertFalse(mContext.getFileStreamPath("after_8.jpg").exists());
        assertTrue(mContext.getFileStreamPath("before_12.jpg").exists());
        files.refresh();
        assertEquals(FileManager.LIMIT, files.getBitmaps().size());
    }
}
