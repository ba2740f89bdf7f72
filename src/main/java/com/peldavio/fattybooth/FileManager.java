/*
 * Tracks the app's internal files named before_N or after_N, sorted by N with the before file
 * ahead of the after file, so list positions 2k and 2k+1 form one pair. refresh rebuilds that name
 * list from the context's files and refills mBitmaps from it, topping up with mPlaceholders
 * resources while fewer than LIMIT files exist. saveResult adds a new pair after the highest index
 * and deletes the oldest pairs to stay within LIMIT. getBitmaps returns the same list object that
 * refresh clears and refills, so whoever holds it sees each refresh.
 */
package com.peldavio.fattybooth;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Responsible for managing files on the device. Each class instance keeps a list
 * of files in the designated application space in mFileList. Each member is
 * either a 'before' or an 'after' image, ordered by the index in its name.
 * 
 */
public class FileManager {
    public static final String LOG_TAG = FileManager.class.getSimpleName();
    /**
     * Caps both the number of bitmaps refresh loads and the number of names saveResult keeps; 8
     * means four before/after pairs.
     */
    public static final int LIMIT = 8;

    /**
     * Used with find rather than matches, so before_3.jpg matches with group 1 "before" and group
     * 2 "3", and extra text around the name is allowed.
     */
    static final Pattern FILE_NAME_PATTERN = Pattern.compile("(before|after)[_](\\d+)");

    /** the context, from constructor */
    Context mAppContext;

    /** names of files from the application's internal space */
    List<String> mFileList;
    
    List<Bitmap> mBitmaps;

    Integer[] mPlaceholders;

    public FileManager(Context context) {
        mAppContext = context;
        mFileList = new ArrayList<String>();
        mBitmaps = new ArrayList<Bitmap>();
        mPlaceholders = null;
    }

    /**
     * Reads resources as before/after pairs: four ids become before_0, after_0, before_1 and
     * after_1, with no extension. With an odd count, the last id is ignored.
     */
    public static void deflatePlaceHolders(Context context, Integer[] resources) {
        int limit = resources.length / 2;

        for (int i = 0; i < limit; i++) {
            Integer before = resources[i * 2];
            Integer after = resources[i * 2 + 1];
            Utils.writeImageFromResource(context, "before_" + i, before);
            Utils.writeImageFromResource(context, "after_" + i, after);
        }
    }

    /**
     * deletes a file from the internal storage.
     * 
     * @param fileName the name of the file to delete
     * @return true if successful
     */
    private boolean deleteFile(String fileName) {
        Log.i(LOG_TAG, "deleting file " + fileName);
        return mAppContext.deleteFile(fileName);
    }

    private void updateFileList() {
        Log.i(LOG_TAG, "start updating file list");
        // Clearing first keeps repeated refreshes from duplicating names.
        mFileList.clear();
        for (String file : mAppContext.fileList()) {
            Matcher m = FILE_NAME_PATTERN.matcher(file);
            if (m.find()) {
                mFileList.add(file);
                Log.i(LOG_TAG, "file match found: " + file);
            } else {
                Log.i(LOG_TAG, "file NO match: " + file);
            }
        }

        // The indices are compared as numbers, so after_9 sorts ahead of before_10, which a plain
        // string sort would not do. Within the same index, before comes first. Every name here
        // already matched, so the second find always succeeds.
        Collections.sort(mFileList, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                Matcher m1 = FILE_NAME_PATTERN.matcher(s1);
                Matcher m2 = FILE_NAME_PATTERN.matcher(s2);

                m1.find();
                m2.find();

                // A digit run beyond int range makes parseInt throw NumberFormatException.
                int i1 = Integer.parseInt(m1.group(2));
                int i2 = Integer.parseInt(m2.group(2));

                if (i1 < i2) {
                    return -1;
                } else if (i1 > i2) {
                    return 1;
                } else {
                    String t1 = m1.group(1);
                    String t2 = m2.group(1);

                    if (t1.equals(t2)) {
                        return 0;
                    } else if (t1.equals("before")) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            }
        });

