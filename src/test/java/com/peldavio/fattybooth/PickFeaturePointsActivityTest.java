/*
 * Feeds PickFeaturePointsActivity a checkered picture stored where PickPictureActivity leaves it,
 * drags the chin marker with synthetic touches and presses next. It then checks where the markers
 * ended and that the top bar slides up while dragging and down after. It also checks that
 * ViewMorphActivity is started on the stored and morphed images, and that the morph changed the
 * picture near the chin but nothing above the eyes.
 */
package com.peldavio.fattybooth;

import static com.peldavio.fattybooth.TestHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.peldavio.fattybooth.view.PickFeatureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PickFeaturePointsActivityTest {

    /**
     * One event whose down and event times match, at one point with no meta state; it is recycled
     * because obtain takes it from a pool.
     */
    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Sum of the channel gaps, from 0 to 765, with alpha ignored; the two checker colours differ
     * by 170 + 150 + 130 = 450.
     */
    static int difference(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    @Test
    public void dragMarkersThenNextMorphsTheLowerFace() {
        // a checked picture of screen size, as PickPictureActivity hands it on
        int w = 320, h = 470;
        Bitmap source = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // An 8-pixel checker turns any shift of a few pixels into colour flips that difference can
        // see, where a plain picture would look unchanged after the warp.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                source.setPixel(x, y, ((x / 8 + y / 8) % 2 == 0) ? Color.rgb(230, 190, 160) : Color.rgb(60, 40, 30));
            }
        }
        Utils.writeImage(RuntimeEnvironment.getApplication(), PickPictureActivity.FEATURE_SELECTION_IMAGE, source);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickFeaturePointsActivity.class)
                .putExtra(Utils.KEY_BEFORE_BITMAP, PickPictureActivity.FEATURE_SELECTION_IMAGE);
        PickFeaturePointsActivity activity =
                Robolectric.buildActivity(PickFeaturePointsActivity.class, intent).setup().get();
        assertEquals(w, activity.mDisplayWidth);
        PickFeatureView picker = activity.findViewById(R.id.feature_picker);
        PointF chin = picker.getPtChin();
        assertEquals(new PointF(160, 395), chin);

        // Touching 10 pixels above and 3 right of the chin grabs it. The move of 10 up carries the
        // chin from 395 to 385 while x stays 160, so the marker follows the drag, not the finger.
        touch(picker, MotionEvent.ACTION_DOWN, 163, 385);
        assertEquals(View.VISIBLE, picker.getChildAt(0).getVisibility());
        assertSame(activity.mAnimSlideUp, activity.mTopBar.getAnimation());
        touch(picker, MotionEvent.ACTION_MOVE, 163, 375);
        touch(picker, MotionEvent.ACTION_UP, 163, 375);
        assertEquals(new PointF(160, 385), chin);
        // The mouth is expected at 335, 50 above the moved chin.
        assertEquals(new PointF(160, 335), picker.getPtMouth());
        assertEquals(View.GONE, picker.getChildAt(0).getVisibility());
        assertSame(activity.mAnimSlideDown, activity.mTopBar.getAnimation());

        activity.findViewById(R.id.btn_next).performClick();
        // The morph finishes off the main thread, so this polls until the start is queued.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewMorphActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PickPictureActivity.FEATURE_SELECTION_IMAGE, next.getStringExtra(Utils.KEY_BEFORE_BITMAP));
        assertEquals(PickFeaturePointsActivity.MORPHED_IMAGE, next.getStringExtra(Utils.KEY_AFTER_BITMAP));

        Bitmap before = Utils.readImage(activity, PickPictureActivity.FEATURE_SELECTION_IMAGE);
        Bitmap after = Utils.readImage(activity, PickFeaturePointsActivity.MORPHED_IMAGE);
        assertEquals(w, after.getWidth());
        int farChanged = 0, nearChanged = 0;
        // Every fourth pixel starting from 2: 80 columns by 117 rows.
        for (int y = 2; y < h; y += 4) {
            for (int x = 2; x < w; x += 4) {
                // A threshold of 60 lets small resampling noise pass, while a checker flip of 450
                // counts.
                boolean changed = difference(before.getPixel(x, y), after.getPixel(x, y)) > 60;
                boolean far = y < 200; // above the eyes

                if (changed && far) {
                    farChanged++;
                } else if (changed && y > 330 && y < 430 && x > 100 && x < 220) {
                    nearChanged++;
                }
            }
        }
        // Nothing changes above y = 200, matching computeMap's zero push at and above the template
        // eyes.
        assertEquals(0, farChanged);
        assertTrue("changed around the chin: " + nearChanged, nearChanged > 100);
        assertNotSame(before.getPixel(160, 420), after.getPixel(160, 420));
    }
}
