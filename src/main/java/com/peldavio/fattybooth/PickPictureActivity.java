package com.peldavio.fattybooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.siprop.opencv.OpenCV;

public class PickPictureActivity extends BaseActivity {
	final static private String LOG_TAG = PickPictureActivity.class.getSimpleName();
		
	CameraClickListener mCameraClickListener;
	BrowseClickListener mBrowseClickListener;
		
	public static final int CAMERA_PICTURE = 2;
	public static final int BROWSE_PICTURE = 1;
	
	public static final String CAMERA_TEMP_IMAGE = "fattybooth_cam_temp.jpg";
	
	public static final int DIALOG_FACE_DETECTION = 1;
	public static final int DIALOG_FACE_NOT_FOUND = 2;
	
	int mSourceBmpHeight;
	int mSourceBmpWidth;	
	int mDisplayWidth;
	int mDisplayHeight;
	
	RunFaceDetect mFaceDetector;	
	OpenCV mOpenCV;	
	Uri mSourceImageUri;
	float mRatioForDetection;
	float mRatioForSelection;
	// offset of the display-sized window cut from the scaled image in cropForFeatureSelection
	int mCropLeft;
	int mCropTop;
	Rect mFaceRect;
	Thread mFaceDetectorThread;
	Bitmap mCurrentDebugBitmap; 
	
	public static final String FEATURE_SELECTION_IMAGE = "feature_selection_image.png";
	
	// largest dimension of the image used for face detection
	public final static int LARGEST_DETECTOR_DIM = 250;
	/**
	 * Target face width in pixels after scaling for feature selection.
	 */
	public final static int IDEAL_RECT_WIDTH = 200;
	
	private final static String CASCADE_PATH = "/data/data/com.peldavio.fattybooth/lib/libhaar.so";	
	static boolean HAS_EXIF;
	
	static {
		// Catching Throwable also covers the linkage errors raised when the EXIF class cannot load
		// on this platform.
		try {
			// ensure static method is available
			ExifWrapper.checkAvailable();
			HAS_EXIF = true;
			
		} catch (Throwable e) {
			// exif support is not available on this platform
			HAS_EXIF = false;
		}							
	}
			
	private void startMorphing(Bitmap bmp) {
		
		// The next activity loads the image by this file name, so it must be written before the
		// bitmap is recycled.
		Utils.writeImage(this, FEATURE_SELECTION_IMAGE, bmp);
		bmp.recycle();

		Intent intent = new Intent(this, PickFeaturePointsActivity.class);
		intent.putExtra(Utils.KEY_BEFORE_BITMAP, FEATURE_SELECTION_IMAGE );
		if (mFaceRect != null) {
			// Passed as left, top, right, bottom; omitted entirely when no face was found.
			intent.putExtra(Utils.KEY_FACE_RECT, new int[] { mFaceRect.left, mFaceRect.top, mFaceRect.right, mFaceRect.bottom });
		}

		startActivity(intent);
	}
	
	// goal is to scale image down so no more than LARGEST_DETECTOR_DIM squared pixels 
	// are loaded into memory at a given time, but to keep the image from being so scaled down it is useless
	Bitmap cropForDetection (Uri uri)  {
		
		try {			
		
			InputStream is = getContentResolver().openInputStream(uri);
			BitmapFactory.Options bounds_options = Utils.decodeBoundsOptions;
			BitmapFactory.decodeStream(is, null, bounds_options);
			is.close();
			
			mSourceBmpWidth  = bounds_options.outWidth;
			mSourceBmpHeight = bounds_options.outHeight;
		
			Log.d(LOG_TAG, "crop for detection: original width: "  + mSourceBmpWidth + " height: " + mSourceBmpHeight);
			
			int larger = Math.max(bounds_options.outWidth,  bounds_options.outHeight);				
			// Divide the longer side by LARGEST_DETECTOR_DIM and round up so the decoded long side
			// never exceeds it, e.g. 1000 px gives 4 (250 px) and 1001 px gives 5 (200 px).
			int sampleSize = (int)Math.ceil((float) larger / LARGEST_DETECTOR_DIM); // ensures we have <= LARGEST_DETECTOR_DIM squared pixels loaded into memory in max case
					
			Bitmap bmp = Utils.decodeBitmap(this, uri, sampleSize, Bitmap.Config.ARGB_8888 ); // have to try oom			
			// Maps original-image pixels to detection-bitmap pixels, e.g. 250 / 1000 = 0.25;
			// dividing a detection coordinate by it gives back original coordinates.
			mRatioForDetection = (float) bmp.getWidth() / (float) mSourceBmpWidth;
			
			return bmp;
		}
		catch(FileNotFoundException e) {	
			e.printStackTrace();
			throw new CropImageNotFoundException("crop image not found exception uri was: " + uri.toString());
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new CropImageNotFoundException("file IO Exception error was: " + uri.toString());
		}
	}