        Log.i(LOG_TAG, "after reorganize " + mFileList);
    }

    /**
     * Returns the live list, not a copy; refresh and releaseAll change what callers see.
     */
    public List<Bitmap> getBitmaps() {
        return mBitmaps;
    }
    
    /**
     * The index must be below the number of matched files, or List.get throws.
     */
    public String getFileName(int index) {
        return mFileList.get(index);
    }
    
    public void refresh() {
        mBitmaps.clear();
        updateFileList();
        int placeholderTotal = null!=mPlaceholders?mPlaceholders.length:0;
        // Example: with 3 files and 8 placeholders, min(8, 11) gives 8 bitmaps, 3 from files and
        // then placeholders 0 to 4. With mPlaceholders null, as the constructor leaves it, only
        // files are loaded, at most the first LIMIT in sorted order.
        int listTotal = mFileList.size()<LIMIT?Math.min(LIMIT, placeholderTotal+mFileList.size()):LIMIT;
        for (int i=0;i<listTotal && i<LIMIT;i++) {
            // This stays negative while i is still within the file list, so the files always come
            // before any placeholders.
            int placeholderIndex = i-mFileList.size();
            if (placeholderIndex>=0) {
                mBitmaps.add(i, Utils.decodeBitmap(
                        mAppContext,
                        mPlaceholders[placeholderIndex],
                        Utils.nonLeakSampleDownOptions));
                continue;
            }
            String fileName = mFileList.get(i);
            mBitmaps.add(i, Utils.readImage(mAppContext, fileName, Utils.nonLeakSampleDownOptions));
        }
    }
    
    /**
     * Afterwards mBitmaps is null, so refresh and the loops over getBitmaps cannot be used on this
     * instance again.
     */
    public void releaseAll() {
        if (null != mBitmaps) {
            for (Bitmap bm : mBitmaps) {
                bm.recycle();
            }
            mBitmaps = null;
        }
    }

    public void saveResult(Bitmap before, Bitmap after) {
        // The list is reloaded from storage only when it is empty; otherwise the in-memory list,
        // kept in step by earlier saves, is trusted.
        if (mFileList.size() == 0) {
            this.updateFileList();
        }

        int idx = 0;

        if (mFileList != null && mFileList.size() > 0) {
            // Because of the sort, the last name carries the highest index. For example, a list
            // ending in after_4.jpg gives idx 4, and the new pair is before_5.jpg and after_5.jpg.
            // An empty list leaves idx at 0, so the first pair is _1.
            Matcher m = FILE_NAME_PATTERN.matcher(mFileList.get(mFileList.size() - 1));
            m.find();
            idx = Integer.parseInt(m.group(2));
        }

        // Each pass drops the oldest pair from the front. With 8 names this removes one pair to
        // reach 6, and the two added below bring the count back to 8. mBitmaps is not touched, so
        // refresh is needed to show the change.
        while (mFileList.size() >= LIMIT) {
            this.deleteFile(mFileList.remove(0));
            this.deleteFile(mFileList.remove(0));
        }

        idx++;
        String fnBefore = "before_" + idx + ".jpg";
        String fnAfter = "after_" + idx + ".jpg";

        // JPEG quality 90. These names end in .jpg, unlike the files deflatePlaceHolders writes,
        // but both forms match FILE_NAME_PATTERN.
        Utils.writeImage(mAppContext, fnBefore, before, Bitmap.CompressFormat.JPEG, 90);
        Utils.writeImage(mAppContext, fnAfter, after, Bitmap.CompressFormat.JPEG, 90);
        mFileList.add(fnBefore);
        mFileList.add(fnAfter);

        Log.d(LOG_TAG, "writing file before_" + idx + " and after_" + idx);
    }
}
