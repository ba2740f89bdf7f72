/*
 * Builds a tint color matrix from an RGB color, and averages bitmap colors in a square window
 * around a point. sampleAround returns the shared mWorkColor array, so each call overwrites the
 * previous result.
 */
package com.peldavio.fattybooth.math;

import android.graphics.Bitmap;

public class ColorAnalyser {
	
	float[] mWorkColor = new float[3];
	
	
	/**
	 * Read as four rows of five, the RGB rows have zero multipliers plus a constant offset, and
	 * alpha is scaled by the argument. For example, color[0]=0.8 gives 204-120=84, while 0.3 gives
	 * a negative value that is clamped to 0.
	 */
	public float[] getColorMatrix(float[] color, float alpha) {
		float[] colorMatrix = new float[] {
				0,0,0,0, Math.max(0, color[0] * 255 - 120),
				0,0,0,0, Math.max(0, color[1] * 255 - 120),
				0,0,0,0, Math.max(0, color[2] * 255 - 120),
				0,0,0, alpha, 0
		};
		return colorMatrix;
	}
	
	/**
	 * 
	 * @param bmp
	 * @param x
	 * @param y
	 * @param pad 在点左右各取多少个像素来计算平均颜色
	 * @return 一个[r, g, b]的float数组，颜色值从0~1
	 */
	public float[] sampleAround(Bitmap bmp, 
								final int x, final int y, final int pad) {
		// The window is clipped to the bitmap. For example, x=1, pad=3 and width 100 give columns
		// 0 to 4.
		int startX = Math.max(0, x - pad);
		int endX = Math.min(bmp.getWidth() - 1, x + pad);
		int startY = Math.max(0, y - pad);
		int endY = Math.min(bmp.getHeight() - 1, y + pad);
		
		double r, g, b;
		r = g = b = 0;
		long nSample = 0;
		
		for(int y0 = startY; y0 <= endY; y0++) {
			for(int x0 = startX; x0 <= endX; x0++) {
				// getPixel returns packed ARGB, so bits 16-23 are red, 8-15 green and 0-7 blue,
				// each scaled to 0..1.
				r += ((bmp.getPixel(x0, y0) >> 16) & 0xff) / 255.0;
				g += ((bmp.getPixel(x0, y0) >> 8) & 0xff) / 255.0;
				b += (bmp.getPixel(x0, y0) & 0xff) / 255.0;
				nSample++;
			}
		}
		
		mWorkColor[0] = (float)(r / nSample);
		mWorkColor[1] = (float)(g / nSample);
		mWorkColor[2] = (float)(b / nSample);
		
		return mWorkColor;
	}
}
