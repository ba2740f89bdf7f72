/*
 * Draws a bitmap stretched to the view's measured size, with an optional foreground bitmap
 * stretched over it. onMeasure picks a size that keeps the bitmap's aspect ratio within the
 * parent's constraints. Nothing is drawn, not even the foreground, while the main bitmap is null
 * or recycled.
 */
package com.peldavio.fattybooth.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.peldavio.fattybooth.Utils;

public class SimpleImageView extends View {
	Bitmap mBitmap;
	Bitmap mForegroundBitmap;
	
	Context mContext;
	public final static String LOG_TAG = SimpleImageView.class.getSimpleName();
	
	public SimpleImageView(Context context) {
		super(context);
		mContext = context;
		mBitmap = null;
		mForegroundBitmap = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(mBitmap != null && !mBitmap.isRecycled()) {
			canvas.save();
			
			float measuredWidth = getMeasuredWidth();
			float measuredHeight = getMeasuredHeight();
			
			// Scaling each axis separately makes the bitmap fill exactly the measured area.
			float sx = measuredWidth / mBitmap.getWidth();
			float sy = measuredHeight / mBitmap.getHeight();
			canvas.scale(sx, sy);
						
			canvas.drawBitmap(mBitmap, 0, 0, Utils.filteringPaint);
			canvas.restore();
			
			canvas.save();
			if (mForegroundBitmap != null) {
				// The foreground gets its own scale, so it covers the same area even at a
				// different resolution.
				sx = measuredWidth / mForegroundBitmap.getWidth();
				sy = measuredHeight / mForegroundBitmap.getHeight();
				canvas.scale(sx, sy);
				canvas.drawBitmap(mForegroundBitmap, 0, 0, Utils.filteringPaint);
			}
			canvas.restore();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (null == mBitmap) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			int bmpWidth = mBitmap.getWidth();
			int bmpHeight = mBitmap.getHeight();
			
			int w = resolveSize(bmpWidth, widthMeasureSpec);
			int h = resolveSize(bmpHeight, heightMeasureSpec);
			
			// Keep the bitmap's aspect ratio within the available size
			if(bmpWidth != w || bmpHeight != h) {
				// For example, a 800x600 bitmap under an at-most 400x400 spec resolves to 400x400.
				// The ratios are 0.5 and about 0.667, so the smaller one wins and h becomes 300.
				final float ratio_x = ((float)w) / bmpWidth;
				final float ratio_y = ((float)h) / bmpHeight;
				
				if(ratio_x < ratio_y) {
					h = (int)(bmpHeight * ratio_x + 0.5);
				} else {
					w = (int)(bmpWidth * ratio_y + 0.5);
				}
			}
			
			setMeasuredDimension(w, h);			
		}
	}

	public void setBitmap(Bitmap bmp) {
		// The previous bitmap is only dropped, never recycled, so its owner keeps responsibility
		// for it.
		if(mBitmap != bmp) {
			mBitmap = bmp;
			requestLayout();
			invalidate();
		}
	}

	public void setForegroundBitmap(Bitmap foregroundBitmap) {
		mForegroundBitmap = foregroundBitmap;
		invalidate();
	}
	
	public void setImageResourceId(int resld) {
		setBitmap(Utils.decodeBitmap(mContext, resld, Utils.nonLeakSampleDownOptions));
	}
}