	// resizes if necessary and crops out the Rectangle from the Detection Bmp and
	// returns the selected rect if valid
	Bitmap cropForFeatureSelection(Uri uri, Rect faceRect) {
		// rect is valid if overall image has already been rescaled such that the width of the rect is >= the ideal size
				
		// final scaling ratio applied to resize the image
		float base_ratio = -1;
		
		if (faceRect != null) {
			
			// width of the face rect in the original image
			final float rect_ratio_to_orig = (float)faceRect.width() / mRatioForDetection;
			
			// Scale that makes the face IDEAL_RECT_WIDTH px wide, e.g. a 50 px detected face at
			// ratio 0.25 is 200 px in the original, so base_ratio is 1.0.
			base_ratio = (float) IDEAL_RECT_WIDTH / rect_ratio_to_orig;
					
			Log.i(LOG_TAG, "rectangle width relative to image is w: " + ((float)faceRect.width() / mRatioForDetection) + " picked ratio is " + base_ratio);
					
			// TODO: perhaps update this to get a larger bitmap if needed
			// thumbnail scaling did not make image big enough		
			if ((mSourceBmpWidth*base_ratio < mDisplayWidth) || (mSourceBmpHeight*base_ratio < mDisplayHeight)) {				
				// -1 is the "no ratio" marker and sends control to the display-covering fallback
				// below, because the face-based scale would leave the image smaller than the
				// screen.
				base_ratio = -1;
			}
		}

		// fall back to scaling the whole image to cover the display
		if (base_ratio == -1) {
			float x_ratio = (float) mDisplayWidth  / mSourceBmpWidth;
			float y_ratio = (float) mDisplayHeight / mSourceBmpHeight;
			// The other axis then overflows and is cropped, e.g. display 480x800 and source
			// 960x1280 give 0.5 and 0.625, so 0.625 yields 600x800.
			base_ratio = (x_ratio > y_ratio) ? x_ratio : y_ratio; // choose larger ratio so all of image is loaded
			Log.i(LOG_TAG, "source width: " + mSourceBmpWidth + " height: " + mSourceBmpHeight + " final ratio is: " + base_ratio);		
		}
		
		// have to add .5 since the float to int conversion drops everything after the comma and rounding maximizes accuracy in these cases
		final int base_scale_width = (int)(base_ratio * (float) mSourceBmpWidth + .5f);
		final int base_scale_height = (int)(base_ratio * (float) mSourceBmpHeight + .5f);
						
		Log.i(LOG_TAG, "scaled width: " + base_scale_width + " height: " + base_scale_height);
			
		int top = 0, left = 0;
		if (faceRect != null) {
			// detection rectangle relative to image 
			float face_center_x_ratio = faceRect.centerX() / mRatioForDetection;
			float face_center_y_ratio = faceRect.centerY() / mRatioForDetection;
			
			int rect_center_x = (int) (face_center_x_ratio * base_ratio + .5f);
			int rect_center_y = (int) (face_center_y_ratio * base_ratio + .5f);
			
			Log.i(LOG_TAG, "detection rect center x: " + rect_center_x + " y: " + rect_center_y);
			
			// Centres the display-sized window on the face, then clamps it so the window stays
			// inside the scaled image.
			top = rect_center_y - mDisplayHeight / 2;
			left = rect_center_x - mDisplayWidth / 2;
			
			 // ensure top and left rect does not occur outside orig image bounds
			if (top < 0) {
				top = 0;
			}
			else if (top + mDisplayHeight > base_scale_height) {
				top = base_scale_height - mDisplayHeight;
			}
			
			if (left < 0) {				
				left = 0;
			}
			else if (left + mDisplayWidth > base_scale_width) {
				left = base_scale_width - mDisplayWidth;
			}
			
			Log.i(LOG_TAG, "sample top: " + top + " left: " + left);

		}
		else {
			// center about image
			top = (base_scale_height - mDisplayHeight) / 2;
			left = (base_scale_width - mDisplayWidth) / 2;						
		}
				
		// Must be set before doDetection builds mFaceRect, which reads it to map the detected face
		// into this bitmap's scale.
		mRatioForSelection = base_ratio;
		mCropLeft = left;
		mCropTop = top;
		
		// may have a subsample size >1
		int sample_size = (int) FloatMath.floor(1.f / base_ratio);
		// Floor keeps the decoded image at least as large as needed, e.g. ratio 0.3 gives 1 / 0.3
		// = 3.33, which becomes 3.
		Bitmap sampled = Utils.decodeBitmap(this, uri, sample_size);
				
		// adjust the ratio to account for subsampling
		int adjusted_sample = (int)((float) mSourceBmpWidth / (float) sampled.getWidth());
		final float new_ratio = base_ratio * adjusted_sample; 
								
		// now draw subsampled and scaled bmp (offset such that proper section of image is drawn
		
		Bitmap final_bmp = Bitmap.createBitmap(mDisplayWidth, mDisplayHeight, Bitmap.Config.RGB_565);
		Log.i(LOG_TAG, "sample size is: " + sample_size + " final ratio: " + new_ratio + " sampled width: " + sampled.getWidth() + " height: " + sampled.getHeight());
		
		Canvas tempCanvas = new Canvas(final_bmp);
		Matrix m = new Matrix(); 
		m.setScale(new_ratio, new_ratio);
		// Translation is applied after scaling, so left and top are in scaled-image pixels.
		m.postTranslate(-left, -top);
		tempCanvas.drawBitmap(sampled, m, Utils.filteringPaint);
		
		// recycle thumbnail bitmap
		sampled.recycle();
		
		return final_bmp;
	}
	
