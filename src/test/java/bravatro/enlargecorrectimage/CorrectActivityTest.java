/*
 * Drives CorrectActivity, which enlarges an image to the size and scale named in its intent
 * extras, then shows it beside the original and saves it. Most tests get that intent through
 * MainActivity's real size choice (to1280), so the handoff between the screens is covered too. The
 * kernel and broken-path tests build the extras by hand instead. enlarge waits in settle for the
 * background enlargement and then reads the result from the views. The saving tests check the
 * written file's pixels, EXIF and media-store row, and the entry added to the shared
 * MainActivity.images list.
 */
package bravatro.enlargecorrectimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.sql.Timestamp;

public class CorrectActivityTest extends Phone {
    /**
     * Images get their time from Timestamp.valueOf, in the default time zone, and TAKEN_MILLIS is
     * parsed the same way. The datetaken expected for saved copies is this value plus a small
     * offset.
     */
    private static final String TAKEN = "2026-10-05 10:00:00";
    private static final long TAKEN_MILLIS = Timestamp.valueOf(TAKEN).getTime();

    private static CorrectActivity enlarge(Intent intent) throws Exception {
        // setup runs the activity through create, start and resume; settle then waits until the
        // background enlargement has ended.
        CorrectActivity activity = Robolectric.buildActivity(CorrectActivity.class, intent).setup().get();
        settle(activity);
        return activity;
    }

    /** The intent that MainActivity starts CorrectActivity with for the long side 1280 of media row 1. */
    private static Intent to1280() throws Exception {
        // Row 1 is the first image the test scanned. Sharing it opens the selection, and the size
        // menu then starts CorrectActivity with the computed extras.
        MainActivity main = share(1);
        settle(main);
        main.onClickSelectSize(null);
        main.onClickSize1280(null);
        return started(main);
    }

