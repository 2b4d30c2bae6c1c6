/*
 * Drives MainActivity through the phone set up by Phone. It covers the splash and permission
 * answer, the media-store grid grouped into months, the preview on tap, and opening by pick or
 * share. It also covers the size choices that build CorrectActivity's intent, the custom size
 * form, the order in which back closes overlays, and outbound links. grid and text read what the
 * screen shows, and sizeExtras reduces a started intent to one comparable line. idle moves the
 * main looper's clock by a set time so timed steps can be seen, where settle would run past them.
 */
package bravatro.enlargecorrectimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class MainActivityTest extends Phone {

    /** The grid as the screen shows it: "year month" for a header, else the caption. */
    private static String grid(MainActivity activity) {
        GridView grid = activity.findViewById(R.id.gridView1);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            shown.append(i == 0 ? "" : " | ");
            if (item.findViewById(R.id.lnr_date).getVisibility() == View.VISIBLE) {
                shown.append(text(item, R.id.txt_year)).append(' ').append(text(item, R.id.txt_month));
            } else {
                shown.append(text(item, R.id.txt_btm));
                assertEquals(View.VISIBLE, item.findViewById(R.id.img_thumbnail).getVisibility());
            }
        }
        return shown.toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Bitmap shownBitmap(View view, int id) {
        return ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap();
    }

    private static void idle(long millis) {
        // idleFor advances the looper's clock and runs what falls due, without waiting for
        // background work as settle does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String sizeExtras(Intent intent) {
        // File name without its folders, the orientation extra (-1 when absent), the target size
        // and both scales, such as "big.jpg 90 1280x960 0.32/0.32".
        return intent.getStringExtra("path").replaceAll(".*/", "") + " " + intent.getIntExtra("orientation", -1)
                + " " + intent.getIntExtra("after_width", 0) + "x" + intent.getIntExtra("after_height", 0)
                + " " + intent.getDoubleExtra("scale_x", 0) + "/" + intent.getDoubleExtra("scale_y", 0);
    }

    @Test
    public void launchListsMonthsNewestFirstWithCaptionsAndThumbnails() throws Exception {
        // Three images in two months. Headers come newest month first, and within a month the
        // later-taken image leads; big is rotated 90, so its caption swaps to 3000 x 4000.
        image("big.jpg", 4000, 3000, ExifInterface.ORIENTATION_ROTATE_90, "2026-10-05 10:00:00");
        image("blocks.png", 300, 200, 0, "2026-11-20 12:00:00");
        image("photo.jpg", 640, 480, 0, "2026-11-02 08:00:00");
        // Launched without permissions, so the app must ask for both storage permissions before
        // the grid loads.
        MainActivity activity = launch(new Intent(), false);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissions(activity, true);
        settle(activity);

        assertEquals("2026 Nov | 300 x 200 | 640 x 480 | 2026 Oct | 3000 x 4000", grid(activity));
        // Child 4 is big's cell; a taller-than-wide thumbnail shows the EXIF rotation was applied.
        Bitmap rotated = shownBitmap(((GridView) activity.findViewById(R.id.gridView1)).getChildAt(4), R.id.img_thumbnail);
        assertTrue(rotated.getHeight() > rotated.getWidth());
    }

    @Test
    public void splashWaitsTwoSecondsWhenPermissionsWereGrantedAndInformationShowsOnce() throws Exception {
        // With permissions already granted nothing is requested, and the splash is still up after
        // 1.5 seconds. The information panel appears on this first run but not on a second launch
        // in the same test.
        MainActivity activity = launch(new Intent(), true);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        idle(1500);
        assertTrue(shown(activity, R.id.rlt_start));
        settle(activity);
        assertTrue(shown(activity, R.id.lnr_information));

        assertFalse(shown(launch(new Intent(), true), R.id.lnr_information));
    }

    @Test
    public void permissionAnswerHidesTheSplashSoonOrClosesWhenDenied() throws Exception {
        // After the answer the splash stays at 400 ms and is gone by 1100 ms.
        MainActivity allowed = launch(new Intent(), false);
        answerPermissions(allowed, true);
        idle(400);
        assertTrue(shown(allowed, R.id.rlt_start));
        idle(700);
        assertFalse(shown(allowed, R.id.rlt_start));

        // The earlier answer granted the permissions for the whole application, so they must be
        // denied again before the second launch can test refusal.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        MainActivity denied = launch(new Intent(), false);
        answerPermissions(denied, false);
        assertTrue(denied.isFinishing());
    }

    @Test
    public void aSavedCopyJoinsItsMonthUnderItsHeaderWhenTheListComesBack() throws Exception {
        // The copy saved from blocks.png is 1280 x 960. After onResume reloads the list, it sits
        // under its month header ahead of its source, and the other month is unchanged.
        image("blocks.png", 40, 30, 0, "2026-11-20 12:00:00");
        image("photo.jpg", 64, 48, 0, "2026-10-02 08:00:00");
        MainActivity activity = share(1);
        settle(activity);
        activity.onClickSelectSize(null);
        activity.onClickSize1280(null);
        CorrectActivity correct = Robolectric.buildActivity(CorrectActivity.class, started(activity)).setup().get();
        settle(correct);
        correct.onClickSave(null);
        settle(correct);
        activity.onResume();
        settle(activity);
        assertEquals("2026 Nov | 1280 x 960 | 40 x 30 | 2026 Oct | 64 x 48", grid(activity));
    }

    @Test
    public void tappingAnImageShowsASampledRotatedPreviewWithSizeAndName() throws Exception {
        File big = image("big.jpg", 4000, 3000, ExifInterface.ORIENTATION_ROTATE_90, "2026-10-05 10:00:00");
        MainActivity activity = launch(new Intent(), true);
        settle(activity);
        GridView grid = activity.findViewById(R.id.gridView1);
        // Position 0 is the month header, so position 1 is big's cell; 200 ms lets the preview
        // appear.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        idle(200);

        assertTrue(shown(activity, R.id.lnr_select));
        Bitmap preview = shownBitmap(activity.getWindow().getDecorView(), R.id.img_select);
        // The preview is sampled down to at most 1000 pixels high and rotated upright, while its
        // caption gives the stored 4000 x 3000 and the header the file name.
        assertTrue(preview.getHeight() > preview.getWidth() && preview.getHeight() <= 1000);
        assertEquals("4000 x 3000", text(activity.getWindow().getDecorView(), R.id.txt_selectBtm));
        assertEquals("big.jpg", text(activity.getWindow().getDecorView(), R.id.txt_selectHeader));

        // With the file gone, a second tap shows no bitmap.
        big.delete();
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        idle(200);
        assertNull(shownBitmap(activity.getWindow().getDecorView(), R.id.img_select));
    }

    @Test
    public void pickedAndSharedImagesOpenTheSelection() throws Exception {
        image("blocks.png", 300, 200, 0, "2026-11-20 12:00:00");
        image("photo.jpg", 640, 480, 0, "2026-11-02 08:00:00");
        MainActivity activity = launch(new Intent(), true);
        settle(activity);
        activity.onClickSelectOthe(null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent chooser = request.intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK + " image/* 2", pick.getAction() + " " + pick.getType() + " " + request.requestCode);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2)));
        assertEquals("photo.jpg", text(activity.getWindow().getDecorView(), R.id.txt_selectHeader));

        // A shared media-store image skips the splash and opens the selection at once.
        MainActivity shared = share(1);
        assertTrue(shown(shared, R.id.lnr_select));
        assertFalse(shown(shared, R.id.rlt_start));
        assertEquals("300 x 200", text(shared.getWindow().getDecorView(), R.id.txt_selectBtm));

        // A stream from another authority leaves the selection closed.
        MainActivity foreign = launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://other.app/1")), true);
        assertFalse(shown(foreign, R.id.lnr_select));
    }

    @Test
    public void sizeChoicesScaleTheLongSideAndSwapLabelsForRotation() throws Exception {
        // big shows as 3000x4000, so labels read width x height as shown while the intent carries
        // the unrotated size. For 1280: 1280 / 4000 = 0.32 and 3000 * 0.32 = 960. For the screen's
        // 470: 470 / 4000 = 0.1175 and 3000 * 0.1175 = 352.5, shown as 353.
        image("big.jpg", 4000, 3000, ExifInterface.ORIENTATION_ROTATE_90, "2026-10-05 10:00:00");
        // tall.png scales its long side 500: 1280 / 500 = 2.56 and 301 * 2.56 = 770.56 gives 771;
        // 470 / 500 = 0.94 and 301 * 0.94 = 282.94 gives 283.
        image("tall.png", 301, 500, 0, "2026-10-06 10:00:00");
        MainActivity activity = share(1);
        activity.onClickSelectSize(null);
        View screen = activity.getWindow().getDecorView();
        assertEquals("960 x 1280", text(screen, R.id.txt_size1280));
        assertEquals("353 x 470", text(screen, R.id.txt_sizeScreen));
        activity.onClickSize1280(null);
        assertEquals("big.jpg 90 1280x960 0.32/0.32", sizeExtras(started(activity)));
        activity.onClickSizeScreen(null);
        assertEquals("big.jpg 90 470x353 0.1175/0.1175", sizeExtras(started(activity)));

        MainActivity tall = share(2);
        tall.onClickSelectSize(null);
        assertEquals("771 x 1280", text(tall.getWindow().getDecorView(), R.id.txt_size1280));
        assertEquals("283 x 470", text(tall.getWindow().getDecorView(), R.id.txt_sizeScreen));
        tall.onClickSize1280(null);
        assertEquals("tall.png 0 771x1280 2.56/2.56", sizeExtras(started(tall)));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void screenChoiceIsHiddenWhenTheScreenIs1280() {
        assertFalse(shown(launch(new Intent(), true), R.id.lnr_sizeScreen));
    }

    @Test
    public void customSizeKeepsTheShownAspectAndRejectsBadSizes() throws Exception {
        image("big.jpg", 4000, 3000, ExifInterface.ORIENTATION_ROTATE_90, "2026-10-05 10:00:00");
        MainActivity activity = share(1);
        activity.onClickSelectSize(null);
        activity.onClickSizeCustom(null);
        // With keep-aspect on, editing the focused field updates the other by the shown 3:4
        // aspect: width 1500 gives height 2000, height 1001 gives 750.75, written as 751.
        EditText width = activity.findViewById(R.id.edt_customWidth);
        EditText height = activity.findViewById(R.id.edt_customHeight);
        CheckBox keepAspect = activity.findViewById(R.id.chk_keepsAspect);
        width.requestFocus();
        width.setText("1500");
        assertEquals("2000", height.getText().toString());
        height.requestFocus();
        height.setText("1001");
        assertEquals("751", width.getText().toString());

        // Unticking lets the fields differ; ticking again recomputes the width from the height,
        // 1000 * 3 / 4 = 750.
        keepAspect.performClick();
        width.setText("100");
        height.setText("1000");
        keepAspect.performClick();
        assertEquals("750", width.getText().toString());

        // Without the aspect, the shown 1500 x 1000 becomes the unrotated 1000x1500 with a
        // separate scale per axis: 1000 / 4000 = 0.25 and 1500 / 3000 = 0.5.
        keepAspect.performClick();
        width.setText("1500");
        height.setText("1000");
        activity.onClickCustomDone(null);
        assertEquals("big.jpg 90 1000x1500 0.25/0.5", sizeExtras(started(activity)));

        // A width of 4001 and an empty width each give their own toast, and neither starts an
        // activity.
        width.setText("4001");
        activity.onClickCustomDone(null);
        assertEquals(activity.getString(R.string.error_msg_4000), ShadowToast.getTextOfLatestToast());
        width.setText("");
        activity.onClickCustomDone(null);
        assertEquals(activity.getString(R.string.error_msg_none), ShadowToast.getTextOfLatestToast());
        assertNull(started(activity));
    }

    @Test
    public void backClosesTheTopmostOverlayThenAsksForAReviewOnceThenCloses() throws Exception {
        MainActivity activity = launch(new Intent(), true);
        // Back during the splash does not close the app.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertFalse(activity.isFinishing());
        settle(activity);
        activity.onClickSelectThis(null);
        settle(activity);
        // lnr_anim is made visible by hand so back is pressed while an animation is showing; after
        // settling, the information panel and rlt_under are still shown.
        View animating = activity.findViewById(R.id.lnr_anim);
        animating.setVisibility(View.VISIBLE);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        animating.setVisibility(View.GONE);
        settle(activity);
        assertTrue(shown(activity, R.id.lnr_information) && shown(activity, R.id.rlt_under));
        // All overlays are opened together, then each back press must hide exactly the topmost
        // one, in this order.
        int[] overlays = {R.id.lnr_custom, R.id.lnr_size, R.id.lnr_select, R.id.lnr_information, R.id.lnr_app, R.id.rlt_under};
        for (int id : overlays) {
            activity.findViewById(id).setVisibility(View.VISIBLE);
        }
        for (int id : overlays) {
            assertTrue(shown(activity, id));
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            settle(activity);
            assertFalse(shown(activity, id));
        }

        // Once data has loaded and the activity resumes, back with no overlay left opens the
        // review prompt. A second back keeps it open, and only after it is closed does back finish
        // the activity.
        MainActivity.dataLoaded = true;
        activity.onResume();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(shown(activity, R.id.lnr_review));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(shown(activity, R.id.lnr_review));
        activity.onClickReviewClose(null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOpenTheirAppOrElseTheirPage() throws Exception {
        MainActivity activity = launch(new Intent(), true);
        // The review link goes through a chooser wrapping the store page. The ruler link first
        // starts its app's component directly, because activities are not checked yet.
        activity.onClickApp(null);
        assertEquals("http://play.google.com/store/apps/dev?id=0000000000000000000", started(activity).getDataString());
        activity.onClickReview(null);
        assertEquals("https://play.google.com/store/apps/details?id=bravatro.enlargecorrectimage",
                ((Intent) started(activity).getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        activity.onClickPrecisionRuler(null);
        assertEquals(new ComponentName("bravatro.precisionruler", "bravatro.precisionruler.A"), started(activity).getComponent());

        // Once a chooser is registered and activities are checked, the ruler's component no longer
        // resolves, so the link opens a chooser for its store page instead.
        ComponentName chooser = new ComponentName("android", "Chooser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter choosing = new IntentFilter(Intent.ACTION_CHOOSER);
        choosing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chooser, choosing);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.onClickPrecisionRuler(null);
        assertEquals("https://play.google.com/store/apps/details?id=bravatro.precisionruler",
                ((Intent) started(activity).getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        activity.onClickExit(null);
        assertTrue(activity.isFinishing());
    }
}
