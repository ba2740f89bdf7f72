/*
 * Drives PostFacebookActivity under Robolectric against a local ReplacementServer, which
 * TestHelper.startServer places behind the HTTP proxy settings, and checks sign-in, posting,
 * session restore and failure handling. Each test starts the activity through start(), which
 * blocks until the post button is enabled. It then acts on views and reads what reached
 * Facebook.sSignIns, AsyncFacebookRunner.FEED and the server's images map. setUp resets those
 * static values and writes a fresh morphed picture, so each test counts sign-ins from zero and
 * starts with an empty feed.
 */
package com.peldavio.fattybooth;

import static com.peldavio.fattybooth.TestHelper.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class PostFacebookActivityTest {
    /**
     * Started for each test in setUp and stopped in tearDown; its images map is looked up by the
     * picture URL that appears in the posted feed entry.
     */
    ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestHelper.startServer();
        // Both are static, so they are reset here for the sign-in counts and the empty-feed checks
        // to hold within a single test.
        Facebook.sSignIns = 0;
        AsyncFacebookRunner.FEED.clear();
        // A 40 x 60 magenta bitmap saved under MORPHED_IMAGE, the name start() passes in
        // KEY_POST_BITMAP as the picture to post.
        Bitmap bmp = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.MAGENTA);
        Utils.writeImage(RuntimeEnvironment.getApplication(), PickFeaturePointsActivity.MORPHED_IMAGE, bmp);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Started as ViewMorphActivity starts it, and signed in. */
    static PostFacebookActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostFacebookActivity.class)
                .putExtra(Utils.KEY_POST_BITMAP, PickFeaturePointsActivity.MORPHED_IMAGE);
        PostFacebookActivity activity = Robolectric.buildActivity(PostFacebookActivity.class, intent).setup().get();
        // An enabled post button marks the end of sign-in or session restore; waitUntil keeps
        // running the main looper while worker threads finish.
        waitUntil(() -> activity.findViewById(R.id.btn_post).isEnabled());
        return activity;
    }

    static String accountName(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txt_account_name)).getText().toString();
    }

    @Test
    public void signInPostPictureAndMessageThenRestoreAndCloseTheAccount() {
        PostFacebookActivity activity = start();
        assertEquals(1, Facebook.sSignIns);
        assertEquals(Facebook.sUserName, accountName(activity));

        ((EditText) activity.findViewById(R.id.edit_message)).setText("我变肥了");
        // The message set above is non-ASCII, so the feed check below shows the text reaches the
        // post unchanged.
        activity.findViewById(R.id.btn_post).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The first feed entry carries both the message and the URL under which the server stored
        // the uploaded picture.
        Bundle post = AsyncFacebookRunner.FEED.get(0);
        assertEquals("我变肥了", post.getString("message"));
        String picture = post.getString("picture");
        assertTrue(picture + " held by the server", mServer.images.containsKey(picture));
        byte[] jpeg = mServer.images.get(picture);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the picture is uploaded as JPEG.
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, new byte[] { jpeg[0], jpeg[1] });

        // the next start restores the saved session
        PostFacebookActivity again = start();
        // Still one sign-in: the second start reuses the session saved by the first instead of
        // signing in again.
        assertEquals(1, Facebook.sSignIns);
        assertEquals(Facebook.sUserName, accountName(again));
        SharedPreferences prefs = again.getSharedPreferences(PostFacebookActivity.KEY_FB, 0);
        String firstToken = prefs.getString(PostFacebookActivity.TOKEN, null);

        // Closing the account leads to a fresh sign-in; the wait ends once posting is enabled and
        // the user name shows again.
        again.findViewById(R.id.btn_close_account).performClick();
        waitUntil(() -> again.findViewById(R.id.btn_post).isEnabled()
                && accountName(again).equals(Facebook.sUserName));
        assertEquals(2, Facebook.sSignIns);
        // The second sign-in stores a different token under the same preferences key.
        assertFalse(firstToken.equals(prefs.getString(PostFacebookActivity.TOKEN, null)));
    }

    @Test
    public void uploadFailureOffersRetryAndNoCancels() {
        PostFacebookActivity activity = start();
        // Stopping the server after sign-in leaves the session in place, so only the upload fails.
        mServer.stop();
        activity.findViewById(R.id.btn_post).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // A failed upload puts nothing in the feed.
        assertTrue(AsyncFacebookRunner.FEED.isEmpty());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs what the button click posted to the main looper before checking that the activity
        // finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void closedSessionIsClearedAndARequestWithoutOneFails() {
        PostFacebookActivity activity = start();
        // clearSession removes both saved keys, after which restoreSession reports false.
        activity.clearSession();
        SharedPreferences prefs = activity.getSharedPreferences(PostFacebookActivity.KEY_FB, 0);
        assertNull(prefs.getString(PostFacebookActivity.TOKEN, null));
        assertNull(prefs.getString(PostFacebookActivity.USER_NAME, null));
        assertFalse(activity.restoreSession());

        // Posting with no session shows an AlertDialog and leaves the feed empty.
        activity.postToWall("http://i.imgur.com/none.jpg");
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AsyncFacebookRunner.FEED.isEmpty());
    }
}
