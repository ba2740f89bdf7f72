/*
 * Static helpers that decode bitmaps from resources, content URIs and the app's private files,
 * write them as PNG or JPEG to private storage or to an absolute external path, and rotate them.
 * The Options and Paint presets are built once in the static block and shared by every caller.
 * Reads return null and writes return false when opening or closing a file fails, so callers must
 * check results instead of catching exceptions.
 */
package com.peldavio.fattybooth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils{

	public final static String LOG_TAG = Utils.class.getName();
	
	
	/**
	 * Intent extra keys. The before and after keys carry private file names that go to readImage.
	 * The value of KEY_VIEW_BITMAP is compared against KEY_BEFORE_BITMAP. KEY_BITMAP_ALREADY_SAVED
	 * carries a boolean, and KEY_POST_BITMAP passes a file name on to the posting screens.
	 */
	public static final String KEY_FACE_RECT = "com.peldavio.fattybooth.FACE_RECT";
	public static final String KEY_BEFORE_BITMAP = "com.peldavio.fattybooth.BEFORE_BITMAP";
	public static final String KEY_AFTER_BITMAP = "com.peldavio.fattybooth.AFTER_BITMAP";
	public static final String KEY_POST_BITMAP = "com.peldavio.fattybooth.POST_BITMAP";
	public static final String KEY_VIEW_BITMAP = "com.peldavio.fattybooth.VIEW_BITMAP";
	public static final String KEY_BITMAP_ALREADY_SAVED = "com.peldavio.fattybooth.BITMAP_ALREADY_SAVED";
	
	/**
	 * These are single mutable instances shared by every decode that uses them, so changing a
	 * field on one (for example inSampleSize) changes it for all later callers.
	 */
	public static final Options nonLeakOptions;
	public static final Options nonLeakSampleDownOptions;
	public static final Options nonLeak888Options;
	public static final Options decodeBoundsOptions;
	public static final Paint filteringPaint;
	public static final Paint transferPaint;
	

	static {
		decodeBoundsOptions = new Options();
		// With inJustDecodeBounds a decode returns null and only fills outWidth and outHeight on
		// these options.
		decodeBoundsOptions.inJustDecodeBounds = true;
		decodeBoundsOptions.inPurgeable = true;
		decodeBoundsOptions.inScaled = false;
		decodeBoundsOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		filteringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		filteringPaint.setFilterBitmap(true);
		
		nonLeakOptions = new Options();
		nonLeakOptions.inPurgeable = true;
		nonLeakOptions.inScaled = false;
		
		nonLeak888Options = new Options();
		nonLeak888Options.inPurgeable = true;
		nonLeak888Options.inScaled = false;
		nonLeak888Options.inPreferredConfig = Config.ARGB_8888;
		
		nonLeakSampleDownOptions = new Options();
		nonLeakSampleDownOptions.inPurgeable = true;
		nonLeakSampleDownOptions.inDither = true;
		// A sample size of 2 halves each side. For example, 2000x1500 decodes to 1000x750, a
		// quarter of the pixels, and RGB_565 stores them at 2 bytes each.
		nonLeakSampleDownOptions.inSampleSize = 2;
		nonLeakSampleDownOptions.inScaled = false;
		nonLeakSampleDownOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		
		transferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		transferPaint.setFilterBitmap(true);
		
	}
	
	public static boolean checkExternalStorage(){
		String storageState = Environment.getExternalStorageState();
		// True only for the read-write mounted state, so media mounted read-only counts as
		// unavailable.
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

	public static void deleteExternalFile(String path){
	}
	
	/**
	 * The options may be null, as writeImageFromResource passes, in which case BitmapFactory
	 * defaults apply, including density scaling.
	 */
	public static Bitmap decodeBitmap(Context c, int res_id, BitmapFactory.Options options){
		return BitmapFactory.decodeResource(c.getResources(), res_id, options);
	}
	
	public static Bitmap decodeBitmap(Context c, Uri imageUri, int factor) {
		return decodeBitmap(c, imageUri, factor, Config.RGB_565);
	}
	
	/**
	 * factor becomes inSampleSize, so 4 gives a quarter of the width and height. Returns null if
	 * the URI cannot be opened or an IOException occurs. decodeStream can also yield null for data
	 * it cannot decode.
	 */
	public static Bitmap decodeBitmap(Context c, Uri imageUri, int factor, Config preferredConfig) {
		InputStream stream;
		try {
			stream = c.getContentResolver().openInputStream(imageUri);
			Options options = new Options();
			options.inSampleSize = factor;
			options.inPreferredConfig = preferredConfig;
			options.inScaled = false;
			options.inPurgeable = true;
			Bitmap bm = BitmapFactory.decodeStream(new PatchInputStream(stream), null, options);
			stream.close();
			return bm;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String externalTempPath(String tempFileName){
		// Joins the external storage root and the name. A root of /sdcard and the name a.jpg give
		// /sdcard/a.jpg.
		return new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath()).append(File.separator).append(tempFileName).toString();
	}

	public static void makeFullScreen(Activity a){
		// requestWindowFeature must run before setContentView, which is why ViewMorphActivity
		// calls this first in onCreate.
		a.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window w = a.getWindow();
		w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static Bitmap readImage(Context c, String fileName){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return readImage(c, fileName, options);
	}
	
	/**
	 * fileName is a name inside the app's private files directory, as opened by openFileInput, not
	 * a path. A missing file yields null.
	 */
	public static Bitmap readImage(Context c, String fileName, BitmapFactory.Options options){
		FileInputStream fis;		
		Bitmap bmp = null;
		try {
			fis = c.openFileInput(fileName);
			bmp = BitmapFactory.decodeStream(fis, null, options);
			fis.close();
			// decodeStream gives null for a file that is no image, or with inJustDecodeBounds
			if (bmp != null)
				Log.i("Util", "loading bitmap width: "+bmp.getWidth() + " height: "+bmp.getHeight());
			return bmp;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;		
	}
	
	/**
	 * rectFor returns this same instance on every call, so a caller must use or copy the result
	 * before the next call overwrites it.
	 */
	static Rect sWorkRect = new Rect();
	public static Rect rectFor(Bitmap bmp){
		sWorkRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
		return sWorkRect;
	}
	
	/**
	 * Rotates about the centre. For 90 degrees, a 640x480 bitmap becomes 480x640. When a new
	 * bitmap is produced the input is recycled and must not be used again. On OutOfMemoryError the
	 * input is kept and null is returned. A null bitmap or 0 degrees returns the input unchanged.
	 */
	public static Bitmap rotate(Bitmap b, int degrees) {
	    if (degrees != 0 && b != null) {
	        Matrix m = new Matrix();
	        m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
	        try {
	            Bitmap b2 = Bitmap.createBitmap(
	                b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	            if (b != b2) {
	                b.recycle();
	                b = b2;
	            }
	        } catch (OutOfMemoryError ex) {
	            // Not enough memory to rotate.
	        	return null;
	        }
	    }

	    return b;
	}
	
	public static boolean writeImagExternal(Bitmap bmp, String filename){
		// JPEG at quality 90 to an absolute file path.
		return writeImageExternal(bmp, filename, CompressFormat.JPEG, 90);
	}
	
	public static boolean writeImage(Context c, String fileName, Bitmap bmp){
		// PNG is lossless, so the quality of 100 does not affect the output.
		return writeImage(c, fileName, bmp, Bitmap.CompressFormat.PNG, 100);
	}
	
	public static boolean writeImage(Context c, String fileName, Bitmap bmp, Bitmap.CompressFormat format, int quality){
		FileOutputStream fos;
		try {
			// MODE_PRIVATE replaces any existing file of that name. The method reports success
			// once the stream closes, without checking the boolean that compress returns.
			fos = c.openFileOutput(fileName, Context.MODE_PRIVATE);
			bmp.compress(format, quality, fos);
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static boolean writeImageExternal(Bitmap bmp, String filePath, CompressFormat format, int quality) {
		File f = new File(filePath);
		boolean succeeded = false;
		try {
			FileOutputStream fos = new FileOutputStream(f);
			bmp.compress(format, quality, fos);
			fos.close();
			succeeded = true;
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "Unablet to write file FileNotFoundException "+filePath);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Unablet to write file IOException "+filePath);
		}
		return succeeded;
	}
	
	/**
	 * Decodes the resource with default options and stores it as a private PNG under fileName.
	 */
	public static void writeImageFromResource(Context c, String fileName, Integer res_id){
		Bitmap bmp = decodeBitmap(c, res_id, null);
		writeImage(c, fileName, bmp);
	}
	
}
