/*
 * Shows a background bitmap with four draggable markers for the left eye, right eye, mouth and
 * chin. A touch picks the nearest marker and drags it, and a magnifier child follows it. Each drag
 * recomputes the eye-line angle, which rotates the mouth and chin markers. The points survive
 * recreation through a Bundle, and a listener hears when touching starts and stops.
 */
package com.peldavio.fattybooth.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.peldavio.fattybooth.R;

public class PickFeatureView extends ViewGroup {
    /**
     * These PointF objects are also referenced by mAllPoints and returned by the getters, so they
     * are changed in place with set() and never reassigned.
     */
    PointF mPtLEye;
    PointF mPtREye;
    PointF mPtMouth;
    PointF mPtChin;
    
    Drawable mSelectorEye;
    Drawable mSelectorMouth;
    Drawable mSelctorChin;
    /**
     * The drawable of the marker under the finger, chosen together with mMovingPoint and
     * mCurrentLabel.
     */
    Drawable mMovingSelector;

    /**
     * Fallback measured size, used while no background image is set.
     */
    int mDisplayHeight;
    int mDisplayWidth;
    

    
    /**
     * Parallel arrays sharing one index: 0 left eye, 1 right eye, 2 mouth, 3 chin.
     */
    PointF[] mAllPoints;
    Drawable[] mAllSelectors;
    String[] mAllLabels;
    
    String mCurrentLabel;
    
    /**
     * Finger position at the previous event, so each move applies only the delta since then.
     */
    PointF mLastTouchDown;
    /**
     * Eye-line angle in degrees, used to rotate the mouth and chin markers.
     */
    float mAngle;
    /**
     * Non-null only between ACTION_DOWN and ACTION_UP or CANCEL. It is compared by identity
     * against mPtChin and mPtMouth.
     */
    PointF mMovingPoint;
    
    HUDView mHudView;
    
    Bitmap mBackgroundImage;
    /**
     * Created as identity in init, so unless it is changed the bitmap is drawn unscaled at the
     * view origin.
     */
    Matrix mWorkspaceMat;
    
    OnTouchStateChangeListener mTouchStateListener;
    
    static final String KEY_SUPER_PARCEL = "super_parcel";
    static final String KEY_POINTS = "feature_points";


    public PickFeatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    public PickFeatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public PickFeatureView(Context context) {
        super(context);
        init();
    }
    
    /**
     * Converts the eye-line slope with atan, then to degrees with 180/π. For example, eyes at
     * (100,200) and (200,210) give atan(0.1)≈0.0997 rad≈5.7°. Because atan is used rather than
     * atan2, swapping the eyes gives the same angle, and eyes sharing an x with different y give
     * ±90°.
     */
    private void computeAngle() {
    	PointF ptEye1 = mPtLEye;
    	PointF ptEye2 = mPtREye;
    	mAngle = (float)(180.0 * (Math.atan((ptEye2.y-ptEye1.y)/(ptEye2.x-ptEye1.x)) / 3.1415926));
    }
    
    /**
     * Compares squared distances, which rank the same as distances without a square root. The
     * strict < means a tie goes to the lower index, so the left eye wins over the right at equal
     * distance.
     */
    private void resolveNearestSelector(float x, float y) {
    	float minSquareSum = Float.MAX_VALUE;
    	int nIterate = mAllPoints.length;
    	
    	for(int idx = 0;idx < nIterate;idx++) {
    		PointF pt = mAllPoints[idx];
    		float squareSum = (x-pt.x)*(x-pt.x) + (y-pt.y)*(y-pt.y);
    		if(squareSum < minSquareSum) {
    			minSquareSum = squareSum;
    			mMovingPoint = pt;
    			mMovingSelector = mAllSelectors[idx];
    			mCurrentLabel = mAllLabels[idx];
    		}
    	}
    }
    
