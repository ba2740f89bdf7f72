package com.peldavio.fattybooth;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import com.peldavio.fattybooth.math.ColorAnalyser;
import com.peldavio.fattybooth.math.MeshDisplacer;
import com.peldavio.fattybooth.view.PickFeatureView;

/**
 * Activity that allows the user to select the points of the image. The next
 * button should start the morphing operations.
 * 
 */
public class PickFeaturePointsActivity extends BaseActivity
        implements View.OnClickListener, PickFeatureView.OnTouchStateChangeListener {
    public static final String LOG_TAG = PickFeaturePointsActivity.class.getSimpleName();

    public static final int DIALOG_MORPHING = 1;

    // Name of the morphed file.
    public static final String MORPHED_IMAGE = "morphed_image.png";

    PickFeatureView mFeaturePicker;

    Button mButtonNext;

    Thread mMorpherThread;
    Morpher mMorpher;
    View mTopBar;
    Animation mAnimSlideUp;
    Animation mAnimSlideDown;

    // Source bitmap that will be morphed
    Bitmap mSourceImage;
    Bitmap mDoubleChin;
    Bitmap mChinShadow;
    
    // Filename to get the source image
    String mSourceImageFileName;

    // Inner cropping around the face...not sure what to do with this...
    Rect mFaceRect;

    // Screen dimension
    int mDisplayWidth;
    int mDisplayHeight;

    /**
     * The face rect is a 200-pixel square centred on the screen, e.g. (140, 300, 340, 500) on a
     * 480 by 800 display. Both mFaceRect and the display size must be set before this runs.
     */
    private void initializePicker(Intent intent) {
        Bundle extras = intent.getExtras();

        String filename = extras.getString(Utils.KEY_BEFORE_BITMAP);
        extras.getIntArray(Utils.KEY_FACE_RECT);
        
        int centerX = mDisplayWidth / 2;
        int centerY = mDisplayHeight / 2;
        
        // TODO should we read in the face rect?
        mFaceRect.set(centerX - 100, centerY - 100, centerX + 100, centerY + 100);
        mSourceImageFileName = filename;
        mSourceImage = Utils.readImage(this, filename);

        mFeaturePicker.setBackgroundImage(mSourceImage);
        mFeaturePicker.positionFeatureSelectors(mFaceRect);
    }

    private void setupViews() {
        mTopBar = findViewById(R.id.top_bar);
        mButtonNext = (Button) findViewById(R.id.btn_next);
        mFeaturePicker = (PickFeatureView) findViewById(R.id.feature_picker);

        mFeaturePicker.setOnTouchStateChangeListener(this);
        mButtonNext.setOnClickListener(this);
    }

    /**
     * Runs on the Morpher thread, so every view change is posted with runOnUiThread. The chin
     * shadow is drawn into the copy before warping so it is warped with the face; the double chin
     * is drawn afterwards, onto the output. Returns false when the source image cannot be read
     * for want of memory, after telling the user; nothing is written then.
     */
    boolean doMorph() {
        final Activity me = this;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mButtonNext.setEnabled(false);
                me.showDialog(DIALOG_MORPHING);
            }
        });

        PointF lEye = mFeaturePicker.getPtLEye();
        PointF rEye = mFeaturePicker.getPtREye();
        PointF mouth = mFeaturePicker.getPtMouth();
        PointF chin = mFeaturePicker.getPtChin();

        // Order is left eye, right eye, mouth, chin, each as x then y.
        float[] facePoints = new float[] {
                lEye.x, lEye.y,
                rEye.x, rEye.y,
                mouth.x, mouth.y,
                chin.x, chin.y,
        };

        // One fifth of the screen each way: a 480 by 800 display gives 96 and 160.
        int dimenX = mDisplayWidth / 5;
        int dimenY = mDisplayHeight / 5;

        // Create a new mesh displacer to create the morphed face.
        MeshDisplacer meshDisp = new MeshDisplacer(mDisplayWidth, mDisplayHeight);
        meshDisp.setMeshSize(dimenX, dimenY);

        // Get the base matrix used to morph the source bitmap
        Matrix baseMesh = meshDisp.getCorrectiveMatrix(facePoints);

        // Create a bitmap from the source image. Use configuration
        // and decoding options that will still prevent memory leaks
        Bitmap srcBitmap = null;

        // Tries ARGB_8888 options first. On OutOfMemoryError it collects garbage and retries with
        // nonLeakOptions before telling the user.
        try {
            srcBitmap = Utils.readImage(this, mSourceImageFileName,
                    Utils.nonLeak888Options);
        } catch (OutOfMemoryError e) {
            Runtime.getRuntime().gc();

            try {
                srcBitmap = Utils.readImage(this, mSourceImageFileName, Utils.nonLeakOptions);
            } catch (OutOfMemoryError err) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        me.removeDialog(DIALOG_MORPHING);
                        mButtonNext.setEnabled(true);
                        Toast.makeText(me, R.string.memory_error, Toast.LENGTH_LONG).show();
                        // Is there anything else we can do?
                    }
                });
                return false;
            }
        }

        // Create a mutable bitmap to output
        Bitmap destBitmap = srcBitmap.copy(srcBitmap.getConfig(), true);
        srcBitmap.recycle();

        // Get the region of pixels around the chin to sample.
        int sampleX = (int) ((mouth.x + chin.x) / 2 + 0.5f);
        int sampleY = (int) ((mouth.y + chin.y) / 2 + 0.5f);

        // Get the instance of color analyser to do color filtering
        ColorAnalyser colorAnalyser = new ColorAnalyser();
        float[] avgBGCol = colorAnalyser.sampleAround(destBitmap, sampleX, sampleY,
                10);

        // set the color for the chin shadow
        ColorMatrix shadowColorMat = new ColorMatrix(colorAnalyser.getColorMatrix(avgBGCol,
                0.3f));
        ColorFilter shadowColor = new ColorMatrixColorFilter(shadowColorMat);

        // set the color for the double chin
        ColorMatrix doubleChinColorMat = new ColorMatrix(colorAnalyser.getColorMatrix(avgBGCol,
                0.65f));
        ColorFilter doubleChinColor = new ColorMatrixColorFilter(doubleChinColorMat);

        // Draw the chin shadow (has to be done before the morphing operation
        // because we draw into the original bitmap)
        Canvas canvas = new Canvas(destBitmap);

        // Create an offset matrix for the shadow. Let's just use the default
        // matrix from the displacer.
        Matrix offsetMat = new Matrix(meshDisp.mChinShadowMat);

        // Apply the shadow and draw
        Utils.transferPaint.setColorFilter(shadowColor);
        canvas.drawBitmap(mChinShadow, offsetMat, Utils.transferPaint);

        // Now we're ready to morph, get the mesh
        meshDisp.appendMapMatrix(baseMesh);
        meshDisp.setImageSize(mDisplayWidth, mDisplayHeight);
        float[] dstVerts = meshDisp.computeVerts();

        // Create a new bitmap for the morphed face
        Bitmap dstBitmap = Bitmap
                .createBitmap(mDisplayWidth, mDisplayHeight, Bitmap.Config.ARGB_8888);
        Canvas dstCanvas = new Canvas(dstBitmap);

        Log.d(LOG_TAG, "" + dstVerts[0] + " , " + dstVerts[1]);

        // drawBitmapMesh needs (meshWidth + 1) * (meshHeight + 1) * 2 floats in dstVerts, read
        // from offset 0.
        dstCanvas.drawBitmapMesh(
                destBitmap,
                meshDisp.getMeshWidth(),
                meshDisp.getMeshHeight(),
                dstVerts,
                0, null,
                0, Utils.filteringPaint);

        // Recycle destBitmap immediately to save memory.
        destBitmap.recycle();

        // Now define the matrix mapping for the double chin.
        Matrix doubleChinMat = new Matrix(meshDisp.mDoubleChinMat);

        // Get the paint instance and paint the double chin.
        Utils.transferPaint.setColorFilter(doubleChinColor);
        dstCanvas.drawBitmap(mDoubleChin, doubleChinMat, Utils.transferPaint);

        Utils.writeImage(this, MORPHED_IMAGE, dstBitmap);
        dstBitmap.recycle();
        return true;
    }

    /**
     * Morphing runs on its own thread so the progress dialog can show while it works.
     */
    @Override
    public void onClick(View v) {
        mMorpherThread = new Thread(mMorpher);
        mMorpherThread.start();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.makeFullScreen(this);
        setContentView(R.layout.pick_feature);
        setupViews();

        mAnimSlideDown = AnimationUtils.loadAnimation(this, R.anim.top_slide_down);
        mAnimSlideUp = AnimationUtils.loadAnimation(this, R.anim.top_slide_up);

        // I'm not sure if we need the full width or full height screen dimen...
        Display display = this.getWindowManager().getDefaultDisplay();
        mDisplayWidth = display.getWidth();
        mDisplayHeight = display.getHeight();

        mMorpher = new Morpher(this);
        mFaceRect = new Rect();

        // Load the shadow and double chin images.
        mChinShadow = Utils.decodeBitmap(this, R.drawable.chin_shadow,
                Utils.nonLeak888Options);
        mDoubleChin = Utils.decodeBitmap(this, R.drawable.double_chin,
                Utils.nonLeak888Options);

        Intent intent = this.getIntent();
        this.initializePicker(intent);

        // Slide down the top bar
        mTopBar.startAnimation(mAnimSlideDown);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Not cancelable; it goes away only through removeDialog, after morphing or on the
            // memory error.
            case DIALOG_MORPHING:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setIndeterminate(true);
                pd.setTitle("变肥变肥变肥肥");
                pd.setMessage("催肥进行中!");
                pd.setCancelable(false);
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Called when the morphing operation is finished. In this case, the morphed
     * bitmap should be saved in the applications local data.
     */
    void onMorphComplete() {
        // Posted to the UI thread because this is called from the Morpher thread. The result
        // screen gets the source file name and MORPHED_IMAGE.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mButtonNext.setEnabled(true);
                PickFeaturePointsActivity.this.removeDialog(DIALOG_MORPHING);

                Intent intent = new Intent(PickFeaturePointsActivity.this, ViewMorphActivity.class);
                intent.putExtra(Utils.KEY_BEFORE_BITMAP, mSourceImageFileName);
                intent.putExtra(Utils.KEY_AFTER_BITMAP, MORPHED_IMAGE);

                PickFeaturePointsActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * STATE_TOUCHING slides the top bar up; any other state slides it down.
     */
    @Override
    public void onTouchStateChange(int state) {
        if (state == STATE_TOUCHING) {
            mTopBar.startAnimation(mAnimSlideUp);
        } else {
            mTopBar.startAnimation(mAnimSlideDown);
        }
    }

    /**
     * doMorph and onMorphComplete run in order on the same thread, so the result screen opens only
     * after MORPHED_IMAGE is written, and not at all when doMorph fails.
     */
    static class Morpher implements Runnable {
        final PickFeaturePointsActivity mActivity;

        public Morpher(PickFeaturePointsActivity activity) {
            mActivity = activity;
        }

        @Override
        public void run() {
            if (mActivity.doMorph()) {
                mActivity.onMorphComplete();
            }
        }
    }
}
