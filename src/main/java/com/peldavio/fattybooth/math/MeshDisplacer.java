package com.peldavio.fattybooth.math;

import android.graphics.Matrix;

/**
 * Warps a face fatter. The displacement map is defined on a template face (fixed eye, mouth and
 * chin positions, in template units); getCorrectiveMatrix carries the template onto the picked
 * face, and computeVerts moves every grid point of the image by the displacement found at its
 * place in the template, for Canvas.drawBitmapMesh.
 */
public class MeshDisplacer {
	// Template face, in template units: the map spans MAP_WIDTH x MAP_HEIGHT.
	public static final int MAP_WIDTH = 120;
	public static final int MAP_HEIGHT = 150;
	static final float AXIS_X = 60;
	static final float[] TEMPLATE_POINTS = {
			40, 45,		// left eye
			80, 45,		// right eye
			60, 85,		// mouth
			60, 105,	// chin
	};
	// Largest outward push of the cheeks and jaw, and downward push of the chin.
	static final float CHEEK_PUSH = 12;
	static final float CHIN_PUSH = 8;
	// Distance from the map's edge over which the displacement fades to nothing.
	static final float EDGE_FADE = 25;
	// Size of the chin_shadow and double_chin drawables, which are drawn in template units.
	static final float SHADOW_WIDTH = 50, SHADOW_HEIGHT = 24;
	static final float DOUBLE_CHIN_WIDTH = 44;

	/** Where chin_shadow is drawn on the source image, before the warp. */
	public Matrix mChinShadowMat = new Matrix();
	/** Where double_chin is drawn on the warped image, below the moved chin. */
	public Matrix mDoubleChinMat = new Matrix();

	final DisplacementMap mMap;
	final Matrix mMapMatrix = new Matrix();
	int mImageWidth, mImageHeight;
	int mMeshWidth, mMeshHeight;

	public MeshDisplacer(int width, int height) {
		mImageWidth = width;
		mImageHeight = height;
		mMeshWidth = 1;
		mMeshHeight = 1;
		mMap = new DisplacementMap(MAP_WIDTH, MAP_HEIGHT, computeMap());
	}

	static float smoothStep(float t) {
		t = Math.max(0, Math.min(1, t));
		return t * t * (3 - 2 * t);
	}

	/**
	 * Cheeks and jaw pushed outward from the face's vertical axis and the chin downward, strongest
	 * on the lower face, nothing at the eyes' level and above, fading to nothing at the map's edge.
	 */
	static float[] computeMap() {
		float[] data = new float[MAP_WIDTH * MAP_HEIGHT * 2];
		float eyeY = TEMPLATE_POINTS[1], mouthY = TEMPLATE_POINTS[5], chinY = TEMPLATE_POINTS[7];
		for (int y = 0; y < MAP_HEIGHT; y++) {
			for (int x = 0; x < MAP_WIDTH; x++) {
				float edge = Math.min(Math.min(x, MAP_WIDTH - 1 - x), Math.min(y, MAP_HEIGHT - 1 - y));
				float fade = Math.min(1, edge / EDGE_FADE);
				float lowerFace = smoothStep((y - eyeY) / (mouthY - eyeY));
				float fromAxis = (x - AXIS_X) / AXIS_X;
				float nearAxis = (float) Math.exp(-fromAxis * fromAxis * 4);
				float towardChin = smoothStep((y - (mouthY - 20)) / (chinY - mouthY + 20));
				int idx = (y * MAP_WIDTH + x) * 2;
				data[idx] = CHEEK_PUSH * fromAxis * lowerFace * fade;
				data[idx + 1] = CHIN_PUSH * nearAxis * towardChin * fade;
			}
		}
		return data;
	}

	public void setMeshSize(int cols, int rows) {
		mMeshWidth = cols;
		mMeshHeight = rows;
	}

	public int getMeshWidth() {
		return mMeshWidth;
	}

	public int getMeshHeight() {
		return mMeshHeight;
	}

	public void setImageSize(int width, int height) {
		mImageWidth = width;
		mImageHeight = height;
	}

	public void appendMapMatrix(Matrix matrix) {
		mMapMatrix.postConcat(matrix);
	}

	/**
	 * The matrix that carries the template face onto facePoints (left eye, right eye, mouth, chin;
	 * x then y each): the eyes and the chin fix position, size and tilt. Also sets mChinShadowMat
	 * and mDoubleChinMat to follow the face.
	 */
	public Matrix getCorrectiveMatrix(float[] facePoints) {
		float[] src = { TEMPLATE_POINTS[0], TEMPLATE_POINTS[1], TEMPLATE_POINTS[2],
				TEMPLATE_POINTS[3], TEMPLATE_POINTS[6], TEMPLATE_POINTS[7] };
		float[] dst = { facePoints[0], facePoints[1], facePoints[2], facePoints[3],
				facePoints[6], facePoints[7] };
		Matrix corrective = new Matrix();
		if (!corrective.setPolyToPoly(src, 0, dst, 0, 3)) {
			// eyes and chin in a line: keep the size the eyes give and only move the template
			float scale = (float) Math.hypot(dst[2] - dst[0], dst[3] - dst[1]) / (src[2] - src[0]);
			corrective.setScale(scale, scale);
			corrective.postTranslate(dst[4] - src[4] * scale, dst[5] - src[5] * scale);
		}

		float chinX = TEMPLATE_POINTS[6], chinY = TEMPLATE_POINTS[7];
		mChinShadowMat.setTranslate(chinX - SHADOW_WIDTH / 2, chinY - SHADOW_HEIGHT / 2);
		mChinShadowMat.postConcat(corrective);

		float movedChinY = chinY + mMap.lookUpBilinear(chinX, chinY)[1];
		mDoubleChinMat.setTranslate(chinX - DOUBLE_CHIN_WIDTH / 2, movedChinY + 1);
		mDoubleChinMat.postConcat(corrective);
		return corrective;
	}

	/**
	 * (meshWidth + 1) * (meshHeight + 1) grid points spanning the image, as x, y pairs, each moved
	 * by the map's displacement at its place in the template; points off the map stay put.
	 */
	public float[] computeVerts() {
		float[] verts = new float[(mMeshWidth + 1) * (mMeshHeight + 1) * 2];
		Matrix toTemplate = new Matrix();
		mMapMatrix.invert(toTemplate);
		float[] pt = new float[2];
		int idx = 0;
		for (int row = 0; row <= mMeshHeight; row++) {
			float y = (float) mImageHeight * row / mMeshHeight;
			for (int col = 0; col <= mMeshWidth; col++) {
				float x = (float) mImageWidth * col / mMeshWidth;
				pt[0] = x;
				pt[1] = y;
				toTemplate.mapPoints(pt);
				if (mMap.isWithin(pt[0], pt[1])) {
					float[] d = mMap.lookUpBilinear(pt[0], pt[1]);
					pt[0] += d[0];
					pt[1] += d[1];
					mMapMatrix.mapPoints(pt);
				} else {
					pt[0] = x;
					pt[1] = y;
				}
				verts[idx++] = pt[0];
				verts[idx++] = pt[1];
			}
		}
		return verts;
	}
}