	/**
	 * Runs on the worker thread started in onActivityResult; every dialog and UI step goes through
	 * runOnUiThread.
	 */
	void doDetection() { // get thumbnail and detect face		
		
		// show progress dialog while detecting
		runOnUiThread(new Runnable() {
			public void run() {
				showDialog(DIALOG_FACE_DETECTION);
			}
		});
		
		Bitmap crop_for_detect = null;
		
		try {			
			crop_for_detect = cropForDetection(mSourceImageUri);			
			
		} catch (CropImageNotFoundException e1) {
			
			final Activity activity = this;
			
			runOnUiThread(new Runnable() {
				public void run() {
					removeDialog(DIALOG_FACE_DETECTION);
					Toast.makeText(activity, "操作出错,原因是本机系统数据库缺陷所致. 请发送邮件到: feedback@mail.example 以协助开发者修正.", Toast.LENGTH_LONG).show(); 
				}
			});				
			
			// Progress dialog is removed above before leaving, so no detection runs and no result
			// is posted.
			return;
		}		
		
		Rect r = null;
		if (!mOpenCV.initFaceDetection(CASCADE_PATH)) {
			Log.e(LOG_TAG, "could not load libhaar.so");
		}
		else {										
			int w = crop_for_detect.getWidth();
			int h = crop_for_detect.getHeight();			
			final int[] pixels = new int[w*h]; 
			crop_for_detect.getPixels(pixels, 0, w, 0, 0, w, h);		
			// The pixels array now holds the image data, so the bitmap can be freed before the
			// native detector runs.
			crop_for_detect.recycle();
			
			
			if (!mOpenCV.setSourceImage(pixels, w, h)) {
				Log.e(LOG_TAG, "could not set image");
				// The detector is released on this failure path too, so each successful init is
				// paired with a release.
				mOpenCV.releaseFaceDetection();				
			}
			else {
				// do detection on already set source image and release detection resource when needed
				r = mOpenCV.findSingleFace();
				mOpenCV.releaseFaceDetection();
			}
		}
		
		// continue on the main thread with the detection result
		final Rect faceResultRect = r;
		
		runOnUiThread(new Runnable() {
			public void run() {
			
				removeDialog(DIALOG_FACE_DETECTION);
				if (faceResultRect != null) {					
					// Must run before mFaceRect is built, because it sets mRatioForSelection.
					Bitmap crop_for_feature_selection = cropForFeatureSelection(mSourceImageUri, faceResultRect);
					
					// final reported rect is scaled back to the original and then by the selection ratio, and moved by the crop so it lies in the handed image
					mFaceRect = new Rect( (int)(faceResultRect.left/mRatioForDetection * mRatioForSelection + .5f),
									      (int)(faceResultRect.top/mRatioForDetection * mRatioForSelection + .5f),
									      (int)(faceResultRect.right/mRatioForDetection * mRatioForSelection + .5f),
									      (int)(faceResultRect.bottom/mRatioForDetection * mRatioForSelection + .5f) );
					mFaceRect.offset(-mCropLeft, -mCropTop);
													
					Log.d(LOG_TAG, "rescaled face rect is: " + mFaceRect);					
					startMorphing(crop_for_feature_selection);
				}
				else {
					// Cleared so that continuing without a face does not pass a rect from an
					// earlier picture to startMorphing.
					mFaceRect = null;
					showDialog(DIALOG_FACE_NOT_FOUND);
				}
			}
		});	
	}
	
