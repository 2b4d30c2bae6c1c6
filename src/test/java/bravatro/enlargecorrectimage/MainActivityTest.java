package bravatro.enlargecorrectimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends Phone {

    /** The grid as the screen shows it: "year month" for a header, else the caption. */
    private static String grid(MainActivity activity) {
        GridView grid = activity.findViewById(R.id.gridView1);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            shown.append(i == 0 ? "" : " | ");
            if (item.findViewById(R.id.lnr_date).getVisibility() == View.VISIBLE) {
                shown.append(((TextView) item.findViewById(R.id.txt_year)).getText()).append(' ')
                        .append(((TextView) item.findViewById(R.id.txt_month)).getText());
            } else {
                shown.append(((TextView) item.findViewById(R.id.txt_btm)).getText());
                assertEquals(View.VISIBLE, item.findViewById(R.id.img_thumbnail).getVisibility());
            }
        }
        return shown.toString();
    }

    private static Bitmap shownBitmap(View view, int id) {
        return ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void launchListsMonthsNewestFirstWithCaptionsAndThumbnails() throws Exception {
        image("big.jpg", 4000, 3000, ExifInterface.ORIENTATION_ROTATE_90, "2026-10-05 10:00:00");
        image("blocks.png", 300, 200, 0, "2026-11-20 12:00:00");
        image("photo.jpg", 640, 480, 0, "2026-11-02 08:00:00");
        MainActivity activity = launch(new Intent(), false);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissions(activity, true);
        settle(activity);

        assertEquals("2026 Nov | 300 x 200 | 640 x 480 | 2026 Oct | 3000 x 4000", grid(activity));
        Bitmap rotated = shownBitmap(((GridView) activity.findViewById(R.id.gridView1)).getChildAt(4), R.id.img_thumbnail);
        assertTrue(rotated.getHeight() > rotated.getWidth());
    }
}