    private void setDrawableIntrinsicBounds(Drawable ... drawables) {
    	for(Drawable drawable : drawables) {
    		int w = drawable.getIntrinsicWidth();
    		int h = drawable.getIntrinsicHeight();
    		// Bounds are centered on the origin, so drawing after translating to a point centers
    		// the marker on it. Integer halving drops a pixel for odd sizes: w=25 gives -12..12.
    		Rect bounds = new Rect(-w/2, -h/2, w/2, h/2);
    		drawable.setBounds(bounds);
    	}
    }
    
    /**
     * Only the mouth and chin view is rotated. The HUD is placed centered above the point with a
     * 30 px gap. For example, point (160,300) and a 230x100 HUD give left 45 and top 170.
     */
    void centerHud() {
    	float angle = 0;
    	if(mMovingPoint == mPtChin || mMovingPoint == mPtMouth) {
    		angle = mAngle;
    	}
    	mHudView.setLabel(mCurrentLabel);
    	mHudView.centerOn(mMovingSelector, mMovingPoint, angle, mBackgroundImage);    	
    	if(mHudView.mCenterPoint == null) return;
    	// A GONE child is skipped by measureChildren, so it is laid out only while visible.
    	if(mHudView.getVisibility() != View.VISIBLE) return;
    	
    	int x = Math.round(mHudView.mCenterPoint.x);
    	int y = Math.round(mHudView.mCenterPoint.y);
    	
    	int w = mHudView.getMeasuredWidth();
    	int h = mHudView.getMeasuredHeight();
    	
    	int offset = 30;
    	int top = y - (h + offset);
    	int left = x - w / 2;
    	
    	mHudView.layout(left, top, left + w, top + h);
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// This first save covers both the bitmap and the left eye. Each marker then gets its own
		// save/restore so translations and rotations do not pile up.
		canvas.save();		
		
		if(mBackgroundImage != null) {
			canvas.drawBitmap(mBackgroundImage, mWorkspaceMat, null);
		}

		canvas.translate(mPtLEye.x, mPtLEye.y);
		mSelectorEye.draw(canvas);
		canvas.restore();
		
		canvas.save();
		canvas.translate(mPtREye.x, mPtREye.y);
		mSelectorEye.draw(canvas);
		canvas.restore();
		
		canvas.save();
		canvas.translate(mPtMouth.x, mPtMouth.y);
		canvas.rotate(mAngle);
		mSelectorMouth.draw(canvas);
		canvas.restore();
		
		canvas.save();
		canvas.translate(mPtChin.x, mPtChin.y);
		canvas.rotate(mAngle);
		mSelctorChin.draw(canvas);
		canvas.restore();
	}
	
	void init() {
		setWillNotDraw(false);
		
		// Display size can only be read through an Activity's window manager; other contexts get a
		// fixed 320x280.
		if (getContext() instanceof Activity) {
			Activity hostActivity = (Activity) getContext();
			Display display = hostActivity.getWindowManager().getDefaultDisplay(); 
			mDisplayWidth = display.getWidth();
			mDisplayHeight = display.getHeight();
		} else {
			mDisplayWidth = 320;
			mDisplayHeight = 280;
		}
		mBackgroundImage = null;
		mWorkspaceMat = new Matrix();
		
		mPtLEye = new PointF(0, 0);
		mPtREye = new PointF(0, 0);
		mPtMouth = new PointF(0, 0);
		mPtChin = new PointF(0, 0);
		
		mLastTouchDown = new PointF(0, 0);
		mMovingPoint = null;
		
		Resources res = getContext().getResources();
		mSelectorEye = res.getDrawable(R.drawable.selector_eye);
		mSelectorMouth = res.getDrawable(R.drawable.selector_mouth);
		mSelctorChin = res.getDrawable(R.drawable.selector_chin);
		
		setDrawableIntrinsicBounds(mSelectorEye, mSelectorMouth, mSelctorChin);
		
		mAllPoints = new PointF[] {mPtLEye, mPtREye, mPtMouth, mPtChin};
		// Both eyes share one drawable, which works because all markers use identical
		// origin-centered bounds.
		mAllSelectors = new Drawable[] {mSelectorEye, mSelectorEye, mSelectorMouth, mSelctorChin};
		// The labels read left eye, right eye, mouth and chin, in the same order as mAllPoints.
		mAllLabels = new String[] {"左眼", "右眼", "嘴巴", "下巴"};
		
		mHudView = new HUDView(getContext());
		mHudView.setVisibility(View.GONE);
		// The HUD is this group's only child and stays GONE until a touch starts.
		addView(mHudView);
		
		mTouchStateListener = null;
		
		mCurrentLabel = "下巴";
	}
	