	/**
	 * Reads the EXIF angle from the file path and, if it is nonzero, writes a rotated copy to the
	 * temp file and returns its Uri. Otherwise, or when rotation yields null, it returns the input
	 * Uri.
	 */
	Uri droidCameraHack(Uri uri) {		
		int rotation = 0;	// angle to rotate		
		if (HAS_EXIF) {
			ExifWrapper wrapper = new ExifWrapper(uri.getPath());
			rotation = wrapper.getAngle();
		}
		
		try {
			if (rotation != 0) {
				// rotate the image and write to temp file
				InputStream is = getContentResolver().openInputStream(uri);
				BitmapFactory.Options bounds_options = Utils.decodeBoundsOptions;
				
				BitmapFactory.decodeStream(is, null, bounds_options);
				is.close();
								
				BitmapFactory.Options options = new BitmapFactory.Options();

				// decode thumbnail so don't run out of memory
				if (bounds_options.outWidth <= 2000 && bounds_options.outHeight <= 2000) {
					options.inSampleSize = 1;
				}
				else {
					options.inSampleSize = 2;
				}

				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inScaled = false;
				options.inPurgeable = true;

				is = getContentResolver().openInputStream(uri);
				Bitmap tempBmp = BitmapFactory.decodeStream(is, null, options);
				is.close();
				
				tempBmp = Utils.rotate(tempBmp, rotation);
				if (tempBmp == null) {
					Toast.makeText(this, "必须旋转照相机来拍摄照片", Toast.LENGTH_LONG).show();
					return uri;
				}
				
				// Same file name the camera is told to write to, so a rotated capture replaces the
				// camera's own file.
				Utils.writeImagExternal(tempBmp, Utils.externalTempPath(CAMERA_TEMP_IMAGE));
				tempBmp.recycle();

				return Uri.fromFile(new File(Utils.externalTempPath(CAMERA_TEMP_IMAGE))); // returns uri
			}
			else {
				return uri;
			}
		}
		catch(FileNotFoundException e) {	
			throw new CropImageNotFoundException("crop image FileNotFoundException found exception uri was: " + uri.toString());
		}
		catch (IOException e) {
			throw new CropImageNotFoundException("crop image IOException found exception uri was: " + uri.toString());
		}			
	}

