/*
 * Shows a before/after pair of images read from private files named in the launching intent,
 * letting the user flip between them by shaking the phone or share them. onCreate loads
 * animations, wires views, then loads, saves once and shows an image. onStart registers an
 * accelerometer listener that calls onShake and, until the first shake, starts a timer whose
 * repeating prompt waits longer each time. onStop cancels the prompt and unregisters the listener.
 * The save, Facebook, Twitter and email buttons act on the bitmaps and file names chosen in
 * initializeImages.
 */
package com.peldavio.fattybooth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ViewMorphActivity extends BaseActivity {

	Bitmap mBmpBefore = null;
	Bitmap mBmpAfter = null;
	String mBmpBeforePath = null;
	String mBmptAfterPath = null;
	/**
	 * Compared by reference with mBmpBefore and mBmpAfter to decide which file to post and which
	 * image a shake switches to.
	 */
	Bitmap mCurrentlyShowing = null;
	ImageView mImageView;
	Button mBackButton, mSaveButton;
	ImageButton mFacebookButton, mTwitterButton, mEmailButton;
	FileManager mFileManager;
	View mTopBar, mBottomBar;
	Animation mTopSlideDown, mTopSlideUp, mBottomSlideUp, mBottomSlideDown;
	Animation mShakeAnimation;
	/**
	 * Starts false as a field default, so the setShowControlBars(true) call at the end of
	 * setupViews plays the slide-in animations.
	 */
	boolean mShowingControlBars;
	
	Handler mShakePromptHandler;
	Runnable mShakePromptTask;
	TextView mShakePrompt;
	
	Sensor mAccelerometer;
	ShakeListener mShakeListener;

	/**
	 * Successive prompt delays are 5000, 7500, 11250, 16875 and 25312 ms, then stay capped at
	 * 30000.
	 */
	long mCurrentShakePromptDelay;
	
	/**
	 * Set on the first shake, after which onStart no longer starts the prompt timer.
	 */
	boolean mHasShook;
	
	public static final String LOG_TAG = ViewMorphActivity.class.getSimpleName();
	public static final int PROMPT_SHAKE_DELAY = 5000;
	public static final int MAX_PROMPT_SHAKE_DELAY = 30000;
	
	public static final int REQ_POST_FACEBOOK = 1;
	public static final int REQ_POST_TWITTER = 2;

	public static final String EMAIl_TEMP_IMAGE = "fattybooth_email.jpg";
	
	/**
	 * Holds the activity explicitly so the Handler can call onPromptShake when the delay elapses.
	 */
	public static class PromptShakeTask implements Runnable {

		ViewMorphActivity mActivity;
		
		public PromptShakeTask(ViewMorphActivity activity) {
			mActivity = activity;
		}
		
		@Override
		public void run() {
			mActivity.onPromptShake();
		}		
	}
	
	public static class ShakeListener implements SensorEventListener {

		public static final String LOG_TAG = ShakeListener.class.getSimpleName();
		ViewMorphActivity mActivity;
		long mLastShake;
		
		public ShakeListener(ViewMorphActivity activity) {
			mActivity = activity;
			mLastShake = 0;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Accelerometer values are in m/s² and include gravity, so a phone at rest reads about
			// 9.81.
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			long now = System.currentTimeMillis();
		    long elapsed = now - mLastShake;
		    // Allows at most one shake per second. Because mLastShake starts at 0, the first
		    // strong reading always passes.
		    if (elapsed > 1000) {
			    float acceleration = FloatMath.sqrt(x * x + y * y + z * z);
			    // The threshold is 1.6 g, about 15.7 m/s² of total acceleration.
			    if (acceleration > 1.6f * SensorManager.STANDARD_GRAVITY) {
			    	mActivity.onShake();
			    	mLastShake = System.currentTimeMillis();
			    }
		    }
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled here. Other request codes with RESULT_OK show
		// nothing, and every non-OK result goes to the superclass.
		if(resultCode == Activity.RESULT_OK){
			int msgId = 0;
			switch(requestCode){
			case REQ_POST_FACEBOOK:
				msgId = R.string.post_fb_sucess;
				break;
			case REQ_POST_TWITTER:
				msgId = R.string.post_twitter_success;
				break;
			}
			
			if(msgId!= 0)
				Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Utils.makeFullScreen(this);
		
		mCurrentShakePromptDelay = PROMPT_SHAKE_DELAY;
		mFileManager = new FileManager(this);
		mShakePromptHandler = new Handler();
		mShakePromptTask = new PromptShakeTask(this);
		mShakeListener = new ShakeListener(this);
		
		mHasShook = false;
		setContentView(R.layout.view_morph);

		loadAnimations();
		setupViews();
		initializeImages();
	}
	
	String getCurentShowingFileName(){
		String name = null;
		// When nothing is shown yet (null) this returns the after path.
		if(mCurrentlyShowing == mBmpBefore){
			name = mBmpBeforePath;
		}
		else {
			name = mBmptAfterPath;
		}
		return name;
	}
	
	void initializeImages(){
		Intent i = getIntent();
		
		mBmpBeforePath= i.getStringExtra(Utils.KEY_BEFORE_BITMAP);
		mBmptAfterPath= i.getStringExtra(Utils.KEY_AFTER_BITMAP);
		
		// Requests a collection before two full-size bitmaps are allocated.
		Runtime.getRuntime().gc();
		try{
		if(mBmpBeforePath!= null) {	
			// Recycles earlier bitmaps, which matters if this runs again on the same activity.
			if(mBmpBefore != null)
				mBmpBefore.recycle();
			
			mBmpBefore = Utils.readImage(this, mBmpBeforePath);
		}
		if(mBmptAfterPath!= null) {
			if(mBmpAfter!=null)
				mBmpAfter.recycle();
			mBmpAfter = Utils.readImage(this, mBmptAfterPath);
			Log.d(LOG_TAG, "bmpAfter dimension is w: "+mBmpAfter.getWidth()+" h: "+mBmpAfter.getHeight());
		}
		} catch (OutOfMemoryError e){
			String msg = "手机内存不足 =( 尝试关闭一些程序然后重启软件, 别紧张, 你的肥肥图已经保存好了";
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}
		String viewHint = i.getStringExtra(Utils.KEY_VIEW_BITMAP);
		Bitmap toShow = mBmpAfter;
		
		// Only a hint equal to KEY_BEFORE_BITMAP selects the before image. A missing or different
		// hint shows the after image.
		if(viewHint != null && viewHint.equals(Utils.KEY_BEFORE_BITMAP)){
			toShow = mBmpBefore;
		}
		
		boolean hasSaved = i.getBooleanExtra(Utils.KEY_BITMAP_ALREADY_SAVED, false);
		
		if(!hasSaved){
			mFileManager.saveResult(mBmpBefore, mBmpAfter);
			// Writing the flag back into the activity's intent stops a later run over the same
			// intent from saving the pair again.
			i.putExtra(Utils.KEY_BITMAP_ALREADY_SAVED, true);
		}
		showImage(toShow);
	}

	void loadAnimations(){
		mTopSlideDown = AnimationUtils.loadAnimation(this, R.anim.top_slide_down);
		mTopSlideUp = AnimationUtils.loadAnimation(this, R.anim.top_slide_up);
		mBottomSlideUp = AnimationUtils.loadAnimation(this, R.anim.bottom_slide_up);
		mBottomSlideDown= AnimationUtils.loadAnimation(this, R.anim.bottom_slide_down);
		mShakeAnimation= AnimationUtils.loadAnimation(this, R.anim.shake);
		// Repeats the shake motion 250 times within the animation's duration.
		CycleInterpolator cycler = new CycleInterpolator(250);
		mShakeAnimation.setInterpolator(cycler);
		mShakeAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hides the prompt once the shake animation finishes.
				mShakePrompt.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	void onGoBack(){
		Intent i = new Intent(this, MainScreenActivity.class);
		// CLEAR_TOP returns to an existing main screen and finishes the activities above it,
		// including this one.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	void onPromptShake(){
		mShakePrompt.setVisibility(View.VISIBLE);
		mShakePrompt.startAnimation(mShakeAnimation);
		// Each prompt reschedules the next one with a longer delay, so prompts continue until a
		// shake or onStop cancels them.
		startPromptShakeTimer();
	}
	
	void onSave(){
	    // Always stores the after bitmap, whichever image is currently shown.
	    MediaStore.Images.Media.insertImage(getContentResolver(), mBmpAfter, "result.jpg", "增肥!");
		Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
	}
	
	void onShake(){
		mHasShook = true;
		// Cancels the pending prompt. Because mHasShook is now true, no further prompt timer is
		// started.
		stopPromptShake();
		if(mCurrentlyShowing == mBmpAfter){
			showImage(mBmpBefore);
		}
		else {
			showImage(mBmpAfter);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Once a shake has happened, later starts no longer start the prompt timer; the
		// accelerometer listener, dropped in onStop, is registered on every start.
		if(!mHasShook){
			startPromptShakeTimer();
		}
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(mShakeListener, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cancels the pending prompt and stops sensor callbacks while the activity is not visible.
		// onStart restores the listener.
		stopPromptShake();
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorManager.unregisterListener(mShakeListener);
	}
	void setShowControlBars(boolean show){
		// The guard keeps a repeated request from replaying the same slide. clearAnimation cancels
		// a running slide before the opposite one starts.
		if(mShowingControlBars != show){
			mShowingControlBars = show;
			mTopBar.clearAnimation();
			mBottomBar.clearAnimation();
			
			if(show){
				mTopBar.startAnimation(mTopSlideDown);
				mBottomBar.startAnimation(mBottomSlideUp);
			}
			else {
				mTopBar.startAnimation(mTopSlideUp);
				mBottomBar.startAnimation(mBottomSlideDown);
			}
		}
	}
	
	void setupViews(){
		mImageView = (ImageView) findViewById(R.id.image_view);
		mTopBar = findViewById(R.id.viewer_top_bar);
		mBottomBar = findViewById(R.id.viewer_bottom_bar);
		
		mSaveButton = (Button) findViewById(R.id.btn_save);
		mBackButton = (Button) findViewById(R.id.btn_back);
		mFacebookButton = (ImageButton) findViewById(R.id.btn_facebook);
		mTwitterButton = (ImageButton) findViewById(R.id.btn_twitter);
		mEmailButton = (ImageButton) findViewById(R.id.btn_gmail);
		
		mShakePrompt= (TextView) findViewById(R.id.txt_shake_prompt);

		
		mImageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the touch-down is consumed, so each tap toggles the bars once.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setShowControlBars(!mShowingControlBars);
					return true;
				}
				return false;
			}
		});
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSave();
			}
		});
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGoBack();
			}
		});
		mFacebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ViewMorphActivity.this, PostFacebookActivity.class);
				String fileName = getCurentShowingFileName();
				i.putExtra(Utils.KEY_POST_BITMAP, fileName);
				startActivityForResult(i, REQ_POST_FACEBOOK);
			}
		});
		mTwitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String fileName = getCurentShowingFileName();
				Intent i = new Intent(ViewMorphActivity.this, PostTwitterActivity.class);
				i.putExtra(Utils.KEY_POST_BITMAP, fileName);
				startActivityForResult(i, REQ_POST_TWITTER);
			}
		});
		mEmailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Utils.checkExternalStorage()){
					Toast.makeText(ViewMorphActivity.this, R.string.need_sd_send_email, Toast.LENGTH_SHORT).show();
					return;
				}
				String path = Utils.externalTempPath(EMAIl_TEMP_IMAGE);		
				// The shown image is written as a JPEG to the external root and shared through a
				// file URI in the send intent.
				Utils.writeImagExternal(mCurrentlyShowing, path);
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
				emailIntent.setType("image/jpeg");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "变肥变肥变肥肥");
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
				emailIntent.putExtra(Intent.EXTRA_TEXT	, "享受这张相片吧");
				startActivity(Intent.createChooser(emailIntent, "电子邮件:"));
			}
		});
		setShowControlBars(true);
	}

	void showImage(Bitmap b){
		mCurrentlyShowing = b;
		mImageView.setImageBitmap(b);
	}
	
	void startPromptShakeTimer(){
		// Cancelling first keeps at most one prompt pending. The delay grows only after posting,
		// so the first wait is 5000 ms.
		stopPromptShake();
		mShakePromptHandler.postDelayed(mShakePromptTask, mCurrentShakePromptDelay);
		// Multiplying a long by 1.5 truncates back to a long: 16875 becomes 25312, not 25312.5.
		mCurrentShakePromptDelay *= 1.5;
		mCurrentShakePromptDelay = Math.min(mCurrentShakePromptDelay, MAX_PROMPT_SHAKE_DELAY);
	}
	
	void stopPromptShake(){
		mShakePromptHandler.removeCallbacks(mShakePromptTask);
	}
}