	/**
	 * The HUD is positioned in centerHud(); a layout pass during a drag lays it out again, since the
	 * HUD is measured only once it is visible.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int u, int r, int b) {
		// The HUD child is positioned in centerHud()
		if(mMovingPoint != null) centerHud();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This gives the HUD its measured size, which centerHud reads.
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		// The view's own size is the bitmap size when there is one, otherwise the display size,
		// resolved against the parent's spec.
		int w = mDisplayWidth;
		int h = mDisplayHeight;
		
		if(mBackgroundImage != null) {
			w = mBackgroundImage.getWidth();
			h = mBackgroundImage.getHeight();
		}
		
		setMeasuredDimension(
				resolveSize(w, widthMeasureSpec), 
				resolveSize(h, heightMeasureSpec));
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The state must be the Bundle built by onSaveInstanceState. The eight floats are read
		// back in its order: left eye, right eye, mouth, chin, each as x then y.
		Bundle parcel = (Bundle)state;
		super.onRestoreInstanceState(parcel.getParcelable(KEY_SUPER_PARCEL));
		
		float[] points = parcel.getFloatArray(KEY_POINTS);
		mPtLEye.set(points[0], points[1]);
		mPtREye.set(points[2], points[3]);
		mPtMouth.set(points[4], points[5]);
		mPtChin.set(points[6], points[7]);
		// The angle is not saved, so it is derived again from the restored eyes.
		computeAngle();
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		// The superclass state is nested so it can be handed back to super when restoring.
		Parcelable superParcel = super.onSaveInstanceState();
		Bundle parcel = new Bundle();
		parcel.putParcelable(KEY_SUPER_PARCEL, superParcel);
		parcel.putFloatArray(KEY_POINTS, new float[] {
				mPtLEye.x, mPtLEye.y,
				mPtREye.x, mPtREye.y,
				mPtMouth.x, mPtMouth.y, 
				mPtChin.x, mPtChin.y});
		
		return parcel;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isHandled = false;
		float x = event.getX();
		float y = event.getY();

		// DOWN, MOVE, UP and CANCEL return true, and any other action returns false. Handling DOWN
		// is what keeps later events of the gesture coming to this view.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			resolveNearestSelector(x, y);
			isHandled = true;
			mLastTouchDown.x = x;
			mLastTouchDown.y = y;
			
			mHudView.setVisibility(View.VISIBLE);
			centerHud();
			
			if (mTouchStateListener != null) {
				mTouchStateListener.onTouchStateChange(OnTouchStateChangeListener.STATE_TOUCHING);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The marker moves by the finger's movement since the last event, so a marker grabbed
			// off-center keeps its offset from the finger.
			mMovingPoint.x += (x - mLastTouchDown.x);
			mMovingPoint.y += (y - mLastTouchDown.y);
			invalidate();

			// This runs for every marker; it changes the angle only when an eye moved.
			computeAngle();

			isHandled = true;
			centerHud();
			mLastTouchDown.x = x;
			mLastTouchDown.y = y;

			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mHudView.setVisibility(View.GONE);
			// Clearing the point stops onLayout from placing the HUD again.
			mMovingPoint = null;
			
			isHandled = true;

			if (mTouchStateListener != null) {
				mTouchStateListener.onTouchStateChange(OnTouchStateChangeListener.STATE_NOT_TOUCHING);
			}
			break;
		}
		return isHandled;
	}

	/**
	 * Seeds the markers from a face rectangle. For example, (100,100,300,340) gives a quarter
	 * width of 50, eyes at (150,220) and (250,220), mouth at (200,340) and chin at (200,412). The
	 * eyes share a y, so the angle becomes 0.
	 */
	public void positionFeatureSelectors(Rect target) {
		float quaterOfWidth = target.width() * 0.25f;
		mPtLEye.set(target.left + quaterOfWidth, target.centerY());
		mPtREye.set(target.left + quaterOfWidth * 3, target.centerY());
		mPtMouth.set(target.centerX(), target.bottom);
		mPtChin.set(target.centerX(), target.bottom + target.height() * 0.3f);
		computeAngle();
		invalidate();
	}
	