	public boolean hasImageCaptureBug() {
		// list of known devices that have the bug
		ArrayList<String> devices = new ArrayList<String>();
		devices.add("android-devphone1/dream_devphone/dream");
		devices.add("generic/sdk/generic");
		devices.add("vodafone/vfpioneer/sapphire");
		devices.add("tmobile/kila/dream");
		devices.add("verizon/voles/sholes");
		devices.add("google_ion/google_ion/sapphire");

		// Key is BRAND/PRODUCT/DEVICE and must match an entry exactly.
		return devices.contains(Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		Uri uri = null;

		switch (requestCode) {
		case BROWSE_PICTURE:
			if (resultCode == RESULT_OK) {
				uri = imageReturnedIntent.getData();
			}
			break;

		case CAMERA_PICTURE:
			if (resultCode == RESULT_OK) {
				Uri photoUri = null;				
				// The returned intent can be null when the camera wrote to EXTRA_OUTPUT, so the
				// NPE is swallowed and handled as "no data".
				try {
					photoUri = imageReturnedIntent.getData();
				} catch (NullPointerException e) {}

				// Falls back to the file passed as EXTRA_OUTPUT in CameraClickListener.
				if (photoUri == null) {
					// hack for droid						
					photoUri = Uri.fromFile(new File(Utils.externalTempPath(CAMERA_TEMP_IMAGE)));
				}						

				uri = droidCameraHack(photoUri);
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		}
		
		// have to store image so can refer to it in later activities
		
		if (uri != null) {
			mSourceImageUri = uri;
			// Each picked image starts a new thread on the same runnable; mSourceImageUri must be
			// set first because doDetection reads it.
			new Thread(mFaceDetector).start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.makeFullScreen(this);
		setContentView(R.layout.pick_picture);

		// get links to buttons and set listeners
		mCameraClickListener = new CameraClickListener();
		mBrowseClickListener = new BrowseClickListener();

		Button takePicture = (Button) this.findViewById(R.id.btn_camera);
		takePicture.setOnClickListener(mCameraClickListener);

		Button browsePicture = (Button) this.findViewById(R.id.btn_browse);
		browsePicture.setOnClickListener(mBrowseClickListener);

		final Display display = getWindowManager().getDefaultDisplay();
		mDisplayWidth = display.getWidth();
		mDisplayHeight = display.getHeight();

		mFaceDetector = new RunFaceDetect(this);
		mSourceImageUri = null;
		mOpenCV = new OpenCV();
		mFaceRect = null;
	}
	
	static class CropImageNotFoundException extends RuntimeException {
		public CropImageNotFoundException(String s) {
			super(s);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		   Dialog dialog;
		   switch(id) {
		   case DIALOG_FACE_DETECTION:
			   dialog = new FaceDetectDialog(this);
			   break;
		   case DIALOG_FACE_NOT_FOUND:
			   AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("无法检测定位脸部, 确定要继续吗?")
			       .setCancelable(false)
			       .setPositiveButton("是", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface di, int id) {
			                PickPictureActivity.this.onContinueNotFound(di);
			           }
			       })
			       .setNegativeButton("否", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			                // Clearing the Uri drops the picked image when the user declines to
			                // continue.
			                mSourceImageUri = null;			                
			           }
			       });				
				dialog = builder.create();
				break;
		   default:
			   dialog = super.onCreateDialog(id);
		   }

		   return dialog;
	}
	
	/**
	 * Called from a dialog click on the main thread, so runOnUiThread runs the block immediately.
	 */
	void onContinueNotFound(final DialogInterface dialog) { // happens on main thread
		final PickPictureActivity activity = this;
		runOnUiThread(new Runnable() {
			public void run() {
				dialog.dismiss();							
				Bitmap crop_for_feature_selection = activity.cropForFeatureSelection(activity.mSourceImageUri, null);
				startMorphing(crop_for_feature_selection);
				
			}
		});			
	}
	
	static class FaceDetectDialog extends Dialog {
		
		public FaceDetectDialog(Context context) {			
			super(context);
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.detection_dlg);
			this.setTitle("脸部检测");
			this.setCancelable(false);
		}
	};

	static class RunFaceDetect implements Runnable {
		
		final PickPictureActivity mActivity;
		
		public RunFaceDetect(PickPictureActivity activity) {
			mActivity = activity;
		}
		
		public void run() {
			mActivity.doDetection();
		}
	};

	class CameraClickListener implements View.OnClickListener {
		public void onClick (View v) {
			if (!Utils.checkExternalStorage()) {
				Toast.makeText(PickPictureActivity.this, 
						"没有SD卡无法运行照相机", 3).show();
			} else {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File tempFile = new File(Utils.externalTempPath(CAMERA_TEMP_IMAGE));
				Uri temp = Uri.fromFile(tempFile);
				// The camera writes the full-size image to this temp file, which onActivityResult
				// reads back.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, temp);						
				startActivityForResult(intent, CAMERA_PICTURE);
			}			
		}
	}

	class BrowseClickListener implements View.OnClickListener {      
		public void onClick (View v) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, BROWSE_PICTURE);
		}
	}
}
