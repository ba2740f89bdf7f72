/*
 * Replacement of the outside native face-detection library org.siprop.opencv: the members the
 * app calls, handed on to OpenCV's Java package (org.openpnp:opencv) and its cascade classifier.
 */
package org.siprop.opencv;

import android.graphics.Rect;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.io.File;

public class OpenCV {
    static {
        nu.pattern.OpenCV.loadLocally();
    }

    private CascadeClassifier mClassifier;
    private Mat mSource;

    /** Loads the cascade; false when the file is missing, empty or not a cascade. */
    public boolean initFaceDetection(String cascadePath) {
        File file = new File(cascadePath);
        if (!file.isFile() || file.length() == 0) {
            return false;
        }
        mClassifier = new CascadeClassifier(cascadePath);
        if (mClassifier.empty()) {
            mClassifier = null;
            return false;
        }
        return true;
    }

    /** Takes ARGB pixels, row by row, as the detector's grey source image. */
    public boolean setSourceImage(int[] argbPixels, int width, int height) {
        if (argbPixels == null || width <= 0 || height <= 0 || argbPixels.length < width * height) {
            return false;
        }
        byte[] grey = new byte[width * height];
        for (int i = 0; i < grey.length; i++) {
            int p = argbPixels[i];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            grey[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
        }
        releaseSource();
        mSource = new Mat(height, width, CvType.CV_8UC1);
        mSource.put(0, 0, grey);
        Imgproc.equalizeHist(mSource, mSource);
        return true;
    }

    /** The largest face in the source image, in its pixels, or null when none is found. */
    public Rect findSingleFace() {
        if (mClassifier == null || mSource == null) {
            return null;
        }
        MatOfRect faces = new MatOfRect();
        mClassifier.detectMultiScale(mSource, faces);
        org.opencv.core.Rect largest = null;
        for (org.opencv.core.Rect r : faces.toArray()) {
            if (largest == null || r.area() > largest.area()) {
                largest = r;
            }
        }
        faces.release();
        return largest == null ? null
                : new Rect(largest.x, largest.y, largest.x + largest.width, largest.y + largest.height);
    }

    public void releaseFaceDetection() {
        mClassifier = null;
        releaseSource();
    }

    private void releaseSource() {
        if (mSource != null) {
            mSource.release();
            mSource = null;
        }
    }
}