	public void setBackgroundImage(Bitmap bmp) {
		// Passing the current bitmap does nothing. A different one recycles the previous bitmap,
		// so callers must not use the old bitmap after replacing it.
		if (mBackgroundImage != bmp) {
			if (mBackgroundImage != null) {
				mBackgroundImage.recycle();
			}
			mBackgroundImage = bmp;
			// onMeasure takes the size from the bitmap
			requestLayout();
			invalidate();
		}
	}
	
	/**
	 * These return the live marker points, so changes by callers move the markers without an
	 * automatic redraw.
	 */
	public PointF getPtChin() {
		return mPtChin;
	}
	
	public PointF getPtLEye() {
		return mPtLEye;
	}
	
	public PointF getPtMouth() {
		return mPtMouth;
	}
	
	public PointF getPtREye() {
		return mPtREye;
	}
	
	public void setOnTouchStateChangeListener(OnTouchStateChangeListener listener) {
		if (mTouchStateListener != listener) {
			mTouchStateListener = listener;
		}
	}


	/**
	 * A magnifier that draws the region of mBmp around mCenterPoint at mZoom, with the selector on
	 * top, then a border and a text label.
	 */
	static class HUDView extends View {
		PointF mCenterPoint;
		Bitmap mBmp;
		Drawable mSelector = null;
		Rect mWorkDestRect, mWorkSrcRect;
		float mAngle;
		Matrix mMatrix;
		/**
		 * Magnification for both the bitmap and the selector. At 1.5 a 230 px-wide HUD shows about
		 * 153 px of the bitmap.
		 */
		float mZoom = 1.5f;
		Paint mBorderPaint;
		
		String mLabel;
		Paint mLabelPaint;
		static final int LABEL_TEXT_HEIGHT = 12;
		static final int LABEL_TEXT_PAD = 2;
		
		static final int HUD_HEIGHT = 100;
		static final int HUD_WIDTH = 230;
		
		static final String LOG_TAG = HUDView.class.getSimpleName();
		
		/**
		 * Size from the last onMeasure, which onDraw and drawLabel use for layout.
		 */
		int mCacheWidth, mCacheHeight;
		Paint mBmpPaint;
		
		int mHUDWidth, mHUDHeight;
		
		public HUDView(Context context) {
			super(context);
			mBmp = null;
			mCenterPoint = null;

			mBorderPaint = new Paint();
			mBorderPaint.setARGB(255, 200, 200, 200);
			mBorderPaint.setStrokeWidth(3.5f);
			mBorderPaint.setStyle(Paint.Style.STROKE);
			
			mWorkDestRect = new Rect();
			mWorkSrcRect = new Rect();
			
			mMatrix = new Matrix();
			
			mLabel = "none";
			mLabelPaint = new Paint();
			mLabelPaint.setARGB(255, 225, 225, 225);
			mLabelPaint.setAntiAlias(true);
			mLabelPaint.setTextSize(LABEL_TEXT_HEIGHT);
			
			mBmpPaint = new Paint();
			mBmpPaint.setFilterBitmap(true);
			
			float density = 1.0f;
			if (context instanceof Activity) {
				Activity actityContext = (Activity) context;
				DisplayMetrics metrics = new DisplayMetrics();
				actityContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				density = metrics.density;
			}
			
			// Converts the dp size to pixels with rounding. For example, density 2 gives 460x200.
			mHUDWidth = (int)(HUD_WIDTH * density + 0.5f);
			mHUDHeight = (int)(HUD_HEIGHT * density + 0.5f);
		}

