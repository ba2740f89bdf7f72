package com.peldavio.fattybooth.math;

import android.util.FloatMath;

public class DisplacementMap {
	public static final int DIR_X = 0;
	public static final int DIR_Y = 1;
	/**
	 * 格式为：按行存储，每个象素存两个float，分别是x轴和y轴的位移量。
	 */
	public float[] mData;
	public int mWidth, mHeight;
	private float[] mWorkspacePoint = {0, 0};
	public DisplacementMap(int width, int height, float[] data) {
		mWidth = width;
		mHeight = height;
		mData = data;
	}

	/**
	 * Returns an <i>x</i>- or <i>y</i>-displacement at a given position.
	 * 
	 * @param x X-coordinate
	 * @param y Y-coordinate
	 * @param dir
	 * @return
	 */
	private float getAt(int x, int y, int dir) {
		float value = 0;
		// Rows hold 2*mWidth floats, as x,y pairs. For example, width 4 with x=1, y=2, dir=DIR_Y
		// gives 8*2+2+1=19.
		int idx = (mWidth*2)*y+x * 2 + dir;
		try {
			value = mData[idx];
		} catch(ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return value;
	}
	private float getBilinear(int dir, float xAlpha, float yAlpha, int x0, int y0, int x1, int y1) {
		float v0 = getAt(x0, y0, dir);
		float v1 = getAt(x1, y0, dir);
		float v2 = getAt(x0, y1, dir);
		float v3 = getAt(x1, y1, dir);
		return linearInterpolate4(v0, v1, v2, v3, xAlpha, yAlpha);
	}
	/**
	 * 2D线性插值
	 * 
	 * @param v0 左上点
	 * @param v1 右上点
	 * @param v2 左下点
	 * @param v3 右下点
	 * @param tx 一行中的插值参数(左至右从0到1)
	 * @param ty 一列中的插值参数(上至下从0到1)
	 * @return
	 */
	public static float linearInterpolate4(float v0, float v1, float v2, float v3, float tx, float ty) {
		// Blends the top pair and the bottom pair by tx, then blends those two results by ty.
		float horizInterp1 = (v1 - v0) * tx + v0;
		float horizInterp2 = (v3 - v2) * tx + v2;
		return horizInterp1 + (horizInterp2 - horizInterp1) * ty ;
	}
	
	/**
	 * Bounds are inclusive: valid coordinates run from 0 to mWidth-1 and from 0 to mHeight-1.
	 */
	public boolean isWithin(float x, float y) {
		boolean isWithin = true;
		if(x < 0) isWithin = false;
		else if(y < 0) isWithin = false;
		else if(x > mWidth - 1) isWithin = false;
		else if(y > mHeight - 1) isWithin = false;
		
		return isWithin;
	}
	/**
	 * 
	 * @param x X-coordinate
	 * @param y Y-coordinate
	 * @return
	 */
	public float[] lookUpBilinear(float x, float y) {
		// The right and bottom neighbours. For x=2.25, left is 2, right is 3, and xAlpha is 0.25.
		// For integral x both equal left and the weight is 0.
		final int right = (int) FloatMath.ceil(x);
		final int bottom = (int) FloatMath.ceil(y);

		final int left = (int) x;
		final int top = (int) y;

		float xAlpha = x - left;
		float yAlpha = y - top;

		mWorkspacePoint[0] = getBilinear(DIR_X, xAlpha, yAlpha, left, top, right, bottom);
		mWorkspacePoint[1] = getBilinear(DIR_Y, xAlpha, yAlpha, left, top, right, bottom);
		
		// Shared array, overwritten by the next lookup.
		return mWorkspacePoint;
	}
}
