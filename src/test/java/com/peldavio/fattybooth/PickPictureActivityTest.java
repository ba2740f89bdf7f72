/*
 * Runs PickPictureActivity through each way of getting a picture: browsing the gallery, shooting
 * with the in-app camera, and the cases with no face, an unreadable file or no SD card. browse
 * answers the gallery request as if the user chose a picture. The wait helpers poll, since the
 * work ends later in either a start of PickFeaturePointsActivity or the no-face dialog. Further
 * tests check the EXIF turn of camera shots, ExifWrapper's angle table, and the sizes chosen for
 * detection and for the selection crop.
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
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.peldavio.fattybooth.view.CameraView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickPictureActivityTest {
    PickPictureActivity mActivity;
    ShadowActivity mShadow;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(PickPictureActivity.class).setup().get();
        mShadow = shadowOf(mActivity);
    }

    void browse(Uri picture) {
        mActivity.findViewById(R.id.btn_browse).performClick();
        Intent pick = mShadow.getNextStartedActivityForResult().intent;
        assertEquals("the user's photos", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The launch sits in both the for-result queue and the plain started queue; taking it from
        // both keeps later peeks from seeing it again.
        assertEquals(Intent.ACTION_PICK, mShadow.getNextStartedActivity().getAction());
        // Answers as the gallery would, with RESULT_OK and the chosen Uri as data.
        mShadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
    }

    Intent waitForFeatureSelection() {
        waitUntil(() -> mShadow.peekNextStartedActivity() != null);
        Intent next = mShadow.getNextStartedActivity();
        assertEquals(PickFeaturePointsActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    AlertDialog waitForNotFoundDialog() {
        // Only a showing AlertDialog counts, the form the no-face question takes.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void browsedFaceIsFoundAndCroppedAroundIt() throws Exception {
        browse(Uri.fromFile(TestHelper.facePhoto(mActivity.getCacheDir())));
        Intent next = waitForFeatureSelection();

        assertEquals(PickPictureActivity.FEATURE_SELECTION_IMAGE,
                next.getStringExtra(Utils.KEY_BEFORE_BITMAP));
        Bitmap handed = Utils.readImage(mActivity, PickPictureActivity.FEATURE_SELECTION_IMAGE);
        // The picture handed on is exactly screen size. The face rect, given as left, top, right,
        // bottom, lies within it and is about IDEAL_RECT_WIDTH wide, give or take 5.
        assertEquals(mActivity.mDisplayWidth, handed.getWidth());
        assertEquals(mActivity.mDisplayHeight, handed.getHeight());
        int[] r = next.getIntArrayExtra(Utils.KEY_FACE_RECT);
        Rect face = new Rect(r[0], r[1], r[2], r[3]);
        assertTrue(face + " inside the image",
                new Rect(0, 0, handed.getWidth(), handed.getHeight()).contains(face));
        // scaled so the face is about IDEAL_RECT_WIDTH wide
        assertEquals(PickPictureActivity.IDEAL_RECT_WIDTH, face.width(), 5);
    }

    @Test
    public void noFaceAsksAndContinuesWithACentreCropOrDrops() throws Exception {
        Uri plain = Uri.fromFile(TestHelper.plainPicture(mActivity.getCacheDir(), 400, 600, Color.GRAY));
        browse(plain);
        // Yes continues without a face rect.
        waitForNotFoundDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = waitForFeatureSelection();
        assertNull(next.getIntArrayExtra(Utils.KEY_FACE_RECT));

        browse(plain);
        waitForNotFoundDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The No click's work is posted, so the looper must run before the checks: the source Uri
        // is dropped and nothing is started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(mActivity.mSourceImageUri);
        assertNull(mShadow.getNextStartedActivity());
    }

    @Test
    public void unreadablePictureShowsTheErrorToast() {
        // A file that isn't there yields the error toast and no next screen.
        browse(Uri.fromFile(new File(mActivity.getCacheDir(), "missing.jpg")));
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("操作出错"));
        assertNull(mShadow.getNextStartedActivity());
    }

    @Test
    public void cameraButtonIsAnsweredByTheInAppCamera() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mActivity.findViewById(R.id.btn_camera).performClick();
        // The capture request carries CAMERA_PICTURE and an EXTRA_OUTPUT Uri that the camera must
        // write to.
        ShadowActivity.IntentForResult capture = mShadow.getNextStartedActivityForResult();
        mShadow.getNextStartedActivity();
        assertEquals(PickPictureActivity.CAMERA_PICTURE, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);

        // The package's own CameraPictureActivity resolves the capture intent; it is then started
        // directly with the same extras.
        ResolveInfo answer = mActivity.getPackageManager().resolveActivity(capture.intent, 0);
        assertEquals(CameraPictureActivity.class.getName(), answer.activityInfo.name);
        Intent toCamera = new Intent(capture.intent)
                .setClassName(mActivity, answer.activityInfo.name);
        CameraPictureActivity camera =
                Robolectric.buildActivity(CameraPictureActivity.class, toCamera).setup().get();
        CameraView view = camera.findViewById(R.id.camera_view);
        // Called by hand because nothing creates a surface here.
        view.surfaceCreated(view.getHolder());
        // Robolectric's camera hands back an empty shot: supply the JPEG as the device would.
        final byte[] jpeg = Files.readAllBytes(TestHelper.facePhoto(camera.getCacheDir()).toPath());
        view.setPictureCallback((data, cam) -> camera.onPictureTaken(jpeg, cam));
        camera.findViewById(R.id.take_pic_button).performClick();
        Camera device = org.robolectric.util.ReflectionHelpers.getField(view, "mCamera");
        // The shot follows a successful autofocus, fired through the shadow of the view's private
        // mCamera.
        shadowOf(device).invokeAutoFocusCallback(true, device);

        // The camera finishes with RESULT_OK after writing a non-empty file at the output path.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(new File(output.getPath()).length() > 0);

        mShadow.receiveResult(capture.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        // Detection finds the face in the returned shot, so the face rect extra is set.
        assertNotNull(waitForFeatureSelection().getIntArrayExtra(Utils.KEY_FACE_RECT));
    }

    @Test
    public void cameraShotIsTurnedUprightFromItsExifAngle() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mActivity.findViewById(R.id.btn_camera).performClick();
        Intent capture = mShadow.getNextStartedActivityForResult().intent;
        mShadow.getNextStartedActivity();
        // A 300 x 200 shot tagged ROTATE_90 is put where the camera would write, without running
        // the camera.
        File shot = new File(Utils.externalTempPath(PickPictureActivity.CAMERA_TEMP_IMAGE));
        Files.copy(TestHelper.plainPicture(mActivity.getCacheDir(), 300, 200, Color.BLUE).toPath(),
                shot.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ExifInterface exif = new ExifInterface(shot.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // No data intent is passed, so the activity reads the shot from its fixed temp path.
        mShadow.receiveResult(capture, Activity.RESULT_OK, null);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (java.io.InputStream in = new java.io.FileInputStream(shot)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // Turning by 90 swaps the sides, so the file is rewritten upright as 200 x 300 and the
        // source width is 200.
        assertEquals(200, bounds.outWidth);
        assertEquals(300, bounds.outHeight);
        // A blue picture has no face; the dialog shows processing is done before the width is
        // read.
        waitForNotFoundDialog();
        assertEquals(200, mActivity.mSourceBmpWidth);
    }

    @Test
    public void cameraWithoutSdCardOnlyWarns() {
        // Without mounted storage, only a toast appears and no capture is requested.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        mActivity.findViewById(R.id.btn_camera).performClick();
        assertEquals("没有SD卡无法运行照相机", ShadowToast.getTextOfLatestToast());
        assertNull(mShadow.getNextStartedActivityForResult());
    }

    @Test
    public void exifOrientationGivesTheAngle() throws Exception {
        File f = TestHelper.plainPicture(mActivity.getCacheDir(), 40, 30, Color.RED);
        // Each EXIF orientation code paired with the degrees getAngle must give.
        int[][] cases = {
                { ExifInterface.ORIENTATION_NORMAL, 0 },
                { ExifInterface.ORIENTATION_ROTATE_90, 90 },
                { ExifInterface.ORIENTATION_ROTATE_180, 180 },
                { ExifInterface.ORIENTATION_ROTATE_270, 270 },
        };
        for (int[] c : cases) {
            // A new reader each round picks up the tag just saved.
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
            exif.saveAttributes();
            assertEquals(c[1], new ExifWrapper(f.getPath()).getAngle());
        }
        // A file that doesn't exist makes ExifInterface throw, so the angle falls back to 0.
        assertEquals(0, new ExifWrapper(new File(f.getParent(), "none.jpg").getPath()).getAngle());
        // EXIF support is detected as present under Robolectric.
        assertTrue(PickPictureActivity.HAS_EXIF);
    }

    @Test
    public void detectionCopyIsSampledDownAndSelectionCoversTheScreen() throws Exception {
        Uri big = Uri.fromFile(TestHelper.plainPicture(mActivity.getCacheDir(), 1001, 600, Color.GREEN));
        // The picture is 1001 wide, so the detection copy must shrink to LARGEST_DETECTOR_DIM or
        // less, and the ratio is its width over 1001.
        Bitmap detect = mActivity.cropForDetection(big);
        assertTrue(detect.getWidth() <= PickPictureActivity.LARGEST_DETECTOR_DIM);
        assertEquals((float) detect.getWidth() / 1001, mActivity.mRatioForDetection, 1e-6);

        // a face so small that its scale leaves the picture smaller than the screen: cover it
        Bitmap selection = mActivity.cropForFeatureSelection(big, new Rect(0, 0, 200, 200));
        assertEquals(mActivity.mDisplayWidth, selection.getWidth());
        // The larger of the two display-to-picture ratios is taken so both sides are covered. For
        // example, a 320 x 470 display gives 320 / 1001 = 0.32 and 470 / 600 = 0.78, and 0.78
        // wins.
        float cover = Math.max((float) mActivity.mDisplayWidth / 1001,
                (float) mActivity.mDisplayHeight / 600);
        assertEquals(cover, mActivity.mRatioForSelection, 1e-6);
        // Pixel (1, 1) is drawn from the picture, not left transparent.
        assertFalse(selection.getPixel(1, 1) == 0);
    }
}
