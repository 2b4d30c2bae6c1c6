/*
 * Feeds the image directory into the media store before the launcher activity exists, so its first
 * query sees them. It then answers any permission request and settles, and only after that reads
 * the screen. print walks the decor view depth first, and the decor view is drawn into a bitmap of
 * its own size.
 */
package bravatro.enlargecorrectimage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would: mvn -q test -Dtest=Start -Dimages=DIR. The images of DIR
 * fill the media store, the launcher activity starts, its permission request is allowed, and once
 * loading has ended the screen's texts are printed and the window is drawn to target/start.png.
 */
public class Start extends Phone {

    @Test
    public void start() throws Exception {
        // listFiles gives null for a missing path or a non-directory, so an empty array is scanned
        // instead; without the property the working directory is used.
        File[] images = new File(System.getProperty("images", ".")).listFiles();
        scan(images == null ? new File[0] : images);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the launch intent's component, so whichever activity the manifest
        // marks as launcher is built; setup runs it through to resumed.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Only a pending request is answered, and it is always allowed.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            answerPermissions(activity, true);
        }
        settle(activity);
        View window = activity.getWindow().getDecorView();
        print(window, "");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    /**
     * Only shown views print, so a hidden group hides its whole subtree. Texts print with line
     * breaks as ' / ', so lines 'a' and 'b' print as 'a / b'; images print their drawable's
     * intrinsic size; empty texts and images without a drawable print nothing.
     */
    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println(indent + "[image " + ((ImageView) view).getDrawable().getIntrinsicWidth()
                    + " x " + ((ImageView) view).getDrawable().getIntrinsicHeight() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children of gridView1 get two more spaces, which sets each grid cell apart.
                print(((ViewGroup) view).getChildAt(i), indent + (view.getId() == R.id.gridView1 ? "  " : ""));
            }
        }
    }
}
