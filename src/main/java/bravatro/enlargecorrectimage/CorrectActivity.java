/*
 * Enlarges a picked image with a cubic convolution filter, shows the original and the result side
 * by side for comparison, and saves the result with its media-store entry. onCreate reads the
 * path, rotation and target size from the launching intent and shows the rotated original. It then
 * computes the pan limits and starts ResizeTask, which reports row-by-row progress and the
 * finished image on the UI thread. Both image views pan by drag within those limits unless
 * full-size mode switches them to fit-to-screen. SaveTask is started by onClickSave after
 * ResizeTask has made lnr_btnSave visible, and it hands the new item to MainActivity's shared
 * list. The stopped flag, set by the back key, breaks the resize loop between rows.
 */
package bravatro.enlargecorrectimage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class CorrectActivity extends Activity {
    /**
     * Source file path from the "path" extra. It is decoded once for display and again by
     * ResizeTask, and it serves as the base name and media-store lookup key when saving.
     */
    private String imagePath;
    /**
     * Pixel size of the decoded source before rotation; ResizeTask indexes its pixel array with
     * these.
     */
    private int srcWidth;
    private int srcHeight;
    /**
     * Target size, taken from intent extras or defaulting to the source size; the result bitmap
     * and the progress maximum are built from it.
     */
    private int afterWidth;
    private int afterHeight;
    /**
     * Rotation in degrees applied only to what is displayed; the stored pixels, the resize and the
     * saved file stay unrotated.
     */
    private int orientation;
    private Bitmap sourceBitmap;
    private Bitmap resultBitmap;
    private ProgressBar progressBar;
    private TextView percentText;
    private TextView progressText;
    /**
     * Set by the back key and read by the resize loop on the worker thread at the start of each
     * row.
     */
    private boolean stopped = false;
    /**
     * True while both views use FIT_CENTER, in which case the touch listeners leave events
     * unhandled.
     */
    private boolean fullSize = false;
    /**
     * Defaults until onCreate replaces them with MainActivity.getScreenSize.
     */
    private int screenWidth = 720;
    private int screenHeight = 1280;
    private ImageView beforeImage;
    private ImageView afterImage;
    /**
     * Finger position at the previous touch event for each view, so each move scrolls by the
     * change since then.
     */
    private float lastBeforeX;
    private float lastBeforeY;
    private float lastAfterX;
    private float lastAfterY;
    /**
     * Largest scroll distance from centre, per view and axis; zero means the image fits on that
     * axis, and dragging then does nothing there.
     */
    private int beforeMaxScrollX;
    private int beforeMaxScrollY;
    private int afterMaxScrollX;
    private int afterMaxScrollY;

    /**
     * Limits a drag so the scroll offset stays within -(max - 1) to max: the finger delta is
     * doubled, then cut back to land exactly on the bound it would pass. For max 100 and current
     * 90, a delta of 10 gives 20, which would reach 110, so 10 is returned. For current -95 and
     * delta -5, the doubled -10 would reach -105, so -4 is returned to stop at -99. The result is
     * the amount to scroll by, not the new offset.
     */
    public static int clampScroll(int delta, int current, int max) {
        int applied = delta * 2;
        int target = current + applied;
        if (target < -(max - 1)) {
            applied = -(current + (max - 1));
        } else if (target > max) {
            applied = max - current;
        }

        return applied;
    }

    /**
     * How far an image centred in the view can scroll each way: half of the part that sticks out,
     * or 0 when it fits. A 1440-pixel-wide image on a 720-pixel screen gives (1440 - 720) / 2 =
     * 360.
     */
    private int centerOffset(int length, int size) {
        return length < size ? (size - length) / 2 : 0;
    }

    /**
     * Uses the displayed sizes, so width and height trade places for a quarter turn; any rotation
     * other than 0 or 180 counts as one. It needs the source size, the target size and the screen
     * size already set, which onCreate does before calling it.
     */
    private void computeScrollLimits() {
        boolean swap = orientation != 0 && orientation != 180;
        int beforeWidthAfterRotate = swap ? srcHeight : srcWidth;
        int beforeHeightAfterRotate = swap ? srcWidth : srcHeight;
        int afterWidthAfterRotate = swap ? afterHeight : afterWidth;
        int afterHeightAfterRotate = swap ? afterWidth : afterHeight;

        beforeMaxScrollX = centerOffset(screenWidth, beforeWidthAfterRotate);
        beforeMaxScrollY = centerOffset(screenHeight, beforeHeightAfterRotate);
        afterMaxScrollX = centerOffset(screenWidth, afterWidthAfterRotate);
        afterMaxScrollY = centerOffset(screenHeight, afterHeightAfterRotate);
    }

    /**
     * Switches the comparison to the result panel and restyles the two tab buttons so the active
     * one has the disabled background and white text and the other blue text; onClickBefore does
     * the mirror image.
     */
    @SuppressWarnings("deprecation")
    public void onClickAfter(View view) {
        findViewById(R.id.rlt_before).setVisibility(View.INVISIBLE);
        findViewById(R.id.rlt_after).setVisibility(View.VISIBLE);
        findViewById(R.id.lnr_btnBefore).setBackgroundResource(R.drawable.btn);
        findViewById(R.id.lnr_btnAfter).setBackgroundResource(R.drawable.btn_disabled);
        findViewById(R.id.rlt_before).setEnabled(true);
        findViewById(R.id.rlt_after).setEnabled(false);
        TextView txtBefore = findViewById(R.id.txt_btnBefore);
        txtBefore.setTextColor(Color.argb(255, 33, 150, 243));
        TextView txtAfter = findViewById(R.id.txt_btnAfter);
        txtAfter.setTextColor(Color.argb(255, 255, 255, 255));
    }

    @SuppressWarnings("deprecation")
    public void onClickBefore(View v) {
        findViewById(R.id.rlt_before).setVisibility(View.VISIBLE);
        findViewById(R.id.rlt_after).setVisibility(View.INVISIBLE);
        findViewById(R.id.lnr_btnBefore).setBackgroundResource(R.drawable.btn_disabled);
        findViewById(R.id.lnr_btnAfter).setBackgroundResource(R.drawable.btn);
        findViewById(R.id.rlt_before).setEnabled(false);
        findViewById(R.id.rlt_after).setEnabled(true);
        TextView txtBefore = findViewById(R.id.txt_btnBefore);
        txtBefore.setTextColor(Color.argb(255, 255, 255, 255));
        TextView txtAfter = findViewById(R.id.txt_btnAfter);
        txtAfter.setTextColor(Color.argb(255, 33, 150, 243));
    }

    /**
     * Toggles both views together between fit-to-screen and 1:1 centred display, and swaps the
     * button icon to match.
     */
    @SuppressWarnings("deprecation")
    public void onClickFullSize(View v) {
        fullSize = !fullSize;
        if (fullSize) {
            // Scroll offsets are cleared before fitting, so when full-size mode is left both views
            // start centred again, which is where the limits from computeScrollLimits are measured
            // from.
            beforeImage.scrollTo(0, 0);
            afterImage.scrollTo(0, 0);
            findViewById(R.id.lnr_btnFullSize).setBackgroundResource(R.drawable.btn_disabled);
            beforeImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            afterImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageView imgFullSize = findViewById(R.id.img_btnFullSize);
            imgFullSize.setImageResource(R.drawable.fullsize_w);
        } else {
            findViewById(R.id.lnr_btnFullSize).setBackgroundResource(R.drawable.btn);
            beforeImage.setScaleType(ImageView.ScaleType.CENTER);
            afterImage.setScaleType(ImageView.ScaleType.CENTER);
            ImageView imgFullSize = findViewById(R.id.img_btnFullSize);
            imgFullSize.setImageResource(R.drawable.fullsize_b);
        }
    }

    /**
     * Puts up the saving overlay with its animations and the pressed look of the save button, then
     * writes the file on a worker thread; SaveTask's onProgressUpdate hides the overlay again.
     */
    @SuppressWarnings("deprecation")
    public void onClickSave(View v) {
        findViewById(R.id.lnr_saving).setVisibility(View.VISIBLE);
        findViewById(R.id.lnr_saving).startAnimation(AnimationUtils.loadAnimation(this, R.anim.dialog_back));
        findViewById(R.id.rlt_savingAnim).startAnimation(AnimationUtils.loadAnimation(this, R.anim.dialog_open));
        findViewById(R.id.lnr_btnSave).setBackgroundResource(R.drawable.btn_disabled);
        ImageView imgSave = findViewById(R.id.img_btnSave);
        imgSave.setImageResource(R.drawable.save_w);
        TextView txtSave = findViewById(R.id.txt_btnSave);
        txtSave.setTextColor(Color.argb(255, 255, 255, 255));

        SaveTask saveTask = new SaveTask();
        // From API 11, plain execute queues behind other AsyncTasks on the default serial
        // executor, so the thread pool is named to start saving at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            saveTask.execute();
        }
    }

    /**
     * Order matters here: views and touch listeners are set up first, then the source is decoded
     * and the sizes are set and labelled, and only then are the limits computed and ResizeTask
     * started.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_correct);
        // Hides the status and navigation bars; with the sticky flag a swipe shows them only
        // briefly.
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // The screen size feeds the pan limits, so it is read before computeScrollLimits runs
        // below.
        Point screenSize = MainActivity.getScreenSize(this);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;
        beforeImage = findViewById(R.id.img_before);
        afterImage = findViewById(R.id.img_after);

        beforeImage.setOnTouchListener(new View.OnTouchListener() {
            // Scrolls by the clamped finger movement since the last event; an axis whose limit is
            // 0 never scrolls. Moving the finger left makes lastBeforeX - x positive, so the view
            // scrolls toward the image's right side.
            private void scrollDrag(float x, float y) {
                int dx = beforeMaxScrollX == 0
                        ? 0
                        : clampScroll((int) (lastBeforeX - x), beforeImage.getScrollX(), beforeMaxScrollX);
                int dy = beforeMaxScrollY == 0
                        ? 0
                        : clampScroll((int) (lastBeforeY - y), beforeImage.getScrollY(), beforeMaxScrollY);
                beforeImage.scrollBy(dx, dy);
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // In FIT_CENTER mode it returns false and the event is left to others. Otherwise
                // every touch is consumed, because a view that does not take the down event
                // receives no move or up events for that gesture.
                if (beforeImage.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastBeforeX = event.getX();
                            lastBeforeY = event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float moveX = event.getX();
                            float moveY = event.getY();
                            scrollDrag(moveX, moveY);
                            lastBeforeX = moveX;
                            lastBeforeY = moveY;
                            break;
                        case MotionEvent.ACTION_UP:
                            // The up event scrolls by its last stretch but does not store its
                            // position, since the next gesture starts with a fresh down event.
                            scrollDrag(event.getX(), event.getY());
                            break;
                    }

                    return true;
                }

                return false;
            }
        });
        // Same panning as the original view, driven by the result view's own limits and
        // last-position fields.
        afterImage.setOnTouchListener(new View.OnTouchListener() {
            private void scrollDrag(float x, float y) {
                int dx = afterMaxScrollX == 0
                        ? 0
                        : clampScroll((int) (lastAfterX - x), afterImage.getScrollX(), afterMaxScrollX);
                int dy = afterMaxScrollY == 0
                        ? 0
                        : clampScroll((int) (lastAfterY - y), afterImage.getScrollY(), afterMaxScrollY);
                afterImage.scrollBy(dx, dy);
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (afterImage.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastAfterX = event.getX();
                            lastAfterY = event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float moveX = event.getX();
                            float moveY = event.getY();
                            scrollDrag(moveX, moveY);
                            lastAfterX = moveX;
                            lastAfterY = moveY;
                            break;
                        case MotionEvent.ACTION_UP:
                            scrollDrag(event.getX(), event.getY());
                            break;
                    }

                    return true;
                }

                return false;
            }
        });

        // Orientation defaults to 0, meaning no rotation.
        imagePath = getIntent().getStringExtra("path");
        orientation = getIntent().getIntExtra("orientation", 0);
        // A null decode, such as a missing or unreadable file, ends the activity before any task
        // starts.
        sourceBitmap = BitmapFactory.decodeFile(imagePath);
        if (sourceBitmap == null) {
            Toast.makeText(this, getString(R.string.select_error), Toast.LENGTH_LONG).show();
            finish();
        } else {
            // Size is taken before rotation, matching the unrotated pixels ResizeTask reads.
            srcWidth = sourceBitmap.getWidth();
            srcHeight = sourceBitmap.getHeight();
            if (orientation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                // The rotated copy is only for display; sourceBitmap itself stays unrotated.
                Bitmap rotate = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
                beforeImage.setImageBitmap(rotate);
            } else {
                beforeImage.setImageBitmap(sourceBitmap);
            }
            afterWidth = getIntent().getIntExtra("after_width", srcWidth);
            afterHeight = getIntent().getIntExtra("after_height", srcHeight);
            progressBar = findViewById(R.id.prgBar_after);
            percentText = findViewById(R.id.txt_perAfter);
            progressText = findViewById(R.id.txt_prgAfter);
            stopped = false;
            TextView txtBefore = findViewById(R.id.txt_btnBefore);
            // Appends the size, such as "4000 x 3000" on a new line, under each tab label.
            txtBefore.setText(txtBefore.getText().toString() + "\n" + srcWidth + " x " + srcHeight);
            TextView txtAfter = findViewById(R.id.txt_btnAfter);
            txtAfter.setText(txtAfter.getText().toString() + "\n" + afterWidth + " x " + afterHeight);
            computeScrollLimits();

            // Started last, once every field the task reads has been set.
            ResizeTask resizeTask = new ResizeTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                resizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                resizeTask.execute();
            }
        }
    }

    /**
     * Back sets stopped before finishing, so a running resize ends at its next row instead of
     * working on for a closed screen. Other keys return false and get default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopped = true;
            finish();
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Fills resultBitmap on a worker thread and reports through publishProgress without values;
     * onProgressUpdate reads the progress field instead. started marks the first report, which
     * sets the bar's maximum, and finished marks the last one, which shows the image.
     */
    public class ResizeTask extends AsyncTask<Void, Integer, String> {
        private int progress;
        private int maxProgress;
        private boolean finished;
        private boolean started;

        /**
         * Clamps to 0..255 and then drops the fraction, so 255.7 gives 255, -3.2 gives 0 and 12.9
         * gives 12.
         */
        public int toColorByte(double value) {
            if (value < 0) {
                return 0;
            } else if (value > 255) {
                return 255;
            } else {
                return (int) value;
            }
        }

        /**
         * Reads a packed ARGB pixel, moving each coordinate to the nearest edge so the filter
         * repeats border pixels; x = -1 reads column 0 and x = width reads column width - 1.
         */
        public int pixelAt(int[] pixels, int x, int y, int width, int height) {
            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            if (x >= width) {
                x = width - 1;
            }
            if (y >= height) {
                y = height - 1;
            }
            return pixels[x + y * width];
        }

        /**
         * Cubic convolution resize with kernel parameter a, reading a fresh decode of imagePath.
         * Each target pixel centre is mapped back through the scale extras, and the 4 x 4 source
         * pixels around it are summed with separable weights, one channel at a time. The array is
         * copied into resultBitmap even when stopped ended the loop early.
         */
        private void resizeImage(double a) {
            Bitmap bmp = BitmapFactory.decodeFile(imagePath);
            // Scale factors come from their own extras, default 1.0, separately from afterWidth
            // and afterHeight, which only size the output.
            double fx = getIntent().getDoubleExtra("scale_x", 1.0);
            double fy = getIntent().getDoubleExtra("scale_y", 1.0);
            maxProgress = afterWidth * afterHeight;
            Bitmap.Config config;
            if (bmp.getConfig() == null) {
                config = Bitmap.Config.ARGB_8888;
            } else {
                config = bmp.getConfig();
            }
            resultBitmap = Bitmap.createBitmap(afterWidth, afterHeight, config);
            int[] src = new int[srcWidth * srcHeight];
            int[] des = new int[afterWidth * afterHeight];
            bmp.getPixels(src, 0, srcWidth, 0, 0, srcWidth, srcHeight);

            // These give the kernel W(d) = (a+2)d^3 - (a+3)d^2 + 1 for d < 1 and a*d^3 - 5a*d^2 +
            // 8a*d - 4a for 1 <= d < 2, and 0 beyond. With a = -1 they are d^3 - 2d^2 + 1 and -d^3
            // + 5d^2 - 8d + 4, both 0 at d = 1, and the second is 0 at d = 2.
            double A00 = a + 3;
            double A01 = a + 2;
            double A02 = -4 * a;
            double A03 = 8 * a;
            double A04 = 5 * a;

            // Works one row at a time, so stopped is checked once per row and progress is reported
            // after each row.
            for (int y = 0; y < afterHeight; y++) {
                if (stopped) break;
                for (int x = 0; x < afterWidth; x++) {
                    //x,y : des座標
                    double tx = (x + 0.5) / fx; //src上のX座標(小数点の可能性あり)
                    double ty = (y + 0.5) / fy; //src上のY座標
                    // Rounded down, so for tx below 0.5 X is -1 and the four neighbours still
                    // lie at distances below 2; pixelAt clamps the ones outside to the edge.
                    int X = (int) Math.floor(tx - 0.5); //補間基準座標X
                    int Y = (int) Math.floor(ty - 0.5);
                    // deltaX is the source position in pixel-index units, and its fraction is the
                    // distance past pixel X. For fx = 2 and x = 3: tx = 1.75, deltaX = 1.25 and X
                    // = 1, so the distances for i = -1..2 are 1.25, 0.25, 0.75 and 1.75.
                    double deltaX = tx - 0.5; //基準座標からのずれ
                    double deltaY = ty - 0.5;

                    double newB = 0; //青
                    double newG = 0; //緑
                    double newR = 0; //赤
                    double newA = 0; //アルファ(透過度)

                    for (int i = -1; i <= 2; i++) {
                        for (int j = -1; j <= 2; j++) {
                            //X, Yを中心とする近傍4*4画素に対して重み付け
                            double dx = Math.abs(X + i - deltaX);
                            double dy = Math.abs(Y + j - deltaY);
                            double u = 0, v = 0;
                            // In the example above, those distances weigh -0.140625, 0.890625,
                            // 0.296875 and -0.046875, which add up to 1, so flat areas keep their
                            // value. A distance of exactly 1 lands in the second branch and gets
                            // weight 0.
                            if (dx < 1) {
                                u = dx * (A01 * dx * dx) + (1 - A00 * dx * dx);
                            } else if (dx < 2) {
                                u = dx * (a * dx * dx) + (A02 + A03 * dx - A04 * dx * dx);
                            } else {
                                continue; //|dx|>=2のとき、重みは0
                            }
                            if (dy < 1) {
                                v = dy * (A01 * dy * dy) + (1 - A00 * dy * dy);
                            } else if (dy < 2) {
                                v = dy * (a * dy * dy) + (A02 + A03 * dy - A04 * dy * dy);
                            } else continue; //|dy|>=2のとき、重みは0
                            // The 2-D weight is the product of the horizontal and vertical ones.
                            // Because some weights are negative, the sums can fall outside 0..255
                            // near sharp edges, which is why each channel is clamped afterwards.
                            v *= u;
                            int c = pixelAt(src, X + i, Y + j, srcWidth, srcHeight);
                            // Alpha is filtered the same way as the colour channels, taken from
                            // the packed 0xAARRGGBB value.
                            newA += v * ((c >> 24) & 0xFF);
                            newR += v * ((c >> 16) & 0xFF);
                            newG += v * ((c >> 8) & 0xFF);
                            newB += v * (c & 0xFF);
                        }
                    }
                    //最終計算結果をRGBの値に割り当て（値は０以上２５５以内で）
                    int result = toColorByte(newA) << 24 | toColorByte(newR) << 16 | toColorByte(newG) << 8 | toColorByte(newB);

                    //結果をdesに格納
                    des[x + y * afterWidth] = result;
                }
                // Counts the rows before this one, so the last report shows (afterHeight - 1) *
                // afterWidth rather than the full maximum; the finished report then replaces the
                // bar.
                progress = y * afterWidth;
                publishProgress();
            }
            resultBitmap.setPixels(des, 0, afterWidth, 0, 0, afterWidth, afterHeight);
        }

        /**
         * Runs the resize with a = -1. On stop it returns "Stop" without setting finished, so no
         * result is shown. An exception is printed and "OK" is returned, also with finished false,
         * so the result and lnr_btnSave are never shown.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                //a:変更パラメータ (a = -1)
                started = true;
                progress = 0;
                resizeImage(-1);
                if (stopped) return "Stop";
                finished = true;
                publishProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "OK";
        }

        /**
         * Runs on the UI thread. The first call after started sets the maximum and its label, then
         * falls through to show progress like any other call. The call after finished shows the
         * result, rotated for display like the original, swaps the progress area for the save
         * button and returns without touching the bar.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (started) {
                started = false;
                progressBar.setMax(maxProgress);
                TextView txtMaxAfter = findViewById(R.id.txt_maxA1);
                txtMaxAfter.setText("/" + maxProgress);
            } else if (finished) {
                if (orientation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    Bitmap rotate = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), matrix, true);
                    afterImage.setImageBitmap(rotate);
                } else {
                    afterImage.setImageBitmap(resultBitmap);
                }
                findViewById(R.id.rlt_prgBarA1).setVisibility(View.INVISIBLE);
                findViewById(R.id.lnr_btnSave).setVisibility(View.VISIBLE);
                return;
            }
            progressBar.setProgress(this.progress);
            progressText.setText(this.progress + "");
            // maxProgress / 100 is pixels per percent, so 250,000 done out of 1,000,000 shows 25%.
            percentText.setText((int) (this.progress / ((float) maxProgress / 100)) + "%");
        }
    }

    /**
     * Writes resultBitmap next to the source under a numbered name, or into a folder on external
     * storage if that fails, and reports once on the UI thread through a publishProgress call
     * without values. f holds the file chosen by createUniqueFile for saveBitmap and
     * onProgressUpdate, and saved carries the outcome to the UI thread.
     */
    public class SaveTask extends AsyncTask<Void, Integer, String> {
        File f;
        boolean saved;

        /**
         * Sets f to fileName if that file does not exist; otherwise it appends 1, 2 and so on
         * before the extension until a name is free. It returns one more than the number used, or
         * 0 when fileName itself was free: if img.jpg and img1.jpg exist, f becomes img2.jpg and 3
         * is returned. i is the index of the dot that starts ext.
         */
        private int createUniqueFile(String fileName, String ext, int i) {
            int nameNum = 0;
            f = new File(fileName);
            if (f.exists()) {
                String name = fileName.substring(0, i);
                nameNum = 1;
                while (f.exists()) {
                    String newName = name + nameNum + ext;
                    f = new File(newName);
                    nameNum++;
                }
            }

            return nameNum;
        }

        /**
         * Copies each listed EXIF tag the source has onto the saved JPEG and rewrites it; failures
         * are only printed, so they never fail the save.
         */
        private void copyExifAttributes(String beforePath, String afterPath) {
            try {
                ExifInterface before = new ExifInterface(beforePath);
                ExifInterface after = new ExifInterface(afterPath);
                String[] destTagList = {"FNumber", "DateTime", "ExposureTime", "Flash", "FocalLength", "GPSAltitude", "GPSAltitudeRef",
                        "GPSDateStamp", "GPSLatitude", "GPSLatitudeRef", "GPSLongitude", "GPSLongitudeRef", "GPSProcessingMethod", "GPSTimeStamp",
                        "ISOSpeedRatings", "Make", "Model", "Orientation", "WhiteBalance", "DateTimeDigitized", "SubSecTime", "SubSecTimeOriginal",
                        "SubSecTimeDigitized"};
                int MAX = destTagList.length;

                String value;
                for (int i = 0; i < MAX; i++) {
                    if ((value = before.getAttribute(destTagList[i])) != null) {
                        after.setAttribute(destTagList[i], value);
                    }
                }
                after.saveAttributes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes at quality 100; only .jpg and .jpeg give JPEG, and any other extension gets PNG
         * data. It then copies date, orientation and location from the source's media-store row
         * and inserts a row for the new file. Any exception, including a null cursor, makes it
         * return false; its local saved shadows the task field, which the caller sets.
         */
        private boolean saveBitmap(String ext, int uniqueIndex) {
            boolean saved = true;
            try {
                FileOutputStream fo = new FileOutputStream(f);
                Bitmap.CompressFormat format;
                if (ext.equals(".jpeg") || ext.equals(".jpg")) {
                    format = Bitmap.CompressFormat.JPEG;
                } else {
                    format = Bitmap.CompressFormat.PNG;
                }
                resultBitmap.compress(format, 100, fo);
                fo.close();
                // EXIF is copied only after the stream is closed, since ExifInterface reads the
                // written file from disk.
                if (format == Bitmap.CompressFormat.JPEG) {
                    copyExifAttributes(imagePath, f.getPath());
                }
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DATE_ADDED,
                                MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE}, MediaStore.Images.ImageColumns.DATA +
                                " like ?", new String[]{imagePath}, null);
                ContentValues values = new ContentValues();
                ContentResolver ctr = getContentResolver();
                if (cursor.moveToFirst()) {
                    // DATE_TAKEN is in milliseconds; adding uniqueIndex + 1 gives each copy its
                    // own time just after the source, so 1000 becomes 1003 for img1.jpg, whose
                    // uniqueIndex is 2.
                    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)) + uniqueIndex + 1);
                    values.put(MediaStore.Images.ImageColumns.DATE_ADDED, cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)));
                    values.put(MediaStore.Images.ImageColumns.ORIENTATION, cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION)));
                    values.put(MediaStore.Images.ImageColumns.LATITUDE, cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE)));
                    values.put(MediaStore.Images.ImageColumns.LONGITUDE, cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE)));
                }
                cursor.close();
                // The MIME type follows the same extension test as the compress format above.
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/" + (ext.equals(".jpg") || ext.equals(".jpeg") ? "jpeg" : "png"));
                values.put(MediaStore.Images.ImageColumns.TITLE, f.getName());
                values.put(MediaStore.Images.ImageColumns.DATA, f.getPath());
                values.put(MediaStore.Images.ImageColumns.WIDTH, afterWidth);
                values.put(MediaStore.Images.ImageColumns.HEIGHT, afterHeight);
                ctr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
                saved = false;
            }
            return saved;
        }

        /**
         * The extension is taken from the last dot in the path and lowercased, so IMG.JPG is saved
         * as IMG1.jpg. A path with no dot makes substring throw, which is caught and reported as a
         * failed save.
         */
        @SuppressWarnings("ResultOfMethodCallIgnored")
        @Override
        protected String doInBackground(Void... params) {
            try {
                File src = new File(imagePath);
                String name = src.getPath();
                int i = name.lastIndexOf(".");
                String ext = name.substring(i).toLowerCase();
                int nameNum = createUniqueFile(name, ext, i);
                saved = saveBitmap(ext, nameNum);
                if (!saved) {
                    // The fallback folder is the external storage root plus the save_path string;
                    // mkdir creates only its last level.
                    String path = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.save_path);
                    File dir = new File(path);
                    try {
                        if (!dir.exists()) dir.mkdir();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Keeps the source file name, so in a fresh folder the first copy has no
                    // number and uniqueIndex is 0.
                    name = path + "/" + src.getName();
                    nameNum = createUniqueFile(name, ext, name.lastIndexOf("."));
                    saved = saveBitmap(ext, nameNum);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even when both saves failed, so the saving overlay is always dismissed on the
            // UI thread, where a failure is told instead of the success.
            publishProgress();
            return "OK";
        }

        /**
         * On success it sets MainActivity.dataLoaded. If the media store lists the new path, it
         * adds to MainActivity.images an ImageItem with the row id, the date taken, the result
         * size, the display rotation and a micro thumbnail.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            findViewById(R.id.lnr_saving).setVisibility(View.GONE);
            if (!saved) {
                Toast.makeText(CorrectActivity.this, getString(R.string.save_error), Toast.LENGTH_LONG).show();
                return;
            }
            MainActivity.dataLoaded = true;
            ContentResolver ctr = getContentResolver();
            Cursor cursor = ctr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DATE_ADDED,
                            MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE}, MediaStore.Images.ImageColumns.DATA +
                            " like ?", new String[]{f.getPath()}, null);
            if (cursor.moveToFirst()) {
                ImageItem tmpItem = new ImageItem(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)),
                        f.getPath(), cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)),
                        afterWidth, afterHeight, orientation);
                tmpItem.bitmap = MediaStore.Images.Thumbnails.getThumbnail(ctr, tmpItem.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                MainActivity.images.add(tmpItem);
            }
            cursor.close();
            Toast.makeText(CorrectActivity.this, getString(R.string.save_success), Toast.LENGTH_LONG).show();
        }
    }
}