		/**
		 * The PointF and bitmap are held by reference, so when the caller moves the same point the
		 * next redraw follows it.
		 */
		public void centerOn(Drawable drawable, PointF center, float angle, Bitmap bmp) {
			mSelector = drawable;
			mCenterPoint = center;
			mBmp = bmp;
			mAngle = angle;
			invalidate();
		}
		
		void drawLabel(Canvas canvas) {
			// Centers the text horizontally with a small extra shift, and puts the baseline at
			// 12+2*2=16 px.
			float x = (mCacheWidth - mLabelPaint.measureText(mLabel)) / 2.0f + LABEL_TEXT_PAD;
			float y = LABEL_TEXT_HEIGHT + LABEL_TEXT_PAD * 2;
			canvas.drawText(mLabel, x, y, mLabelPaint);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			final int w = mCacheWidth;
			final int h = mCacheHeight;

			canvas.save();
			mWorkDestRect.set(0, 0, w, h);
			
			if (mBmp != null) {
				// For example, w=230 with zoom 1.5 gives a source half-width of about 76.7 bitmap
				// pixels.
				float halfSrcWidth = w / mZoom * 0.5f;
				float halfSrcHeight = h / mZoom * 0.5f;
				
				mWorkSrcRect.set(
						Math.round(mCenterPoint.x - halfSrcWidth),
						Math.round(mCenterPoint.y - halfSrcHeight),
						Math.round(mCenterPoint.x + halfSrcWidth),
						Math.round(mCenterPoint.y + halfSrcHeight));
				mWorkDestRect.set(0, 0, w, h);
				
				mMatrix.reset();
				// Moves the window's top-left to the origin, then scales. The center point lands
				// at ((cx-(cx-w/(2z)))·z) = w/2, the HUD center.
				mMatrix.postTranslate(-(mCenterPoint.x - halfSrcWidth), -(mCenterPoint.y - halfSrcHeight));
				mMatrix.postScale(mZoom, mZoom);
				canvas.drawBitmap(mBmp, mMatrix, mBmpPaint);
			}
			
			if (mSelector != null) {
				// The selector goes at the HUD center with the same rotation and zoom, so it lines
				// up over the magnified feature.
				canvas.translate(w / 2, h / 2);
				canvas.rotate(mAngle);
				canvas.scale(mZoom, mZoom);
				mSelector.draw(canvas);
			}
			
			canvas.restore();
			
			canvas.save();
			// The border is drawn after restore, so it uses plain HUD coordinates around the full
			// w×h area.
			canvas.drawRect(mWorkDestRect, mBorderPaint);
			canvas.restore();
			
			drawLabel(canvas);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			mCacheWidth = resolveSize(mHUDWidth, widthMeasureSpec);
			mCacheHeight = resolveSize(mHUDHeight, heightMeasureSpec);
			setMeasuredDimension(mCacheWidth, mCacheHeight);
		}

		public void setLabel(String label) {
			// Strings are compared by reference, so an equal but distinct string still causes a
			// redraw.
			if (mLabel != label) {
				mLabel = label;
				invalidate();
			}
		}
	}
	/**
	 * Implemented by callers that want to know when a drag starts (STATE_TOUCHING) and ends or is
	 * cancelled (STATE_NOT_TOUCHING).
	 */
	public interface OnTouchStateChangeListener
	{
		public static final int STATE_TOUCHING = 1;
		public static final int STATE_NOT_TOUCHING = 2;
		
		public void onTouchStateChange(int newState);
	}
}
