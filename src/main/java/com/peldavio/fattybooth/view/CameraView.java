package com.peldavio.fattybooth.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraView extends SurfaceView 
		implements SurfaceHolder.Callback, Camera.AutoFocusCallback {
	
	final static String LOG_TAG = CameraView.class.getSimpleName();
	
    SurfaceHolder mHolder;
    Camera mCamera;
    Context mContext;
    Camera.PictureCallback mPictureCallback;

    boolean mIsTakingPicture;
    

    public CameraView(Context context, AttributeSet attribute, int defaultStyle) {
        super(context, attribute, defaultStyle);
        init(context);
    }
    
    public CameraView(Context context, AttributeSet attribute) {
        super(context, attribute);
        init(context);
    }

    public CameraView(Context context) {
        super(context);
        init(context);
    }

    boolean hasSDCard() {
    	String status = Environment.getExternalStorageState();
    	return status.equals(Environment.MEDIA_MOUNTED);
    }

    void init(Context context) {
    	mIsTakingPicture = false;
    	mContext = context;
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Push-buffer surfaces are required for camera preview on older platform versions.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

	/**
	 * Fires the shot only when takePicture() set the flag, whatever the focus result. Clearing the
	 * flag keeps later focus callbacks from taking a second picture.
	 */
	public void onAutoFocus(boolean success, Camera camera) {
		if(mIsTakingPicture) {
			mCamera.takePicture(null, null, mPictureCallback);
			mIsTakingPicture = false;
		}
	}

	void releaseCamera() {
        // The preview callback is detached before stopping and releasing, so no frame arrives for
        // a released camera. mCamera is null afterwards, and also when setupCamera failed.
        if (mCamera == null) return;
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
	}

	void resetCamera(int width, int height) {
        if (mCamera == null) return;
        Camera.Parameters parameters = mCamera.getParameters();
         parameters.setPictureFormat(PixelFormat.JPEG);
        parameters.set("orientation", "portrait");
        mCamera.setParameters(parameters);
	}

	public void setPictureCallback(Camera.PictureCallback pictureCallback) {
		mPictureCallback = pictureCallback;
	}

	void setupCamera() {
        // The Surface has been created, acquire the camera and tell it where
        // to draw.
    	try {
    		mCamera = Camera.open();
	        mCamera.setPreviewDisplay(mHolder);
	        mCamera.startPreview();
    	} catch (IOException exception) {
            Log.e(LOG_TAG, "camera failed");
            // When the preview display cannot be attached, the opened camera is released and
            // mCamera is left null.
            mCamera.release();
            mCamera = null;
    	}
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		resetCamera(width, height);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Keeps the screen awake while the preview surface exists.
		setKeepScreenOn(true);
		setupCamera();		
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	public void takePicture() {
		// Ignores repeat requests while an autofocus-then-shoot is pending, and requests when no
		// camera could be set up.
		if(!mIsTakingPicture && mCamera != null) {
			mIsTakingPicture = true;
			mCamera.autoFocus(this);
		}
	}
}
