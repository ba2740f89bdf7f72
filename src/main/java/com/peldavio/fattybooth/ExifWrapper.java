package com.peldavio.fattybooth;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Reads the rotation a picture's EXIF orientation tag asks for. Kept in its own class so that a
 * platform without EXIF support fails in checkAvailable() and nowhere else.
 */
public class ExifWrapper {
	int mOrientation;

	/** Loads this class and the platform's EXIF support; throws where they are missing. */
	public static void checkAvailable() throws ClassNotFoundException {
		Class.forName(ExifInterface.class.getName());
	}

	public ExifWrapper(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			mOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			mOrientation = ExifInterface.ORIENTATION_UNDEFINED;
		}
	}

	/** The clockwise rotation in degrees (0, 90, 180 or 270); 0 without a readable tag. */
	public int getAngle() {
		switch (mOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}
}
