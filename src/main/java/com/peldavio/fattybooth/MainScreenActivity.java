/*
 * On first launch, copies the bundled before/after drawables into internal storage through
 * FileManager, then shows every stored picture in a grid. The grid adapter holds the same list
 * object that FileManager.getBitmaps returns. onStart calls refresh and then notifyDataSetChanged,
 * so the grid shows the reloaded bitmaps without setBitmaps being called again. Tapping a cell
 * opens ViewMorphActivity with that cell's pair of file names. The start button opens
 * PickPictureActivity, and the help button shows a dialog with clickable links.
 */
package com.peldavio.fattybooth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.peldavio.fattybooth.view.SimpleImageView;

import java.util.List;

/**
 * Main entry point for the app. Shows the saved images and starts the next
 * screen.
 * 
 */
public class MainScreenActivity extends BaseActivity {
    public static final int DIALOG_HELP = 1;

    static final String APP = "fattybooth";
    /**
     * The key under which the first-run flag is stored in the preferences file named by APP.
     */
    static final String HAS_RAN = "first_run";

    GridView mGridView;
    ImageButton mHelpButton;

    /** List of file names */
    FileManager mFileManager;

    ImageGridAdatper mAdapter;

    /**
     * The flag is committed before the drawables are written, so the defaults are written at most
     * once for a given set of preferences.
     */
    void checkFirstRun() {
        SharedPreferences prefs = getSharedPreferences(APP, MODE_PRIVATE);
        boolean hasRan = prefs.getBoolean(HAS_RAN, false);

        if (!hasRan) {
            // Set the default images
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(HAS_RAN, true);
            editor.commit();

            // Order matters here, because deflatePlaceHolders reads this array in before/after
            // pairs.
            Integer[] resources = new Integer[] {
                    R.drawable.before_0, R.drawable.after_0,
                    R.drawable.before_1, R.drawable.after_1,
            };

            FileManager.deflatePlaceHolders(this, resources);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.makeFullScreen(this);
        setContentView(R.layout.main);

        // The FileManager must exist before checkFirstRun and setupViews run, since setupViews
        // takes its bitmap list.
        mFileManager = new FileManager(this);

        checkFirstRun();

        ImageButton button = (ImageButton)findViewById(R.id.btn_start);
        button.setOnClickListener(new View.OnClickListener() {
            /**
             * On start button click, start the next screen
             */
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainScreenActivity.this, PickPictureActivity.class);
                startActivity(intent);
            }
        });

        // The adapter receives the FileManager's list here, but that list stays empty until the
        // refresh in onStart.
        setupViews();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_HELP:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.help_about);
                TextView text = new TextView(this);
                SpannableString link = new SpannableString(getText(R.string.help_about_msg));
                // Linkify turns web addresses and email addresses into spans. LinkMovementMethod
                // is what makes tapping those spans follow them.
                Linkify.addLinks(link, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                text.setText(link);
                text.setMovementMethod(LinkMovementMethod.getInstance());
                text.setTextColor(Color.WHITE);
                builder.setView(text);
                builder.setCancelable(true);
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The pairing relies on FileManager's order, where before files sit at even positions. For
     * example, position 5 is odd, so it gives before 4 and after 5 and shows the after picture
     * first. Position 4 gives before 4 and after 5 and shows the before picture.
     */
    void onItemClicked(int position) {
        int beforeIdx;
        int afterIdx;
        String displayType;

        if ((position % 2) == 0) {
            beforeIdx = position;
            afterIdx = position + 1;
            displayType = Utils.KEY_BEFORE_BITMAP;
        } else {
            beforeIdx = position - 1;
            afterIdx = position;
            displayType = Utils.KEY_AFTER_BITMAP;
        }

        String fnBefore = mFileManager.getFileName(beforeIdx);
        String fnAfter = mFileManager.getFileName(afterIdx);

        Intent intent = new Intent(this, ViewMorphActivity.class);

        intent.putExtra(Utils.KEY_BEFORE_BITMAP, fnBefore);
        intent.putExtra(Utils.KEY_AFTER_BITMAP, fnAfter);
        intent.putExtra(Utils.KEY_VIEW_BITMAP, displayType);

        // The images are already saved
        intent.putExtra(Utils.KEY_BITMAP_ALREADY_SAVED, true);

        this.startActivity(intent);
    }

    void onItemLongClicked(int position) {
        
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, so a pair saved on a later screen appears
        // when the user returns.
        mFileManager.refresh();
        mAdapter.notifyDataSetChanged();
    }
    
    void setupViews() {
        mGridView = (GridView) findViewById(R.id.images_grid);
        mHelpButton = (ImageButton) findViewById(R.id.btn_help);

        mAdapter = new ImageGridAdatper(this);
        mAdapter.setBitmaps(mFileManager.getBitmaps());

        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MainScreenActivity.this.onItemClicked(position);

            }
        });

        mHelpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainScreenActivity.this.showDialog(DIALOG_HELP);
            }
        });
    }

    /**
     * A grid adapter that displays a bitmap list it does not own; it sees whatever changes
     * FileManager makes to that list.
     */
    static class ImageGridAdatper extends BaseAdapter {
        Context mContext;
        List<Bitmap> mBitmaps;

        private Bitmap mPictureFrame;

        public ImageGridAdatper(Context context) {
            mContext = context;
            mBitmaps = null;
            
            mPictureFrame = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.picture_frame);
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the grid can be attached before setBitmaps is
            // called.
            return null == mBitmaps ? 0 : mBitmaps.size();
        }

        @Override
        public Object getItem(int position) {
            return mBitmaps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SimpleImageView view;

            // Only new views get the frame; a recycled view keeps its frame, and only its bitmap
            // is swapped.
            if (null == convertView) {
                view = new SimpleImageView(mContext);
                view.setForegroundBitmap(mPictureFrame);
            } else {
                view = (SimpleImageView) convertView;
            }

            view.setBitmap((Bitmap) this.getItem(position));
            return view;
        }

        /**
         * Stores the reference rather than a copy, then redraws the grid.
         */
        public void setBitmaps(List<Bitmap> list) {
            mBitmaps = list;
            this.notifyDataSetChanged();
        }
    }
}
