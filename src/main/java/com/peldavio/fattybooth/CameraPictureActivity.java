/*
 * Shows a full-screen, landscape camera preview and saves one picture to a path chosen by the
 * caller. The take-picture button asks CameraView to capture, and CameraView hands the bytes back
 * through onPictureTaken because this activity registers itself as the picture callback. The
 * target path is read from the launching intent in onCreate, before any capture can happen.
 * onPictureTaken writes the decoded bitmap to that path and finishes with RESULT_OK, while
 * onCancel finishes with RESULT_CANCELED.
 */
package com.peldavio.fattybooth;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.peldavio.fattybooth.view.CameraView;

/**
 * Takes a picture with the camera view.
 * Saves the picture to mPutPicturePath.
 * 
 */
public class CameraPictureActivity extends BaseActivity implements Camera.PictureCallback {
    static final String LOG_TAG = CameraPictureActivity.class.getSimpleName();
    
    /** path of the file the picture is written to */
    String mPutPicturePath;
    
    public void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.makeFullScreen(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.camera_picture);
        CameraView camView = (CameraView)findViewById(R.id.camera_view);
        // Without this registration the captured bytes would never reach onPictureTaken, so
        // nothing would be saved and the activity would not finish.
        camView.setPictureCallback(this);
        
        Button button = (Button)findViewById(R.id.take_pic_button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                camView.takePicture();
            }
        });
        
        // This only warns the user; the activity keeps running even when external storage is not
        // mounted.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, R.string.sd_card_not_present_camera, Toast.LENGTH_LONG).show();
        }
        
        // The caller passes MediaStore.EXTRA_OUTPUT as a file Uri; null when it set none.
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        mPutPicturePath = output == null ? null : output.getPath();
        Log.d(LOG_TAG, "Started CameraPictureActivity, path is: "+mPutPicturePath);
    }
    
    @Override
    public void onPictureTaken(byte[] picData, Camera camera) {
        // The whole byte array is decoded at full size, with no sampling options.
        Bitmap pic = BitmapFactory.decodeByteArray(picData, 0, picData.length);
        Log.d(LOG_TAG, "Picture taken, dimension is width: "+pic.getWidth()+" height: "+pic.getHeight());
        
        Utils.writeImagExternal(pic, mPutPicturePath);
        // The result intent carries no data, so the caller must read the picture back from the
        // path it supplied.
        setResult(RESULT_OK, new Intent());
        finish();
    }

}