    private static Bitmap shown(CorrectActivity activity, int id) {
        // A null drawable means no result was ever set, as after back is pressed during
        // enlargement.
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    private static String text(CorrectActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The saved file's media row: title, mime type, size and date taken. */
    private static String row(CorrectActivity activity, File file) {
        // The row is found by its _data path; moveToFirst is asserted with the path as message so
        // a missing row names the file.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"title", "mime_type", "width", "height", "datetaken"}, "_data = ?", new String[] {file.getPath()}, null)) {
            assertTrue(file.getPath(), row.moveToFirst());
            return row.getString(0) + " " + row.getString(1) + " " + row.getInt(2) + "x" + row.getInt(3) + " " + row.getLong(4);
        }
    }

    @Test
    public void enlargingKeepsFlatColoursAtTheAskedSizeAndShowsProgress() throws Exception {
        // 40x30 with 1280 as the long side gives a scale of 32, so the result must be 1280 x 960.
        image("blocks.png", 40, 30, 0, TAKEN);
        CorrectActivity activity = enlarge(to1280());

        Bitmap result = shown(activity, R.id.img_after);
        assertEquals("1280 x 960", result.getWidth() + " x " + result.getHeight());
        // The first four points are the outer corners and the last four are the block centres; i %
        // 4 maps each point to BLOCKS in drawing order: top-left red, top-right green, bottom-left
        // blue, bottom-right yellow.
        int[][] corners = {{0, 0}, {1279, 0}, {0, 959}, {1279, 959}, {320, 240}, {960, 240}, {320, 720}, {960, 720}};
        for (int i = 0; i < corners.length; i++) {
            int expected = BLOCKS[i % 4];
            int actual = result.getPixel(corners[i][0], corners[i][1]);
            // Each of the four 8-bit channels may differ by 1, which leaves room for rounding
            // inside flat blocks.
            for (int shift = 0; shift < 32; shift += 8) {
                assertTrue(Math.abs((expected >>> shift & 0xFF) - (actual >>> shift & 0xFF)) <= 1);
            }
        }
        // The progress maximum is the result's pixel count: 1280 * 960 = 1228800.
        assertEquals("/1228800", text(activity, R.id.txt_maxA1));
        ProgressBar progress = activity.findViewById(R.id.prgBar_after);
        assertEquals(1228800, progress.getMax());
        // The labels must match the bar: the count as is and the percent as integer progress * 100
        // / 1228800.
        assertEquals(progress.getProgress() + " " + progress.getProgress() * 100 / 1228800 + "%",
                text(activity, R.id.txt_prgAfter) + " " + text(activity, R.id.txt_perAfter));
        // When enlargement is done, the progress overlay is hidden, the save buttons show, and the
        // before button carries the source size.
        assertFalse(Phone.shown(activity, R.id.rlt_prgBarA1));
        assertTrue(Phone.shown(activity, R.id.lnr_btnSave));
        assertEquals("Before\n40 x 30", text(activity, R.id.txt_btnBefore));
    }

    @Test
    public void kernelWeighsFourNeighboursClampsColoursAndRepeatsEdges() throws Exception {
        // A 2x1 source scaled by 2 in x only. The intent is built by hand, without MainActivity,
        // and the expected row is exact, so any change to the kernel's weights, clamping or edge
        // handling alters these four pixels.
        Bitmap pair = Bitmap.createBitmap(new int[] {0xFF0064FF, 0xFFFFC800}, 2, 1, Bitmap.Config.ARGB_8888);
        File file = write(pair, "pair.png");
        CorrectActivity activity = enlarge(new Intent().putExtra("path", file.getPath()).putExtra("after_width", 4)
                .putExtra("after_height", 1).putExtra("scale_x", 2.0).putExtra("scale_y", 1.0));
        int[] row = new int[4];
        shown(activity, R.id.img_after).getPixels(row, 0, 4, 0, 0, 4, 1);
        assertArrayEquals(new int[] {0xFF0055FF, 0xFF3F7DBF, 0xFFBFAF3F, 0xFFFFD600}, row);
    }

    @Test
    public void beforeAfterAndFullSizeSwitchViewsAndDragsStayWithinHalfTheExcess() throws Exception {
        image("blocks.png", 40, 30, 0, TAKEN);
        CorrectActivity activity = enlarge(to1280());
        // Before shows its layer and hides the other; its own button turns disabled with white
        // text while the after label keeps the blue accent, and onClickAfter restores the normal
        // background.
        activity.onClickBefore(null);
        assertTrue(Phone.shown(activity, R.id.rlt_before) && !Phone.shown(activity, R.id.rlt_after));
        assertEquals(R.drawable.btn_disabled, shadowOf(activity.findViewById(R.id.lnr_btnBefore).getBackground()).getCreatedFromResId());
        assertEquals(0xFFFFFFFF, ((TextView) activity.findViewById(R.id.txt_btnBefore)).getCurrentTextColor());
        assertEquals(0xFF2196F3, ((TextView) activity.findViewById(R.id.txt_btnAfter)).getCurrentTextColor());
        activity.onClickAfter(null);
        assertTrue(Phone.shown(activity, R.id.rlt_after) && !Phone.shown(activity, R.id.rlt_before));
        assertEquals(R.drawable.btn, shadowOf(activity.findViewById(R.id.lnr_btnBefore).getBackground()).getCreatedFromResId());

        ImageView before = activity.findViewById(R.id.img_before);
        ImageView after = activity.findViewById(R.id.img_after);
        // A 300-pixel drag down and right on each image. On the 1280x960 result the asked scroll
        // goes past its limit, which stops it at 480,245. The 40x30 original has no room to scroll
        // and stays at 0,0.
        for (ImageView image : new ImageView[] {before, after}) {
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        assertEquals("0,0 480,245", before.getScrollX() + "," + before.getScrollY() + " " + after.getScrollX() + "," + after.getScrollY());

        // Full size fits the result to the view, resets its scroll, swaps the icon and stops
        // touches being consumed. A second tap brings back CENTER on the images and the other
        // icon.
        activity.onClickFullSize(null);
        assertEquals(ImageView.ScaleType.FIT_CENTER, after.getScaleType());
        assertEquals(0, after.getScrollX());
        assertEquals(R.drawable.fullsize_w, shadowOf(((ImageView) activity.findViewById(R.id.img_btnFullSize)).getDrawable()).getCreatedFromResId());
        assertFalse(after.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0)));
        activity.onClickFullSize(null);
        assertEquals(ImageView.ScaleType.CENTER, before.getScaleType());
        assertEquals(R.drawable.fullsize_b, shadowOf(((ImageView) activity.findViewById(R.id.img_btnFullSize)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void clampScrollKeepsWithinMinusMaxPlusOneToMax() {
        // The expected values trace the rule: 3 at 0 doubles to 6; 10 at 90 is cut to 10 so the
        // scroll ends at the maximum 100; -5 at -95 would be -10 but is cut to -4, ending at -99,
        // one above -100.
        assertEquals(6, CorrectActivity.clampScroll(3, 0, 100));
        assertEquals(10, CorrectActivity.clampScroll(10, 90, 100));
        assertEquals(-4, CorrectActivity.clampScroll(-5, -95, 100));
    }

    @Test
    public void backOrAnUndecodableImageClosesWithoutAResult() throws Exception {
        image("blocks.png", 40, 30, 0, TAKEN);
        // A 4000x3000 target keeps enlargement busy, and back is pressed before settling. The
        // activity finishes with no result image and no save buttons.
        CorrectActivity activity = Robolectric.buildActivity(CorrectActivity.class,
                to1280().putExtra("after_width", 4000).putExtra("after_height", 3000)).setup().get();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        settle(activity);
        assertTrue(activity.isFinishing());
        assertNull(shown(activity, R.id.img_after));
        assertFalse(Phone.shown(activity, R.id.lnr_btnSave));

        // A path with no file behind it gives the select_error toast and closes the activity.
        CorrectActivity broken = enlarge(new Intent().putExtra("path", folder.getRoot() + "/none.png"));
        assertEquals(broken.getString(R.string.select_error), ShadowToast.getTextOfLatestToast());
        assertTrue(broken.isFinishing());
    }

    @Test
    public void savingWritesANumberedJpegWithItsExifAndAMediaRow() throws Exception {
        // The EXIF tags are written after image() so they sit in the source that CorrectActivity
        // reads. Orientation 90 makes the shown result 960 x 1280, while the saved JPEG keeps the
        // unrotated 1280 x 960 pixels and carries orientation 6 (rotate 90).
        File source = image("cam.jpg", 40, 30, ExifInterface.ORIENTATION_ROTATE_90, TAKEN);
        ExifInterface exif = new ExifInterface(source.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Acme");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Cam1");
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:10:05 10:00:00");
        exif.saveAttributes();
        CorrectActivity activity = enlarge(to1280());
        assertEquals("960 x 1280", shown(activity, R.id.img_after).getWidth() + " x " + shown(activity, R.id.img_after).getHeight());
        activity.onClickSave(null);
        // The saving overlay shows at once, before settle lets the background save end.
        assertTrue(Phone.shown(activity, R.id.lnr_saving));
        settle(activity);

        assertFalse(Phone.shown(activity, R.id.lnr_saving));
        assertEquals(activity.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        // The copy goes beside its source with the base name, the first free number and the same
        // extension.
        File saved = new File(folder.getRoot(), "cam1.jpg");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        assertEquals("image/jpeg 1280 x 960", bounds.outMimeType + " " + bounds.outWidth + " x " + bounds.outHeight);
        ExifInterface copied = new ExifInterface(saved.getPath());
        assertEquals("Acme Cam1 2026:10:05 10:00:00 6", copied.getAttribute(ExifInterface.TAG_MAKE) + " " + copied.getAttribute(ExifInterface.TAG_MODEL)
                + " " + copied.getAttribute(ExifInterface.TAG_DATETIME) + " " + copied.getAttribute(ExifInterface.TAG_ORIENTATION));
        assertEquals("cam1.jpg image/jpeg 1280x960 " + (TAKEN_MILLIS + 3), row(activity, saved));
        // The saved copy is appended to the shared list with its path, a decoded bitmap and the
        // rotation read from EXIF.
        ImageItem added = MainActivity.images.get(MainActivity.images.size() - 1);
        assertEquals(saved.getPath(), added.path);
        assertTrue(added.bitmap != null && added.rotation == 90);
    }

    @Test
    public void savingTakesTheNextFreeNumberOrElseTheSaveFolder() throws Exception {
        File source = image("blocks.png", 40, 30, 0, TAKEN);
        // blocks1.png already exists, so the save skips to blocks2.png.
        new File(folder.getRoot(), "blocks1.png").createNewFile();
        Intent intent = to1280();
        CorrectActivity activity = enlarge(intent);
        activity.onClickSave(null);
        settle(activity);
        assertEquals("blocks2.png image/png 1280x960 " + (TAKEN_MILLIS + 4), row(activity, new File(folder.getRoot(), "blocks2.png")));

        // The second activity reuses the same intent. The source is then deleted, and
        // TemporaryFolder.delete removes the whole folder, so the save falls back to the save_path
        // folder under external storage. There it keeps the plain name blocks.png.
        CorrectActivity moved = enlarge(intent);
        source.delete();
        folder.delete();
        moved.onClickSave(null);
        settle(moved);
        File fallback = new File(Environment.getExternalStorageDirectory(), moved.getString(R.string.save_path) + "/blocks.png");
        assertEquals("blocks.png image/png 1280x960 " + (TAKEN_MILLIS + 1), row(moved, fallback));

        // The fallback folder is replaced by a plain file of the same name, so nothing can be
        // written there and the save_error toast shows.
        fallback.delete();
        fallback.getParentFile().delete();
        fallback.getParentFile().createNewFile();
        moved.onClickSave(null);
        settle(moved);
        assertEquals(moved.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savingAFileWithoutAnExtensionSaysItFailed() throws Exception {
        // The source name has no extension, and the save answers with save_error.
        File plain = write(Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888), "plain");
        CorrectActivity activity = enlarge(new Intent().putExtra("path", plain.getPath()));
        activity.onClickSave(null);
        settle(activity);
        assertEquals(activity.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());
    }
}
