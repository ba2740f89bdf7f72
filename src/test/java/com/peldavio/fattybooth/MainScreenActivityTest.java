/*
 * Drives MainScreenActivity under Robolectric. On first start it writes sample before and after
 * pairs to the app's files and shows them in the grid. A cell tap opens ViewMorphActivity on its
 * pair, the start button opens PickPictureActivity, and help opens an about dialog whose message
 * must stand out from what lies behind it.
 */
package com.peldavio.fattybooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityTest {

    @Test
    public void firstStartWritesAndShowsThePairsAndASecondStartKeepsThem() {
        MainScreenActivity activity = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.images_grid);
        // Two sample pairs, so four cells.
        assertEquals(4, grid.getAdapter().getCount());
        List<Bitmap> shown = activity.mFileManager.getBitmaps();
        // before and after images look different: the placeholders' corner colours
        assertNotEquals(shown.get(0).getPixel(1, 1), shown.get(1).getPixel(1, 1));
        // Cells alternate before and after, with pair i at positions 2i and 2i + 1.
        assertEquals("before_0", activity.mFileManager.getFileName(0));
        assertEquals("after_0", activity.mFileManager.getFileName(1));
        assertEquals("before_1", activity.mFileManager.getFileName(2));
        assertEquals("after_1", activity.mFileManager.getFileName(3));

        File before0 = new File(activity.getFilesDir(), "before_0");
        // With before_0 deleted, a second start leaves it missing, so the pairs are not rewritten
        // just because one file is gone.
        assertTrue(before0.delete());
        Robolectric.buildActivity(MainScreenActivity.class).setup();
        assertTrue("a second start writes nothing", !before0.exists());
    }

    @Test
    public void tapOnAnOddCellOpensTheViewerOnItsPairShowingAfter() {
        MainScreenActivity activity = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.images_grid);
        // Position 3 is odd, so it is pair 3 / 2 = 1, opened on its after image.
        grid.performItemClick(null, 3, 3);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewMorphActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("before_1", next.getStringExtra(Utils.KEY_BEFORE_BITMAP));
        assertEquals("after_1", next.getStringExtra(Utils.KEY_AFTER_BITMAP));
        assertEquals(Utils.KEY_AFTER_BITMAP, next.getStringExtra(Utils.KEY_VIEW_BITMAP));
        assertTrue(next.getBooleanExtra(Utils.KEY_BITMAP_ALREADY_SAVED, false));

        // getNextStartedActivity above took the viewer intent off the queue, so the next one is
        // the picker's.
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals(PickPictureActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpButtonOpensTheAboutDialog() {
        MainScreenActivity activity = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        activity.findViewById(R.id.btn_help).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.help_about),
                shadowOf(dialog).getTitle().toString());

        // the message is drawn in its own colour over the dialog: it must stand out from it
        TextView message = (TextView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        // Running the main looper lets the dialog lay out; with a zero size, createBitmap would
        // throw.
        shadowOf(Looper.getMainLooper()).idle();
        View window = dialog.getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        int[] at = new int[2];
        message.getLocationInWindow(at);
        // Mean luminance, from 0 to 1, of the drawn pixels under the message, glyphs included, in
        // window coordinates.
        float sum = 0;
        for (int y = at[1]; y < at[1] + message.getHeight(); y++) {
            for (int x = at[0]; x < at[0] + message.getWidth(); x++) {
                sum += Color.luminance(drawn.getPixel(x, y));
            }
        }
        float behind = sum / (message.getWidth() * message.getHeight());
        // A gap over 0.5 asks for strong contrast: white text at 1.0 over a mean of 0.3 passes
        // with 0.7, while grey on grey fails.
        assertTrue("message readable", Math.abs(Color.luminance(message.getCurrentTextColor()) - behind) > 0.5f);
    }
}
