/*
 * Exercises PostTwitterActivity's username and password form against the local ReplacementServer,
 * which accepts only tester/secret as set up in TestHelper.startServer and records each TwitPic
 * post and uploaded image. Tests fill the three fields and click post through post(). They then
 * wait on the main looper for the activity to finish, for a field error, or for the retry
 * AlertDialog returned by waitForRetry(). They cover field checks, remembering and forgetting the
 * user name in the KEY_TWITTER preferences, the retry and cancel choices when the server is gone,
 * and TwitPicResponse parsing of ok and fail answers.
 */
package com.peldavio.fattybooth;

import static com.peldavio.fattybooth.TestHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavio.integration.twitpic.TwitPicResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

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
public class PostTwitterActivityTest {
    /**
     * Started and stopped per test; twitPicPosts holds each post's form fields in order, and
     * images maps a post's mediaurl to the uploaded bytes.
     */
    ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestHelper.startServer();
        // A 40 x 60 cyan picture under MORPHED_IMAGE; the upload's length is compared with this
        // file's length below.
        Bitmap bmp = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.CYAN);
        Utils.writeImage(RuntimeEnvironment.getApplication(), PickFeaturePointsActivity.MORPHED_IMAGE, bmp);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Started as ViewMorphActivity starts it. */
    static PostTwitterActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostTwitterActivity.class)
                .putExtra(Utils.KEY_POST_BITMAP, PickFeaturePointsActivity.MORPHED_IMAGE);
        PostTwitterActivity activity = Robolectric.buildActivity(PostTwitterActivity.class, intent).setup().get();
        // There is no enabled button to wait on here, so the looper clock is advanced 500 ms to
        // run any start-up work posted within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    /**
     * The generic findViewById takes its type from the return type, so an id that is not an
     * EditText fails with ClassCastException at the call.
     */
    static EditText field(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * All three fields are set on every call, even to empty strings, so each attempt replaces what
     * the previous one left.
     */
    static void post(PostTwitterActivity a, String user, String password, String message) {
        field(a, R.id.edit_username).setText(user);
        field(a, R.id.edit_password).setText(password);
        field(a, R.id.edit_message).setText(message);
        a.findViewById(R.id.btn_post).performClick();
    }

    /**
     * Returns only once the latest dialog is a showing AlertDialog; otherwise waitUntil fails the
     * test after 30 seconds.
     */
    static AlertDialog waitForRetry() {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void emptyFieldsAreMarkedThenRightCredentialsPostAndAreRemembered() {
        PostTwitterActivity activity = start();
        // An empty user name and an empty password each get a field error, and no dialog opens.
        post(activity, "", "", "胖了");
        assertNotNull(field(activity, R.id.edit_username).getError());
        assertNotNull(field(activity, R.id.edit_password).getError());
        assertNull(ShadowDialog.getLatestDialog());

        // tester/secret is the one account the server was given in startServer.
        post(activity, "tester", "secret", "胖了");
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Map<String, String> sent = mServer.twitPicPosts.get(0);
        assertEquals("tester", sent.get("username"));
        assertEquals("胖了", sent.get("message"));
        byte[] png = mServer.images.get(sent.get("mediaurl"));
        // The upload has the same length as the picture file on disk.
        assertEquals(activity.getFileStreamPath(PickFeaturePointsActivity.MORPHED_IMAGE).length(), png.length);

        // A second start finds the remembered user name: the name field is hidden and the account
        // label shows it.
        PostTwitterActivity again = start();
        assertEquals(View.GONE, field(again, R.id.edit_username).getVisibility());
        assertEquals("tester", ((TextView) again.findViewById(R.id.txt_account_name)).getText().toString());
        assertEquals("the remembered password stays off backups",
                0, again.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
        // Closing the account brings the name field back and removes USERNAME from the
        // preferences.
        again.findViewById(R.id.btn_close_account).performClick();
        assertEquals(View.VISIBLE, field(again, R.id.edit_username).getVisibility());
        assertNull(again.getSharedPreferences(PostTwitterActivity.KEY_TWITTER, 0)
                .getString(PostTwitterActivity.USERNAME, null));
    }

    @Test
    public void wrongPasswordMarksTheUserNameAndForgetsIt() {
        PostTwitterActivity activity = start();
        // The server rejects the wrong password; the app marks the user name field and stays open
        // instead of finishing.
        post(activity, "tester", "wrong", "胖了");
        waitUntil(() -> field(activity, R.id.edit_username).getError() != null);
        assertTrue(mServer.twitPicPosts.isEmpty());
        // After the rejection, both the in-memory user name and the stored one are cleared.
        assertNull(activity.mUsername);
        assertNull(activity.getSharedPreferences(PostTwitterActivity.KEY_TWITTER, 0)
                .getString(PostTwitterActivity.USERNAME, null));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unreachableServerOffersRetry() {
        PostTwitterActivity activity = start();
        // With the server stopped, the post cannot connect and the retry dialog appears.
        mServer.stop();
        post(activity, "tester", "secret", "胖了");
        // The positive button returns to the form: the activity stays open and the name field is
        // visible.
        waitForRetry().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, field(activity, R.id.edit_username).getVisibility());

        // The fields still hold their text, so this click retries with the same credentials; this
        // time the negative button cancels.
        activity.findViewById(R.id.btn_post).performClick();
        waitForRetry().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void twitPicAnswersAreRead() throws Exception {
        // The ok sample has a status attribute and media fields, and isOk is true for it.
        TwitPicResponse ok = TwitPicResponse.parse(new ByteArrayInputStream(("<?xml version=\"1.0\"?>"
                + "<rsp status=\"ok\"><statusid>7</statusid><userid>tester</userid>"
                + "<mediaid>abc</mediaid><mediaurl>http://twitpic.com/abc</mediaurl></rsp>")
                .getBytes(StandardCharsets.UTF_8)));
        assertTrue(ok.isOk());
        // The fail sample uses a stat attribute and an err element; the element's code attribute
        // ends up in errorCode.
        TwitPicResponse fail = TwitPicResponse.parse(new ByteArrayInputStream(
                "<rsp stat=\"fail\"><err code=\"1001\" msg=\"Invalid twitter username or password\" /></rsp>"
                        .getBytes(StandardCharsets.UTF_8)));
        assertFalse(fail.isOk());
        assertEquals("1001", fail.errorCode);
    }
}
